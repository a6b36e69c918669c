/*
 * Builds the app's preference screen from an XML resource, puts a toolbar above the list, and
 * trims categories to the user's state: the user category needs a login, and the admin, general
 * and printer categories appear only to an admin. onCreate first wires the admin-only listeners in
 * adminSettings and then the shared ones in registeredUIEventHandlers. Change listeners check new
 * values before they are saved. onSharedPreferenceChanged then refreshes summaries and copies
 * general settings into PDASettings once a value is stored. Some admin changes offer a restart,
 * which schedules the activity's own intent through AlarmManager and then ends the process.
 */
package co.velrezo.mobile.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import co.velrezo.cms_common.logcat.Log;
import co.velrezo.cms_common.util.PrinterSettingUtil;
import co.velrezo.mobile.CMSApplication;
import co.velrezo.mobile.CMSPreferencesUtil;
import co.velrezo.mobile.CMSUpdaterHelper;
import co.velrezo.mobile.R;
import co.velrezo.mobile.activities.map.MapHelper;
import co.velrezo.mobile.data.ClientData;
import co.velrezo.mobile.data.PDASettings;
import co.velrezo.mobile.locationpoller.LocationPollerHelper;

import java.util.regex.Pattern;

public class CMSSettingsActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener, OnPreferenceClickListener{
	/**
	 * Log tag used by every Log call in this activity.
	 */
	private static final String TAG = "CMSSettingsActivity";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	

		addPreferencesFromResource(R.xml.settings);
		// Walks three parents up from the list view to reach the LinearLayout that holds it, so
		// this depends on how PreferenceActivity nests its layout. Any other nesting makes the
		// cast or a null parent throw here.
		LinearLayout linearLayout = (LinearLayout) this.findViewById(android.R.id.list).getParent().getParent().getParent();
		// Inflated with attachToRoot false so the parent only supplies layout params; addView then
		// inserts it at index 0, above the list.
		View v = LayoutInflater.from(this).inflate(R.layout.toolbar, linearLayout, false);
		ImageView img = (ImageView)v.findViewById(R.id.toolbar_logo);
		img.bringToFront();		
		linearLayout.addView(v, 0);	

		// A user who is not logged in has the whole user category cleared and removed from the
		// screen.
		if(!ClientData.getIsLogin()) {
			PreferenceCategory cat = (PreferenceCategory) findPreference(getText(R.string.User_Preferences));
			cat.removeAll();
			getPreferenceScreen().removePreference(cat);
		}	 	       

		

