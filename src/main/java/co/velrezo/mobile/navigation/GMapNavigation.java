/*
 * Launches turn-by-turn navigation with an ACTION_VIEW intent on a "google.navigation:q=" URI. The
 * target is either a coordinate pair or address parts joined into one query. Each navigateTo
 * returns true once startActivity returns and false when it throws, so a caller can fall back to
 * the other form.
 */
package co.velrezo.mobile.navigation;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import co.velrezo.cms_common.logcat.Log;
import co.dorvalin.cmsmobile.navigation.INavigation;

import java.util.Locale;

public class GMapNavigation implements INavigation {
	private static final String TAG = "GMapNavigation";
	Context context;
	Locale locale;
	String country = "UK";

		
	
	/**
	 * The country field takes the argument, and keeps "UK" when none is given. Address searches
	 * append this field.
	 */
	public GMapNavigation(Context ctx, String language, String country) {
		context = ctx;
		
	    
	    // new Locale throws on a null language. The catch then uses the default locale and still
	    // stores the given country.
	    try {
	    	if ( TextUtils.isEmpty(country)){
	    		locale = Locale.getDefault();
	    	}
	    	else{
	    		locale = new Locale(language, country);
	    		this.country = country;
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
			
			
			// Doubles use Java's default formatting, e.g. (51.5, -0.12) gives
			// "google.navigation:q=51.5,-0.12".
			Uri uri = Uri.parse("google.navigation:q="+latitude+","+longitude);
			Intent navIntent = new Intent(Intent.ACTION_VIEW, uri);
			// NEW_TASK lets startActivity work when context is not an Activity.
			navIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    context.startActivity(navIntent);
			
		    return true;
		}
		catch(Exception ex){
			Log.e(TAG, ex.getMessage());	
		}
		
		return false;
	}

	@Override
	public boolean navigateTo(String addressLine1, String addressLine2, String postCode, 
			String city, String label, boolean allowRelativeSearch, String callerName) {
		try{
			 
			// Empty parts are dropped and country always comes last, e.g. "", "High St", "AB1
			// 2CD", "" with "UK" gives ", High St, AB1 2CD, UK".
			String address = (TextUtils.isEmpty(addressLine1) ? "" : addressLine1) + 
			(TextUtils.isEmpty(addressLine2) ? "" : ", "+addressLine2) +
			(TextUtils.isEmpty(postCode) ? "" : ", "+postCode) +
			(TextUtils.isEmpty(city) ? "" : ", "+city) +
			", "+country;
			
			// Strips the separator left by an empty first line, giving "High St, AB1 2CD, UK".
			// With every part empty the result is just "UK".
			if (address.startsWith(", ")) address = address.substring(2, address.length());
			
			Log.e(TAG, "Navigate to Address ["+address+"]");
			 
			Uri uri = Uri.parse("google.navigation:q="+address);
			Intent navIntent = new Intent(Intent.ACTION_VIEW, uri);
			navIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    context.startActivity(navIntent);
			
		    return true;
		}
		catch(Exception ex){
			Log.e(TAG, ex.getMessage());	
		}
		
		return false;	}
}
