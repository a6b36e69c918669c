/*
 * Builds the settings screen from the settings XML and wires up its preferences: it hides the user
 * category when nobody is logged in, shows the chosen entry in list summaries, applies a new log
 * level to the shared logger, fills the crash-report email from the device accounts if it is
 * unset, and rejects invalid server IP and port input. onCreate runs the setup helpers only after
 * the XML is loaded, because each one looks up preferences by key. The email and network helpers
 * catch any exception and only log it, so a missing key does not stop the screen from opening.
 */
package co.velrezo.mobile.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.util.Patterns;
import android.widget.Toast;

import co.velrezo.cms_common.logcat.Log;
import co.velrezo.mobile.R;
import co.velrezo.mobile.data.ClientData;

import java.util.regex.Pattern;

public class CMSSettingsActivityOld extends PreferenceActivity {
	private static final String TAG = "CMSSettingsActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_gradent_actionbar));
        getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_logo));
        getActionBar().setTitle("Preferences");
        // When nobody is logged in, the user category's children are removed first and then the
        // category itself, so none of its keys can be found afterwards.
        if(!ClientData.getIsLogin()){
        	PreferenceCategory prefCategory  =(PreferenceCategory)findPreference("User Preferences");
        	prefCategory.removeAll();
        	getPreferenceScreen().removePreference(prefCategory);
        }
        registeredUIEventHandlers();
	    	//Add default User email address
	    	addEmailAddressToACRA();
        // Network settings of server
      networkSettings();
	}
	
	 private void registeredUIEventHandlers() {
		//Navigation Application Selection
		 final ListPreference map = (ListPreference)findPreference(getString(R.string.pref_navigation_application_key));
		 // The summary is set once here from the stored entry, so the current choice shows before
		 // any change is made.
		 map.setSummary(map.getEntry());
		 map.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				Log.i(TAG,"Selected = "+map.getEntry());
				map.setSummary(map.getEntry());
				// Returning true lets the preference save the new value.
				return true;
			}
		});
		 
		//Logs level Settings
			final ListPreference logLevel=(ListPreference)findPreference(getString(R.string.pref_logs_level_key));
			  logLevel.setSummary(getString(R.string.pref_logs_level_summary)+" "+logLevel.getEntry());
			logLevel.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					
					Log.i(TAG,"Selected = "+logLevel.getEntry());
					logLevel.setSummary(getString(R.string.pref_logs_level_summary)+" "+logLevel.getEntry());
			        // The logger level comes from newValue, the value about to be saved, and takes
			        // effect at once without a restart.
			        co.velrezo.cms_common.logcat.Log.setLevel(newValue.toString());
					return true;
				
				}
			});
	}
	 
	private void addEmailAddressToACRA() {
		try{
		PreferenceCategory catPref=(PreferenceCategory)findPreference(getString(R.string.Crash_Reporting));
			EditTextPreference mAcraEmailAddressPref = (EditTextPreference) catPref.findPreference(getString(R.string.pref_acra_user_email_key));
		// A null text means no email has been stored yet; a stored value, even one the user typed,
		// is never overwritten.
		if(mAcraEmailAddressPref.getText()==null){
			Log.d(TAG,"Email Address is not set.");
			//Try to get email address automatically from account
				String emailAddr = null;
				final Pattern EMAIL_ADDRESS = Patterns.EMAIL_ADDRESS;
				Account[] accounts = AccountManager.get(getBaseContext()).getAccounts();
				for (Account account : accounts) {   
					if (EMAIL_ADDRESS.matcher(account.name).matches()) {
						emailAddr = account.name;
						mAcraEmailAddressPref.setText(emailAddr);
						Log.d(TAG,"Set Email Address : "+emailAddr);
						break;
					}
				} 
			}
		}catch(Exception ex){
			Log.e(TAG, ex.toString());
		}
			
		
	}
	
	private void networkSettings(){
		try{
			PreferenceCategory prefCategory=(PreferenceCategory)findPreference(getString(R.string.General_Preferences));
			EditTextPreference ipAddress=(EditTextPreference)prefCategory.findPreference(getString(R.string.pref_network_ip_key));
			// The summaries show the stored address and port as plain text.
			ipAddress.setSummary(ipAddress.getText());
			if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				ipAddress.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				
					@Override
					public boolean onPreferenceChange(Preference preference,Object newValue) {
											 
						  // Only a string that matches the IP address pattern is accepted;
						  // returning false keeps the previous value, and a toast tells the user.
						  if (android.util.Patterns.IP_ADDRESS.matcher(newValue.toString()).matches()) {
						    	return true;
						    }
						    else{
						    	Toast.makeText(CMSSettingsActivityOld.this, R.string.wrong_input, Toast.LENGTH_SHORT).show();
						    	return false;
						    }
					}
				});
			}
			
			EditTextPreference ipPort=(EditTextPreference)prefCategory.findPreference(getString(R.string.pref_network_port_key));
			ipPort.setSummary(ipPort.getText());
			if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				ipPort.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					
					@Override
					public boolean onPreferenceChange(Preference preference,Object newValue) {
						try{
							// The port must parse as an integer no greater than 65535. For
							// example, "8080" is saved, while "70000", or "abc" (whose
							// NumberFormatException is caught below), is refused with the same
							// toast.
							if(Integer.parseInt(newValue.toString())<=65535){
						    	return true;
						    }
							else{
								Toast.makeText(CMSSettingsActivityOld.this, R.string.wrong_input, Toast.LENGTH_SHORT).show();
						    	return false;
							}
						}catch(Exception ex){
							Toast.makeText(CMSSettingsActivityOld.this, R.string.wrong_input, Toast.LENGTH_SHORT).show();
					    	return false;
						}
					}
				});
			}
		}catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}
	
}