		// Only admins get the logout and update actions wired below. Everyone else has the admin,
		// general and printer categories removed, so later code that looks up those categories
		// only makes sense on the admin path.
		if(ClientData.isAdminUser()) { 


			PreferenceCategory cat = (PreferenceCategory) findPreference(getString(R.string.Admin_Preferences));

			Preference exitPreference = cat.findPreference(getString(R.string.pref_log_out_admin_key));
			exitPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				public boolean onPreferenceClick(Preference preference) {

					// Logging out of admin clears the flag and removes the admin, general and
					// printer categories from the screen that is already open, without restarting
					// the activity.
					ClientData.setAdminUser(false);
					hideAdminPreferences();

					return true ;
				}
			});

			Preference checkForPDAUpdatePreference = cat.findPreference(getString(R.string.pref_check_for_update_default_key));
			checkForPDAUpdatePreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				public boolean onPreferenceClick(Preference preference) {
					Toast.makeText(CMSSettingsActivity.this, "Checking for update from Example Server", Toast.LENGTH_SHORT).show();


					// The update check reads from a fixed address here, unlike the manual check in
					// onPreferenceClick, which reads its address from CMSPreferencesUtil. A false
					// return is reported to the user as an update already in progress.
					if(!CMSUpdaterHelper.updateProcessLauncher(CMSSettingsActivity.this, "https://updates.example:8010/CmsAndroidLatestVersion.txt", true, false)) {
						runOnUiThread(new Runnable() {

							public void run() {
								Toast.makeText(CMSSettingsActivity.this, "Update is already in progress.", Toast.LENGTH_LONG).show();
							}
						});
					}

					return true;
				}
			});

			// adminSettings runs before registeredUIEventHandlers. The restart dialog it can open
			// uses the builder created there, which is in place before any user can change a
			// value.
			adminSettings();
		} else {
			// Also runs on the non-admin path, so registeredUIEventHandlers must only touch these
			// categories inside its own admin check.
			hideAdminPreferences();
		}

		// Runs for every user. The builder and the manual update listener are set up whatever the
		// admin state.
		registeredUIEventHandlers();
	}

	@Override
	protected void onStart() {
		super.onStart();		
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Set up a listener whenever a key changes
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The class name is recorded with CMSApplication on pause and removed again in onDestroy.
		CMSApplication.setCurrentAcitvityName(getClass().getName());
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		CMSApplication.removeCurrentAcitvityName(getClass().getName());
		super.onDestroy();
	}


	/**
	 * Each category is emptied and then removed from the root screen. After this, findPreference
	 * for any of these keys returns null, so the handlers that look them up can no longer find
	 * them.
	 */
	private void hideAdminPreferences() {
		PreferenceScreen screen = getPreferenceScreen(); 

		PreferenceCategory adminPreferenceCategory = (PreferenceCategory) findPreference(getText(R.string.Admin_Preferences));

		adminPreferenceCategory.removeAll();
		screen.removePreference(adminPreferenceCategory); 


		PreferenceCategory generalPreferenceCategory = (PreferenceCategory) findPreference(getText(R.string.General_Preferences));

		generalPreferenceCategory.removeAll();
		screen.removePreference(generalPreferenceCategory);

		PreferenceCategory printerPreferenceCategory = (PreferenceCategory) findPreference(getText(R.string.pref_printer));

		printerPreferenceCategory.removeAll();
		screen.removePreference(printerPreferenceCategory);		
	}

	/**
	 * Runs after a value has been saved. The key is compared against each resource key in turn.
	 * Display-only keys get their summary refreshed, and the offline, smart-GPS and zone-threshold
	 * keys push the stored value into PDASettings. Any exception, such as a category that was
	 * already removed or a threshold that does not parse, is logged and swallowed so a bad value
	 * never crashes the screen.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		try {     
			if(key.equals(getString(R.string.pref_navigation_application_key))) {	        	          	   
				ListPreference mapPreference =(ListPreference)findPreference(getString(R.string.pref_navigation_application_key)) ;	        	   
				// getEntry returns the human-readable label of the stored value, not the raw
				// value.
				mapPreference.setSummary(mapPreference.getEntry());	

			} else if (key.equals(getString(R.string.pref_logs_level_key))) {

				ListPreference logLevel = (ListPreference)findPreference(getString(R.string.pref_logs_level_key));
				logLevel.setSummary(getString(R.string.pref_logs_level_summary) + " " + logLevel.getEntry());	
			} else if(key.equals(getString(R.string.pref_network_ip_key)))
			{
				PreferenceCategory adminPreferenceCategory = (PreferenceCategory) findPreference(getString(R.string.Admin_Preferences));	  
				EditTextPreference serverNetworkIP =(EditTextPreference)adminPreferenceCategory.findPreference(getString(R.string.pref_network_ip_key));           
				serverNetworkIP.setSummary(serverNetworkIP.getText());
			} else if(key.equals(getString(R.string.pref_network_port_key)))
			{
				PreferenceCategory adminPreferenceCategory = (PreferenceCategory) findPreference(getString(R.string.Admin_Preferences));	  
				EditTextPreference serverPort =(EditTextPreference)adminPreferenceCategory.findPreference(getString(R.string.pref_network_port_key));           
				serverPort.setSummary(serverPort.getText());
			}
			 else if(key.equals(getString(R.string.pref_general_offline_mode_key))) {    	

			 	 
			 	PreferenceCategory pf = (PreferenceCategory) findPreference(getString(R.string.General_Preferences));

				 	CheckBoxPreference offlinePreference = (CheckBoxPreference)pf.findPreference(getString(R.string.pref_general_offline_mode_key));	  
				 	PDASettings.setEnableOffline(offlinePreference.isChecked());

				 } else if(key.equals(getString(R.string.pref_general_gps_smart_key))) {
				 	PreferenceCategory pf = (PreferenceCategory) findPreference(getString(R.string.General_Preferences));
				 	CheckBoxPreference locationPreference = (CheckBoxPreference)pf.findPreference(getString(R.string.pref_general_gps_smart_key));
				 	PDASettings.setEnableLocationAccuracy(locationPreference.isChecked());

				 } else if(key.equals(getString(R.string.pref_general_zone_threshhold_key))) {
				 	PreferenceCategory pf = (PreferenceCategory) findPreference(getString(R.string.General_Preferences));
				 	EditTextPreference thresholdPreference = (EditTextPreference)pf.findPreference(getString(R.string.pref_general_zone_threshhold_key));
				 	// The value reaching this line has already passed the change listener's
				 	// numeric check and its 5000 cap. For example, "250" sets the threshold to 250
				 	// meters.
				 	PDASettings.setZoneUpdateThreshholdInMeters(Integer.parseInt(thresholdPreference.getText()));
				 } else if(key.equals(getString(R.string.pref_admin_server_connectivity_monitor_timeout_key))) {
			 		PreferenceCategory pf = (PreferenceCategory) findPreference(getString(R.string.Admin_Preferences));
			 		EditTextPreference connectivityTimeout = (EditTextPreference)pf.findPreference(getString(R.string.pref_admin_server_connectivity_monitor_timeout_key));
				 	connectivityTimeout.setSummary(connectivityTimeout.getText()) ;					 	
			 	} 

			 	else if(key.equals(getString(R.string.pref_admin_gps_advance_api_type_key))) {	        	          	   
			 		PreferenceCategory pf = (PreferenceCategory) findPreference(getString(R.string.Admin_Preferences));	  
			 		ListPreference gpsAdvanceApiPreference =(ListPreference)pf.findPreference(getString(R.string.pref_admin_gps_advance_api_type_key)) ;	        	   			        	  
			 		// This reads the raw stored value instead of the list entry label, so after a
			 		// change the summary shows the value string. The initial summary in
			 		// adminSettings uses getEntry.
			 		String prefValue = sharedPreferences.getString(key, getString(R.string.pref_admin_gps_advance_api_type_default));
			 		gpsAdvanceApiPreference.setSummary(getString(R.string.pref_admin_gps_advance_api_type_summary) + " " + prefValue);										
			 	}	   

			 } catch (Exception e) {
			 	Log.e(TAG, "onSharedPreferenceChanged", e);
			 }
			}   


			private void registeredUIEventHandlers() {

				// The builder is created here before the admin check, so showRestartDialog always
				// has a builder to work with.
				builder = new AlertDialog.Builder(this);

				if(ClientData.isAdminUser())
				{	    	

					Log.d(TAG, "registeredUIEventHandlers() Started!");

        /*********************************Map preference *************************************************/	
        
        	final ListPreference mapPreference =(ListPreference)findPreference(getString(R.string.pref_navigation_application_key)) ;
        	
        	mapPreference.setSummary(mapPreference.getEntry());	
        	mapPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					
					// Returning false keeps the old selection. The list value is parsed as an
					// integer map id and checked with MapHelper before it is stored.
					if(!MapHelper.isMapAvailable(Integer.parseInt(newValue.toString()))) {
						Toast.makeText(CMSSettingsActivity.this, R.string.map_not_available, Toast.LENGTH_SHORT).show();
						return false;
					}
					
					return true;
				}
			});

        	Log.d(TAG, "map preference completed!");
        	/*********************************Log level preference. *************************************************/
        	final ListPreference logLevel = (ListPreference)findPreference(getString(R.string.pref_logs_level_key));
        	logLevel.setSummary(getString(R.string.pref_logs_level_summary) + " " + logLevel.getEntry());	

        	logLevel.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

        		public boolean onPreferenceChange(Preference preference, Object newValue) {

        			// onPreferenceChange runs before the new value is saved, so getEntry still
        			// gives the label of the current level. newValue holds the new one.
        			Log.i(TAG, "Selected = " + logLevel.getEntry());
        			Log.setLevel(newValue.toString());

        			return true;
        		}
        	});

        	Log.d(TAG, "logLevel preference completed!");

        	/*********************************Enable Printer. *************************************************/
        	
        	CheckBoxPreference enablePrinter = (CheckBoxPreference)findPreference(getString(R.string.pref_printer_device_enable_key));

        	enablePrinter.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

        		public boolean onPreferenceChange(Preference preference, Object newValue) {

        			// Switching the printer off is always accepted. Switching it on needs both a
        			// selected printer model and a friendly printer name from PrinterSettingUtil,
        			// or the checkbox stays unchecked.
        			boolean enablePrinter = Boolean.parseBoolean(newValue.toString());

        			if(enablePrinter){

        				
        				PreferenceCategory pf = (PreferenceCategory) findPreference(getString(R.string.pref_printer));

	 				ListPreference printerDeviceModelPreference = (ListPreference)pf.findPreference(getString(R.string.pref_printer_device_model_key));

	 				CharSequence printerDevicemoduleCharSequence = printerDeviceModelPreference.getEntry(); 

	 				if(TextUtils.isEmpty(printerDevicemoduleCharSequence)) {
	 					Toast.makeText(CMSSettingsActivity.this, R.string.printer_not_configured, Toast.LENGTH_SHORT).show();		    		 									 					
	 					return false;
	 				}
	 				     	 			     	 			
		 			String printerName = PrinterSettingUtil.getFriendlyName(getBaseContext());
		 			
		 			if(TextUtils.isEmpty(printerName)){
		 				Toast.makeText(CMSSettingsActivity.this, R.string.printer_not_configured, Toast.LENGTH_SHORT).show();		    									 			
		 				return false;

		 			}
	 												 			     	       
		 		}

		 		return true;
		 	}
		 });

        	Log.d(TAG, "enablePrinter preference completed!");

        	/*********************************General preference. *************************************************/


        	PreferenceCategory pf = (PreferenceCategory) findPreference(getString(R.string.General_Preferences));

        	EditTextPreference thresholdPreference = (EditTextPreference)pf.findPreference(getString(R.string.pref_general_zone_threshhold_key));

        	thresholdPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

        		public boolean onPreferenceChange(Preference preference, Object newValue) {

        			try {
        			// "6000" is refused with a toast, and "4500" is accepted. Text that is not a
        			// number, such as an empty string, is refused without any toast.
        			if(Integer.parseInt(newValue.toString()) > 5000){

        				Toast.makeText(CMSSettingsActivity.this, R.string.zone_threshold_limit, Toast.LENGTH_SHORT).show();		    		 									 					
        				return false;
        			}		
        			} catch (NumberFormatException e) {
        				return false;
        			}

        			return true;
        		}
        	});
        	
        	Log.d(TAG, "general preference completed!");
		}

         // This preference is looked up on the root screen for all users and is handled by this
         // activity's own onPreferenceClick.
         Preference checkForPDAUpdatePreference = findPreference(getString(R.string.pref_check_for_update_manual_key));
         checkForPDAUpdatePreference.setOnPreferenceClickListener(this);

		}


		/**
		 * Fills the crash-reporting email preference only when it has never been set (getText is
		 * null). It scans the device accounts from AccountManager and stores the first account
		 * name that matches the platform email pattern. Failures are logged and swallowed.
		 */
		private void addEmailAddressToACRA() {

			try{

				PreferenceCategory pf = (PreferenceCategory) findPreference(getString(R.string.Crash_Reporting));
	        	EditTextPreference emailAddressPreference = (EditTextPreference)pf.findPreference(getString(R.string.pref_acra_user_email_key));  
	        			       	
	     	   if(null == emailAddressPreference.getText()) {
	     		   Log.d(TAG, "Email Address is not set.");
	     		   
	     		   final Pattern emailPattern = android.util.Patterns.EMAIL_ADDRESS; // API level 8+
	     		   Account[] accounts = AccountManager.get(getBaseContext()).getAccounts();
	     		   
	     		   
	     		   for (Account account : accounts) {
	     		       if (emailPattern.matcher(account.name).matches()) {
	     		           String possibleEmail = account.name;	     		           
	     		           
	     		           // setText also saves the value, so the next call finds it set and skips
	     		           // the account scan.
	     		           emailAddressPreference.setText(possibleEmail);
	     		           
	     		           Log.d(TAG, "Set Email Address : " + possibleEmail);
	     		           break;
	     		       }	     		      
	     		   }  
	     	   }	    	   	    	   
			} catch(Exception ex) {
				Log.e(TAG, "addEmailAddressToACRA", ex);
			}
		}
		
		
		 /**
		  * Shared dialog builder, assigned in registeredUIEventHandlers and used again by every
		  * showRestartDialog call.
		  */
		 AlertDialog.Builder builder;
		/**
		 * Sets the starting summaries and attaches value checks to each admin field. Everything
		 * runs in one try block, so if one preference lookup fails, the listeners after it are
		 * never attached and the error is only logged.
		 */
		private void adminSettings() {
			try{

				PreferenceCategory pf = (PreferenceCategory) findPreference(getString(R.string.Admin_Preferences));


				EditTextPreference serverNetworkIP =(EditTextPreference)pf.findPreference(getString(R.string.pref_network_ip_key));           
				serverNetworkIP.setSummary(serverNetworkIP.getText());
	  
	            // These listeners are attached only on API level 8 and later, where
	            // android.util.Patterns is available.
	            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
	            	serverNetworkIP.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

	            		public boolean onPreferenceChange(Preference preference, Object newValue) {

	            			// Values that do not match the platform web URL pattern are refused
	            			// with a toast and the old value is kept.
	            			if(!android.util.Patterns.WEB_URL.matcher(newValue.toString()).matches()) {
	            				Toast.makeText(CMSSettingsActivity.this, R.string.wrong_input, Toast.LENGTH_SHORT).show();		    		
	            				return false;
	            			}


	            			return true;
	            		}
	            	});
	            }

	            EditTextPreference serverPort =(EditTextPreference)pf.findPreference(getString(R.string.pref_network_port_key));           
	            serverPort.setSummary(serverPort.getText());
	  
	            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
	            	serverPort.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

	            		public boolean onPreferenceChange(Preference preference, Object newValue) {

	            			try {
	            				// "70000" is refused. Values that do not parse as integers fall
	            				// into the catch and are refused with a longer toast.
	            				if(Integer.parseInt(newValue.toString())>65535){                			

	            					Toast.makeText(CMSSettingsActivity.this, R.string.wrong_input, Toast.LENGTH_SHORT).show();		    		
	            					return false;
	            				}

	            			} catch(Exception ex){
	            				Toast.makeText(CMSSettingsActivity.this, R.string.wrong_input, Toast.LENGTH_LONG).show();		    		
	            				return false;
	            			}


	            			return true;
	            		}
	            	});
	            }
	            
	            	            
	            
	            EditTextPreference addNewPlaceTimeInterval =(EditTextPreference)pf.findPreference(getString(R.string.pref_add_new_place_time_interval_key));           
	            // The stored number is shown with a " Minutes" suffix.
	            addNewPlaceTimeInterval.setSummary(addNewPlaceTimeInterval.getText() + " Minutes");
	  
	            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
	            	addNewPlaceTimeInterval.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

	            		public boolean onPreferenceChange(Preference preference, Object newValue) {

	            			try {
	            				// The cap is 1440 minutes, which is 24 hours.
	            				// onSharedPreferenceChanged does not handle this key, so the
	            				// summary is updated here, before the value is stored.
	            				if(Integer.parseInt(newValue.toString())>1440){                			

	            					Toast.makeText(CMSSettingsActivity.this, R.string.wrong_input, Toast.LENGTH_SHORT).show();		    		
	            					return false;
	            				}

	            				addNewPlaceTimeInterval.setSummary(newValue.toString() + " Minutes");
	            			} catch(Exception ex){
	            				Toast.makeText(CMSSettingsActivity.this, R.string.wrong_input, Toast.LENGTH_LONG).show();		    		
	            				return false;
	            			}


	            			return true;
	            		}
	            	});
	            }            
				
	            /***************Check GooglePlayServices************************/
	            
	           	
	           	
	           	final ListPreference gpsAdvanceApiPreference = (ListPreference)pf.findPreference(getString(R.string.pref_admin_gps_advance_api_type_key));
	           	// The starting summary uses the entry label, while onSharedPreferenceChanged later
	           	// writes the raw value.
	           	gpsAdvanceApiPreference.setSummary(getString(R.string.pref_admin_gps_advance_api_type_summary) + " " + gpsAdvanceApiPreference.getEntry());

	           	gpsAdvanceApiPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

	           		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				public boolean onPreferenceChange(Preference preference, Object newValue) {

	           			Log.i(TAG, "Selected = " + gpsAdvanceApiPreference.getEntry());
	           			String apiType = newValue.toString();

	           			// The value is compared without regard to case. Choosing
	           			// GooglePlayServices is refused when LocationPollerHelper reports it
	           			// unavailable, and every other choice is accepted.
	           			if(apiType.equalsIgnoreCase("GooglePlayServices") && !LocationPollerHelper.checkForGooglePlayServices(CMSSettingsActivity.this))  {
	           				Toast.makeText(CMSSettingsActivity.this, R.string.google_play_services_unavailable, Toast.LENGTH_LONG).show();
	           				return false;
	           			}

	           			Toast.makeText(CMSSettingsActivity.this, apiType + " has been selected", Toast.LENGTH_LONG).show();

	           			// On API level 11 and later the options menu is rebuilt after the choice.
	           			// The TargetApi annotation covers this guarded call.
	           			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	           			{
	           				(CMSSettingsActivity.this).invalidateOptionsMenu();
	           			}


	           			return true;
	           		}
	           	});
	            
	            EditTextPreference connectivityTimeout = (EditTextPreference)pf.findPreference(getString(R.string.pref_admin_server_connectivity_monitor_timeout_key));
	            // The summary starts as the stored number of seconds, and
	            // onSharedPreferenceChanged refreshes it after each change.
	            connectivityTimeout.setSummary(connectivityTimeout.getText()) ;
	            
	            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
	            	
	            	connectivityTimeout.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
	            		
	            		public boolean onPreferenceChange(Preference preference, Object newValue) {
	            		
	            		try {
	            		
	            				int time = Integer.parseInt(newValue.toString());
	            				
	            				// The range 30 to 600 includes both ends: 29 and 601 are refused,
	            				// 30 and 600 are accepted.
	            				if(!(time >= 30 && time <= 600)) {
	            					
	            					String errString = getString(R.string.wrong_input) + ", Value must be between 30 to 600 secs.";
	            					Toast.makeText(CMSSettingsActivity.this, errString, Toast.LENGTH_SHORT).show();
	            					return false;
	            				}
	            	            
	            		} catch(Exception ex) {
	            			Toast.makeText(CMSSettingsActivity.this, R.string.wrong_input, Toast.LENGTH_LONG).show();		    		
	            			return false;
	            		}
	    		 		
	            		return true;
	            		}
	            	});
	            }

	            
	            // No summary is set for this field, and onSharedPreferenceChanged does not handle
	            // its key.
	            EditTextPreference gpsAdvanceSettingsRestartTweakTimeout = (EditTextPreference)pf.findPreference(getString(R.string.pref_admin_gps_advance_settings_restart_tweak_timeout_key));

	            
	            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
	            	gpsAdvanceSettingsRestartTweakTimeout.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
	            		
	            		public boolean onPreferenceChange(Preference preference, Object newValue) {
	            			
	            			try {
	            			
	            				int time = Integer.parseInt(newValue.toString());
	            				
	            				// The same check as the connectivity timeout, but with an upper
	            				// bound of 1200 seconds.
	            				if(!(time >= 30 && time <= 1200)) {
	            					
	            					String errString = getString(R.string.wrong_input) + ", Value must be between 30 to 1200 secs.";
	            					Toast.makeText(CMSSettingsActivity.this, errString, Toast.LENGTH_SHORT).show();
	            					return false;
	            				}
	            	            
	            			} catch(Exception ex) {
	            				Toast.makeText(CMSSettingsActivity.this, R.string.wrong_input, Toast.LENGTH_LONG).show();		    		
	            				return false;		    		
	            			}
	    		 		
	            				    		 		
	            			return true;
	            		}
	            	});
	            }            

	            EditTextPreference sentReceivedDataLogFiles = (EditTextPreference)pf.findPreference(getString(R.string.pref_sent_received_data_log_files_key));
	            sentReceivedDataLogFiles.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
	            	
	            	public boolean onPreferenceChange(Preference preference, Object newValue) {
				
	            		try {
	            			
	            			// Accepts 1 to 7 files. For example, 0 gets the minimum message, 8
	            			// gets the limit message, and "x" gets the wrong-input toast.
	            			int noOfFiles = Integer.parseInt(newValue.toString());

	            			if(noOfFiles > 7){

	            				Toast.makeText(CMSSettingsActivity.this, "Limit exceeded! maximum value is 7", Toast.LENGTH_SHORT).show();
	            				return false;
	            			} else if(noOfFiles <= 0) {
	            				Toast.makeText(CMSSettingsActivity.this, "Minimum value is 1", Toast.LENGTH_SHORT).show();
	            				return false;
	            			} 

	            		} catch(Exception ex) {
	            			Toast.makeText(CMSSettingsActivity.this, R.string.wrong_input, Toast.LENGTH_LONG).show();		    		
	            			return false;
	            		}    			
	            		
	            		return true;
	            	}            	
	            });
	            
	            
	            CheckBoxPreference storSendReceivedData = (CheckBoxPreference)pf.findPreference(getString(R.string.pref_sent_received_data_log_key));
	            // This always returns true, so the new checkbox state is saved whether it was
	            // switched on or off. The restart prompt appears in both cases.
	            storSendReceivedData.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
	            	
	            	public boolean onPreferenceChange(Preference preference, Object newValue) {
				
	            		try {
	            		 showRestartDialog();
	            		    	            		    		
	            		
	            		} catch(Exception ex) {
	            			Toast.makeText(CMSSettingsActivity.this, R.string.wrong_input, Toast.LENGTH_LONG).show();		    		
	            		}    			
	            		
	            		return true;
	            	}            	
	            });
				
				Log.d(TAG, "Admin preference completed!");
	            
	            
			} catch(Exception ex) {
				Log.e(TAG, "adminSettings", ex);	
			}
		}	
		
		
		 /**
		  * Each call replaces the message, title and buttons on the shared builder, and show()
		  * creates a new dialog. Cancel leaves the new setting stored without a restart.
		  */
		 public void showRestartDialog() {
		        builder.setMessage("You must restart application after changes!");
		        builder.setTitle("Restart application?");
		        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {

		            	CMSSettingsActivity.this.finish();
		            	// finish() closes this screen first. restart then schedules a relaunch one
		            	// second later and ends the process.
		            	CMSSettingsActivity.this.restart(1000);
		            }
		        });
		        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {

		       
		            }
		        });
		        builder.show();
		    }

		    public void restart( int delay){
		        // Wraps a copy of the intent that started this activity. FLAG_CANCEL_CURRENT
		        // replaces any earlier pending intent with request code 0, so repeated restarts
		        // keep only the newest one.
		        Intent mStartActivity = new Intent(getIntent());
		        PendingIntent mPendingIntent = PendingIntent.getActivity(getBaseContext(), 0,    mStartActivity, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
		        AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		        // RTC uses wall-clock time and does not wake the device, so a sleeping device
		        // starts the activity at its next wake. The alarm is held by the system, so it
		        // outlives the System.exit call that follows.
		        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + delay, mPendingIntent);
		        System.exit(2);
	   }
		 
		 public boolean onPreferenceClick(Preference preference) {
				
				// Only the manual update key is handled here. Any other preference gets false so
				// its default click handling goes ahead.
				if(preference.getKey().equals(getString(R.string.pref_check_for_update_manual_key))) {
					
					Toast.makeText(this, "Checking for update", Toast.LENGTH_SHORT).show();	
					
					// The update address comes from CMSPreferencesUtil. As in the admin check, a
					// false return is shown as an update already in progress.
					if(!CMSUpdaterHelper.updateProcessLauncher(this, CMSPreferencesUtil.getInstance(CMSSettingsActivity.this).getPDAUpdateUrl(), true, false)) {
	        			
	        			runOnUiThread(new Runnable() {
							
							public void run() {
								Toast.makeText(CMSSettingsActivity.this, "Update is already in progress.", Toast.LENGTH_LONG).show();
							}
						});
					}
					          		
					return true;
				}

				return false;
			}
	}
