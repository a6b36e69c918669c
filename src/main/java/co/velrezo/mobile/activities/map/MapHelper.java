/*
 * Launches the navigation app chosen by a numeric preference, which defaults to "1" for Google
 * Maps. The Google Maps choice opens a maps URL with a view intent. The MapQuest and the two Sygic
 * choices start activities by class name loaded through reflection. The Sygic ones also receive a
 * bundle with the office address and either the current position or the office coordinates.
 * isMapAvailable uses the same number-to-class table to tell whether a choice's class can be
 * loaded.
 */
package co.velrezo.mobile.activities.map;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import co.velrezo.cms_common.logcat.Log;
import co.velrezo.mobile.R;
import co.velrezo.mobile.data.ClientData;
import co.velrezo.mobile.data.PDASettings;
import co.dorvalin.cmsmobile.activities.map.MapAction;
import co.dorvalin.cmsmobile.activities.map.MapViewParameters;

import java.util.Locale;

public class MapHelper {
	/**This class acts as helper class for MAP applications.
	 * This decides which map to use based on the reading from PreferenceManager
	 */
	
	private static final String TAG = "MapHelper";
	
	/** Google Map Application Identifier*/
	public static final int GMAP = 1;
	/** Sygic Fleet Partner Application*/
	public static final int SYGIC_FLEET_PARTNERS = 4;
	/** Sygic Fleet Business Application */
	public static final int SYGIC_FLEET_BUSINESS = 3;
	/** Map Quest Application */
	public static final int MAPQUEST = 2;
	
	/** Class  name to load the Google Map Application */
	private static final String GMAP_CLASS = "co.dorvalin.cmsmobile.gmap.map.GMapView";
	/** Class  name to load the MapQuest Application */
	private static final String MAPQUEST_CLASS = "co.dorvalin.cmsmobile.mapquest.map.MapQuestMap";

	/** Class  name to load the Sygic Fleet Partner Application */
	private static final String SYGIC_FLEET_PARTNERS_CLASS = "co.dorvalin.cmsmobile.sygic.SygicFleetActivity";
	
	/** Class  name to load the Sygic Fleet Business Application */
	private static final String SYGIC_FLEET_BUSINESS_CLASS = "co.dorvalin.cmsmobile.sygic.v2.SygicFleetActivity";
	
	/**
	 * These are static fields that the Google Maps branch fills from the current position, or from
	 * the office position when none is known.
	 */
	private static double latitude;
	private static double longitude;
	
	public static boolean showMap(Context context, String callerClassName) {
		// The preference is parsed before the try block, so a non-numeric value escapes to the
		// caller as a NumberFormatException.
		int id = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_navigation_application_key), "1"));
		Location objLocation = ClientData.getLocation();
		boolean status = false;
		try {
			switch (id) {
				case GMAP :
					if(objLocation == null){
						 longitude = PDASettings.getMsCompanyLongitude();
						 latitude = PDASettings.getMsCompanyLatitude();
					}else{
						 longitude = objLocation.getLongitude();
						 latitude = objLocation.getLatitude();
					}
					
					// The plain maps URL is opened by whichever app handles it. CLEAR_TOP is set
					// on the intent before it is started.
					Intent myIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://maps.google.com/maps"));
					myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(myIntent);
	
					break;
				case MAPQUEST:
					// MapQuest is started without extras. If its class is not present,
					// Class.forName throws and the catch block below returns false.
					startActivity(context, Class.forName(MAPQUEST_CLASS), null);
	
					break;
					
				case SYGIC_FLEET_PARTNERS :
					
					startMap(context, MapAction.Map, callerClassName, SYGIC_FLEET_PARTNERS_CLASS);
					
					break;
				case SYGIC_FLEET_BUSINESS :
					
					startMap(context, MapAction.Map, callerClassName, SYGIC_FLEET_BUSINESS_CLASS);
					
					break;
				default:
					Log.w(TAG, "showMap() --> Map Application not found : " + id);
					// An unknown number logs a warning and returns false without any exception.
					return status;
			}
			// The method reaches true only when a branch finishes without throwing. Missing map
			// classes or a failed activity start land in the catch and leave it false.
			status = true;
		} catch (Exception e) {
			Log.e(TAG, "Map Option no. is " + id + " , Error : ", e);
		}
		
		return status;
	}
	
	/**
	 * The bundle wrapped by mapviewParameters is the one passed as extras to the Sygic activity.
	 * The city is always empty, and postcode search is preferred.
	 */
	private static void startMap(Context context, MapAction action, String callerClassName,final String mapClass) throws ClassNotFoundException {
		final Bundle bundle = new Bundle();
		
		final MapViewParameters mapviewParameters = new MapViewParameters(bundle);
		
		mapviewParameters.setAction(action);
		
		mapviewParameters.setAddress1(PDASettings.getMsCompanyAddress());			
		mapviewParameters.setAddress2(PDASettings.getMsCompanyAddress2());
		mapviewParameters.setPostCode(PDASettings.getMsCompanyPostcode());
		mapviewParameters.setCity("");
		// The three-letter country code comes from the device's default locale, for example "GBR"
		// for an en_GB locale.
		mapviewParameters.setCountry(Locale.getDefault().getISO3Country());
		mapviewParameters.setLabel("Office");
		mapviewParameters.setAllowRelativeSearch(true);
		mapviewParameters.setCallerClassName(callerClassName);
		
		
		Location objLocation = ClientData.getLocation();
		if(objLocation == null){
			 mapviewParameters.setLongitude(PDASettings.getMsCompanyLongitude());
			 mapviewParameters.setLatitude(PDASettings.getMsCompanyLatitude());
		}else{
			 mapviewParameters.setLongitude(objLocation.getLongitude());
			 mapviewParameters.setLatitude(objLocation.getLatitude());
		}
		mapviewParameters.setPostCodePreferred(true);
		
		startActivity(context, Class.forName(mapClass), bundle);
	}
	
	
	private static <T> void startActivity(Context context, Class<T> mapClass, Bundle extras) {
		Log.v(TAG, "Entered StartActivity of " + mapClass.getSimpleName());
		Intent intent = new Intent(context, mapClass);
		// NEW_TASK is added because the context passed in need not be an Activity, and starting an
		// activity from any other context requires it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (extras != null) {
			intent.putExtras(extras);
		}
		context.startActivity(intent);
	}
	
	/**
	 * Class.forName never returns null, so the result is true exactly when the class loads. An
	 * unknown number yields a null name, whose lookup throws and is caught, giving false.
	 */
	public static boolean isMapAvailable(int mapNo) {
		boolean status = false;
		try {
			Class<?> mapclass = Class.forName(getClassOfMap(mapNo));
			if(mapclass != null) {
				status = true;
			}
		} catch (Exception e) {
			// map module is not part of this build
		}
		return status;
	}
	
	/**
	 * This maps the four app numbers to their class names and returns null for any other number.
	 */
	private static String getClassOfMap(int mapNo) {
		switch(mapNo) 
		{
		case GMAP:
			return GMAP_CLASS;
		case SYGIC_FLEET_BUSINESS:
			return SYGIC_FLEET_BUSINESS_CLASS;
		case SYGIC_FLEET_PARTNERS:
			return SYGIC_FLEET_PARTNERS_CLASS;
		case MAPQUEST:
			return MAPQUEST_CLASS;
		}
		
		return null;
	}
}
