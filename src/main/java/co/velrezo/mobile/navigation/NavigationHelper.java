/*
 * Sends a NavigationRoute to the navigation app chosen in shared preferences, trying address
 * search or coordinates first and falling back to the other. navigateTo reads the search settings,
 * cleans the route's address fields in place, then calls the INavigation returned by
 * getNavigation. getNavigation keeps one static instance with the option number it was built for
 * and rebuilds it through getNavigationApplication only when that number changes. When every
 * attempt returns false, the failure is written onto the route.
 */
package co.velrezo.mobile.navigation;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import co.velrezo.cms_common.logcat.Log;
import co.velrezo.cms_common.util.StringUtil;
import co.velrezo.mobile.R;
import co.velrezo.mobile.data.PDASettings;
import co.dorvalin.cmsmobile.navigation.INavigation;
import co.dorvalin.cmsmobile.navigation.NavigationRoute;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class NavigationHelper{
	
	private static final String TAG = "NavigationHelper";
	private static INavigation navigation;  
	private static int navigationApplication;
	
	public static boolean navigateTo(NavigationRoute route){
		boolean returnValue = false;
		
		// either Is PostCode preferred
		// OR search mode set to PostCode Only
		boolean isPostCodePreffered = !PDASettings.is_PreferredSearching() ;
		// Defaults to true when the preference is absent, so only the postcode is sent unless the
		// user turns it off.
		boolean isSearchModePostCodeOnly = isPostCodeSearchMode(route.getContext());
		Log.w(TAG, "Is postcode preffered : "+isPostCodePreffered + " , Search Mode set to PostCode only : "+isSearchModePostCodeOnly);
		
		try {
			if(isPostCodePreffered){
				// The setters rewrite the caller's route object, so the cleaned values stay on it
				// after this returns.
				route.setPostCode(StringUtil.removeUnwantedCharactersFromAddress( route.getPostCode() ) );
				if(isSearchModePostCodeOnly){
					route.setAddress1("");
					route.setAddress2("");
					route.setCity("");
				}
				else{
					route.setAddress1(StringUtil.removeUnwantedCharactersFromAddress( route.getAddress1() ) );
					route.setAddress2(StringUtil.removeUnwantedCharactersFromAddress( route.getAddress2() ) );
					route.setCity(StringUtil.removeUnwantedCharactersFromAddress( route.getCity() ) );
					if(StringUtil.startsWithNumber(route.getAddress1())){
						route.setAddress1(StringUtil.addCommaAfterNumberIfStartsWithNumber(route.getAddress1()));
						Log.w(TAG, "Address 1 starts with digit, now changed to [" + route.getAddress1()+ "]");
					}
				}
						
				// attempt address search first, fall back to coordinates if it fails
				boolean hasCoordinates =  !((route.getLatitude() == 0.0) || (route.getLongitude() == 0.0));
				
				
				// Either value at exactly 0.0 counts as no coordinates, e.g. (51.5, 0.0) gives
				// hasCoordinates false. Relative search is allowed only in that case.
				returnValue = getNavigation(route.getContext()).navigateTo(route.getAddress1(), route.getAddress2(), route.getPostCode(), route.getCity(), route.getLabel(), !hasCoordinates, route.getCallerName());
				// Reads the static field that getNavigation has just assigned, so it names the
				// instance that ran.
				Log.i(TAG, "Navigate from [ " + navigation.getClass().getSimpleName() +" ] with Address1 [ " + route.getAddress1() + " ], Address2 ["+route.getAddress2()+ " ], postCode ["+route.getPostCode()+" ], city ["+route.getCity()+" ], label ["+route.getLabel() + " ]. Result is :" + returnValue );
					
				if (!returnValue && hasCoordinates){
					returnValue = getNavigation(route.getContext()).navigateTo(route.getLatitude(), route.getLongitude(), route.getLabel(), route.getCallerName());
					Log.i(TAG, "Navigate from [ " + navigation.getClass().getSimpleName() +" ] with GeoPoint [ lat: "+ route.getLatitude() + ", lng: "+route.getLongitude()+" ], Result is :" + returnValue );
				}
			}
			else{
				// attempt coordinates first
				if ( (route.getLatitude() != 0.0) && (route.getLongitude() != 0.0) ){
					// Reached only when both values are non-zero. A failed coordinate launch here
					// has no address fallback.
					returnValue = getNavigation(route.getContext()).navigateTo(route.getLatitude(), route.getLongitude(), route.getLabel(), route.getCallerName());				
					Log.i(TAG, "Navigate from [ " + navigation.getClass().getSimpleName() +" ] with GeoPoint [ lat: "+route.getLatitude() + ", lng: "+route.getLongitude()+" ], Result is :" + returnValue );
				}
				else{
					// Same cleaning as the postcode-preferred branch; a change to one branch
					// should be made to both.
					route.setPostCode(StringUtil.removeUnwantedCharactersFromAddress( route.getPostCode() ) );
					if(isSearchModePostCodeOnly){
						route.setAddress1("");
						route.setAddress2("");
						route.setCity("");
					}
					else{
						route.setAddress1(StringUtil.removeUnwantedCharactersFromAddress( route.getAddress1() ) );
						route.setAddress2(StringUtil.removeUnwantedCharactersFromAddress( route.getAddress2() ) );
						route.setCity(StringUtil.removeUnwantedCharactersFromAddress( route.getCity() ) );
						if(StringUtil.startsWithNumber(route.getAddress1())){
							route.setAddress1(StringUtil.addCommaAfterNumberIfStartsWithNumber(route.getAddress1()));
							Log.w(TAG, "Address 1 starts with digit, now changed to [" + route.getAddress1()+ "]");
						}
					}
					returnValue = getNavigation(route.getContext()).navigateTo(route.getAddress1(), route.getAddress2(), route.getPostCode(), route.getCity(), route.getLabel(), true, route.getCallerName());
					Log.i(TAG, "Navigate from [ " + navigation.getClass().getSimpleName() +" ] with Address1 [ "+ route.getAddress1() + " ], Address2 ["+route.getAddress2()+ " ], postCode ["+route.getPostCode()+" ], city ["+route.getCity()+" ], label ["+route.getLabel() + " ]. Result is :" + returnValue );
					
				}
				
				
			}
			 
			// report failure on the route
			if (!returnValue){
				route.setError("Unable to navigate.");
			}
		} catch(NullPointerException npe){
			// An option number with no implementation makes getNavigation throw this. It is logged
			// and false is returned without setting the route error.
			Log.e(TAG, "navigateTo Error : " , npe);
			
		} catch(Exception ex){
			// Also receives NumberFormatException when the stored option is not an integer.
			Log.e(TAG, "navigateTo Error : " , ex);
		}
		
		return returnValue;
	}
	
	/**
	 * The cached option starts at 0, which matches no case, so the first call always builds an
	 * instance. Context and country are read only when rebuilding, so a new company country
	 * applies only after the option changes.
	 */
	private static INavigation getNavigation(Context context) throws NullPointerException{
		SharedPreferences  prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The option is stored as a string and defaults to "1", which builds GMapNavigation.
		String mapOption = prefs.getString(context.getString(R.string.pref_navigation_application_key), "1");
		int selectedNavigation = 	Integer.valueOf(mapOption);
		if(navigationApplication == selectedNavigation){
			return navigation;
		}
		navigation = getNavigationApplication(context, selectedNavigation, PDASettings.getMsCompanyCountry(), "English");
		if(navigation == null) throw new NullPointerException("Navigation Option not implemented");
		// Updated only after a non-null build, so a failed option is retried on the next call.
		navigationApplication = selectedNavigation;
		return navigation;
	}
	
	private static boolean isPostCodeSearchMode(Context context) throws NullPointerException{
		SharedPreferences  prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean searchMode = prefs.getBoolean(context.getString(R.string.pref_navigation_search_mode_key), true);
		return searchMode;
	}
	

	/**
	 * Options 1, 3 and 4 construct classes directly and 2 loads one by name; any other number
	 * returns null.
	 */
	private static INavigation getNavigationApplication(Context context, int selectedNavigation , String country, String language){
		INavigation navigation = null;
		
		switch(selectedNavigation){
			case 1:
				navigation = new GMapNavigation(context,language, country);
				break;
			case 2:
				try {
					// Each reflective failure below is only logged and leaves navigation null.
					Class myClass = Class.forName("co.dorvalin.cmsmobile.navigation.MapQuestNavigation");
					Class[] parameterTypes = new Class[] {Context.class, String.class, String.class};
					try {
						Constructor constructor = myClass.getConstructor(parameterTypes);
						// Arguments follow the constructor's (Context, language, country) order,
						// not this method's parameter order.
						Object[] arguments = new Object[] {context, language, country}; 
						try {
							Object returnValue = constructor.newInstance( arguments );
							if ((returnValue != null) && (returnValue instanceof INavigation)){
								navigation = (INavigation) returnValue;
							}
						} catch (IllegalArgumentException e) {
							Log.e(TAG, e.toString());
						} catch (InstantiationException e) {
							Log.e(TAG, e.toString());
						} catch (IllegalAccessException e) {
							Log.e(TAG, e.toString());
						} catch (InvocationTargetException e) {
							Log.e(TAG, e.toString());
						}
					} catch (NoSuchMethodException e) {
						Log.e(TAG, e.toString());
					}
					
				} catch (ClassNotFoundException e) {
					Log.e(TAG, e.toString());
				}
				break;
			case 3:
				navigation = new SygicFleetBusinessNavigation(context, language, country);
				break;
			case 4:
				navigation = new SygicFleetNavigation(context, language, country);
			    break;
		}
		
		return navigation;
	}
}
