/*
 * Starts a Sygic fleet activity, loaded by class name, for a coordinate pair or an address,
 * passing the target in a Bundle filled through MapViewParameters. Both navigateTo methods start
 * the activity directly and return false only when building or starting it throws. The coordinate
 * form also returns false for a pair containing a zero. The constructor resolves the country
 * argument into a three-letter ISO code that both requests carry.
 */
package co.velrezo.mobile.navigation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import co.velrezo.cms_common.logcat.Log;
import co.velrezo.cms_common.util.AndroidUtil;
import co.dorvalin.cmsmobile.activities.map.MapAction;
import co.dorvalin.cmsmobile.activities.map.MapViewParameters;
import co.dorvalin.cmsmobile.navigation.INavigation;

import java.util.Locale;

public class SygicFleetNavigation implements INavigation {
	
	private static final String TAG = "SygicFleetNavigation";
		
	Context context;
	Locale locale;
	String country = "United Kingdom";
	
	
	public SygicFleetNavigation(Context ctx, String language, String country) {
		context = ctx;
		
	    
	    try {
	    	if ( TextUtils.isEmpty(country)){
	    		locale = Locale.getDefault();
	    		// The "United Kingdom" default never survives: each path, the catch included,
	    		// assigns country.
	    		this.country = locale.getISO3Country();
	    	}
	    	else{
	    		// When this returns null, the default locale is used, so the ISO code reflects the
	    		// device rather than the argument.
	    		locale = AndroidUtil.getLocale(country);
	    		if(locale== null){
	    			Log.e(TAG, "locale not available for country : "+country);
	    			locale = Locale.getDefault();
	    		}
	    		this.country = locale.getISO3Country();
	    		
	    	}
		    
	    }
	    catch(Exception ex){
	    	Log.e(TAG, ex.getMessage());
	    	locale = Locale.getDefault();
	    	this.country = country;
	    }
	    finally{
	    	Log.e(TAG, "Locale set to country ["+this.country+"]");
	    	Log.e(TAG, "Locale set to language ["+locale.getLanguage()+"]");
	    }
	}
	

	@Override
	public boolean navigateTo(double latitude, double longitude, String label, String callerName) {
		
		boolean returnValue = false;
		
		// Either value at exactly 0.0, e.g. (51.5, 0.0), returns false without launching anything.
		if ( (latitude != 0.0) && (longitude != 0.0) ){
			try{
				Bundle applicationData = new Bundle();  
				
				MapViewParameters parameters = new MapViewParameters(applicationData);
				parameters.setAction(MapAction.Navigation); 
				parameters.setLatitude(latitude);
				parameters.setLongitude(longitude);
				parameters.setCountry(country);
				parameters.setLabel(label);
				parameters.setCallerClassName(callerName);
				
		        // When no class has this name, the ClassNotFoundException is caught and false is
		        // returned.
		        Class c = Class.forName("co.dorvalin.cmsmobile.sygic.SygicFleetActivity");
				Intent i = new Intent(context, c);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The Bundle that MapViewParameters was built on is the one attached as extras.
				i.putExtras(applicationData);
				context.startActivity(i);
				returnValue = true;
			}
			catch(Exception ex){
				Log.e(TAG, ex.getMessage());
				returnValue = false;
			}
		}
		return returnValue;
	}

	@Override
	public boolean navigateTo(String addressLine1, String addressLine2, String postCode, String city, String label, boolean allowRelativeSearch, String callerName) {
		
		// Starts true and only the catch clears it, so any launch that does not throw reports
		// success.
		boolean returnValue = true;
		
		try{
			 
			
			Bundle applicationData = new Bundle();  
			
			MapViewParameters parameters = new MapViewParameters(applicationData);
			parameters.setAction(MapAction.Navigation); 
			parameters.setAddress1(addressLine1);
			parameters.setAddress2(addressLine2);
			parameters.setPostCode(postCode);
			parameters.setCity(city);
			parameters.setCountry(country);
			parameters.setLabel(label);
			parameters.setAllowRelativeSearch(allowRelativeSearch);
			parameters.setPostCodePreferred(true);
			parameters.setCallerClassName(callerName);
			
	        Class c = Class.forName("co.dorvalin.cmsmobile.sygic.SygicFleetActivity");
			Intent i = new Intent(context, c);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtras(applicationData);
			context.startActivity(i);
			
		}
		catch(Exception ex){
			Log.e(TAG, ex.getMessage());	
			returnValue = false;
		}
		
		return returnValue;	
	}
}
