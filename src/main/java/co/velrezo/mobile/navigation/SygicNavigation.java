/*
 * Launches the Sygic app directly. Coordinates become an ACTION_VIEW intent on a com.sygic.aura
 * coordinate URI, and an address request starts the app's activity by explicit component name.
 * Each navigateTo returns true when startActivity returns and false when it throws, for example
 * when no matching activity is installed.
 */
package co.velrezo.mobile.navigation;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import co.velrezo.cms_common.logcat.Log;
import co.dorvalin.cmsmobile.navigation.INavigation;

import java.util.Locale;

public class SygicNavigation implements INavigation {
	
	private static final String TAG = "SygicNavigation";
	Context context;
	Locale locale;
	/**
	 * Keeps "United Kingdom" unless Locale construction throws, in which case the catch stores the
	 * argument.
	 */
	String country = "United Kingdom";
	
	public SygicNavigation(Context ctx, String language, String country) {
		context = ctx;
		
	    
	    try {
	    	if ( TextUtils.isEmpty(country)){
	    		locale = Locale.getDefault();
	    	}
	    	else{
	    		// new Locale throws on a null language, which sends control to the catch.
	    		locale = new Locale(language, country);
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
		try{
			
			// Longitude precedes latitude in the pipe-separated path, e.g. (51.5, -0.12) gives
			// "...coordinate|-0.12|51.5|drive".
			String uri = "http://com.sygic.aura/coordinate|"+longitude+ "|"+latitude+"|drive";
			
			context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(uri)));
			
		    return true;
		}
		catch(Exception ex){
			Log.e(TAG, ex.getMessage());	
		}
		
		return false;
	}

	@Override
	public boolean navigateTo(String addressLine1, String addressLine2, String postCode, String city, String label, boolean allowRelativeSearch, String callerName) {
		try{
			 
			String address = (TextUtils.isEmpty(addressLine1) ? "" : addressLine1) + 
			(TextUtils.isEmpty(addressLine2) ? "" : ", "+addressLine2) +
			(TextUtils.isEmpty(postCode) ? "" : ", "+postCode) +
			(TextUtils.isEmpty(city) ? "" : ", "+city) +
			", "+country;
			
			if (address.startsWith(", ")) address = address.substring(2, address.length());
			
			Log.e(TAG, "Navigate to Address ["+address+"]");
			 
			String uri = (TextUtils.isEmpty(addressLine1) ? "" : addressLine1) + 
			(TextUtils.isEmpty(addressLine2) ? "" : ", "+addressLine2);
						
			if (uri.startsWith(", ")) uri = uri.substring(2, uri.length());
			
			// only opens the Sygic app; the address is not passed on
			Intent intent = new Intent();
			// An explicit package and class target the app. If it is absent, startActivity throws,
			// the exception is caught and the method returns false.
			intent.setClassName("com.sygic.aura", 
			                    "com.sygic.aura.SygicAuraActivity");
			
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			
		    return true;
		}
		catch(Exception ex){
			Log.e(TAG, ex.getMessage());	
		}
		
		return false;	}
}
