/*
 * Starts Sygic fleet navigation in two ways. Coordinates go out as an ACTION_VIEW intent on a
 * com.sygic.aura coordinate URI. Address parts are packed into a Bundle through MapViewParameters
 * and posted to a static Handler, which starts an activity class looked up by name with that
 * Bundle as extras. The constructor turns the country argument into a three-letter ISO code that
 * address requests carry.
 */
package co.velrezo.mobile.navigation;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import co.velrezo.cms_common.logcat.Log;
import co.velrezo.cms_common.util.AndroidUtil;
import co.dorvalin.cmsmobile.activities.map.MapAction;
import co.dorvalin.cmsmobile.activities.map.MapViewParameters;
import co.dorvalin.cmsmobile.navigation.INavigation;

import java.util.Locale;

public class SygicFleetBusinessNavigation implements INavigation {
	
	private static final String TAG = "SygicFleetBusinessNavigation";
	/**
	 * Handler() binds to the Looper of the thread that first initialises this class, and
	 * handleMessage runs there. Only arg1 0 is handled, and msg.obj must be the Context to start
	 * from.
	 */
	private static Handler GUIHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1){
				case 0:
					Bundle reply = msg.getData();
					Context context =  (Context)msg.obj;
					
					try {
						Class c = Class.forName("co.dorvalin.cmsmobile.sygic.v2.SygicFleetActivity");
						Intent i = new Intent(context, c);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.putExtras(reply);
						context.startActivity(i);
					} catch (ClassNotFoundException e) {
						// A missing class is only logged; the address navigateTo has already
						// returned true.
						Log.e(TAG, e.getMessage());
					}
	
					break;
			}
		}
	};
	
	Context context;
	Locale locale;
	String country = "United Kingdom";
	
	public SygicFleetBusinessNavigation(Context ctx, String language, String country) {
		context = ctx;
		
	    
	    try {
	    	if ( TextUtils.isEmpty(country)){
	    		locale = Locale.getDefault();
	    		// getISO3Country gives a three-letter code, e.g. "GBR" for Locale.UK. It throws
	    		// when no such code exists, and the catch then keeps the raw argument.
	    		this.country = locale.getISO3Country();
	    	}
	    	else{
	    		// A null result is treated as an unknown country, so the ISO code then comes from
	    		// the device locale.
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
		try{
			
			// Longitude comes before latitude, e.g. (51.5, -0.12) gives
			// "...coordinate|-0.12|51.5|drive".
			String uri = "http://com.sygic.aura/coordinate|"+longitude+ "|"+latitude+"|drive";
			
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		    context.startActivity(i);
			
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
			// Always marked true, whatever the caller chose.
			parameters.setPostCodePreferred(true);
			parameters.setCallerClassName(callerName);
			
	        
			Message msg=Message.obtain();
			msg.setData(applicationData);
			msg.obj=context;
			msg.arg1 =0;
			// Delivery is asynchronous, so true means the request was queued, not that the
			// activity started.
			GUIHandler.sendMessage(msg);
			
			return true;
		}
		catch(Exception ex){
			Log.e(TAG, ex.getMessage());	
		}
		
		return false;	}
	
	
}
