/*
 * Shows a screen, even over the lock screen, that lets a driver at a pickup trigger one action
 * through the network service: message the operator, ring or call the customer through the call
 * server, send a waiting SMS, or open the messenger. onCreate reads the job id, phone number and
 * ring/call mode from the launch intent. onStart binds NetworkService through the nested
 * AtPickupMessagingState callback. Only when that connection arrives are the buttons looked up,
 * enabled by policy and given click handlers. Each action runs its service call on a new thread
 * and then finishes the activity; onStop unbinds and onDestroy closes the callback state.
 */
package co.velrezo.mobile.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import co.velrezo.cms_common.logcat.Log;
import co.velrezo.mobile.AbstractSocketCallback;
import co.velrezo.mobile.CMSApplication;
import co.velrezo.mobile.R;
import co.velrezo.mobile.SocketOperationMessage;
import co.velrezo.mobile.SocketOperations;
import co.velrezo.mobile.data.JobStatus;
import co.velrezo.mobile.data.PDASettings;
import co.velrezo.mobile.services.NetworkService;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AtPickupMessagingActivity extends Activity {
	private static final String TAG="AtPickupMessagingActivity";

	private Button btnCallToCustomer;
	private Button btnMessageToOperator;
	private Button btnRingToCustomer;
	private Button btnSMStoCustomer;
	private Button btnAtPickupMessenger;
	/**
	 * Serves both as the ServiceConnection passed to bindService and as the source of the service
	 * binder the click handlers use; created in onCreate, closed and cleared in onDestroy.
	 */
	private AtPickupMessagingState atPickupMessagingState;


	private String mobileNumber;
	private String ringOrCall;
	private boolean enableSMSNotification;
	private int jobId;

	/**
	 * Copied from showAlertDialog's argument so the runnable posted to the UI thread can read it.
	 */
	private int DialogNumber;
	private AlertDialog JobAcceptanceDialog;

	String operatorMessage;

	/**
	 * Filled by createJSONObject; setJobDetails reads jobId from it, so a JSON object must have
	 * been parsed first.
	 */
	JSONObject object = null;

	/**
	 * Holds the result of bindService so doUnbind only unbinds a connection that was actually
	 * made.
	 */
	boolean isBinded = false ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setWindows();
		setContentView(R.layout.at_pickup_messaging);
		setTitle("");
		// Built with no socket operation and this activity; onStart later hands it to bindService
		// as the connection.
		atPickupMessagingState = new AtPickupMessagingState(null,this);

		Intent i = getIntent();
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		Bundle extras = i.getExtras();

		// With no extras, jobId stays 0, the phone number and ring/call mode stay null and SMS
		// stays off.
		if(extras!=null){
			jobId = extras.getInt("jobId");
			mobileNumber=extras.getString("mobileNumber");
			ringOrCall=extras.getString("RingOrCall");

			// Null strings become empty so the length and trim checks in setEnabledButtons never
			// run on null.
			if(mobileNumber==null){mobileNumber="";}
			if(ringOrCall==null){ringOrCall="";}

			enableSMSNotification=extras.getBoolean("EnableSMSNotification");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	private void setWindows() {
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON ,
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				);
	}


	/**
	 * Runs only after registeredUIEventHandlers has looked up the buttons; any exception is logged
	 * and reported to the user with a toast.
	 */
	private void setEnabledButtons() {
		try {
			//Enable Button Send to Operator, if Enable in Policies
			if(PDASettings.is_ShowAtPickupMessageToOperator()){
				btnMessageToOperator.setVisibility(View.VISIBLE);
			}else{
				btnMessageToOperator.setVisibility(View.GONE);
			}

			//Mobile Number Validation
			//Enable Button Send SMS if Mobile Number is Valid
			if(enableSMSNotification && PDASettings.is_SendSMSEnabled() &&
					mobileNumber.length()>=11 && 
					mobileNumber.length()<=PDASettings.get_MaxDigitsInPhone() && 
					isValidPrefix(cleanNumber(mobileNumber))){
				// SMS is allowed only when the intent enabled it, policy allows SMS, the raw
				// number has at least 11 characters and no more than the policy maximum, and its
				// cleaned form starts with an allowed prefix; for example "07700 900123" has 12
				// characters, so it passes the length check only if the maximum is 12 or more.
				Log.d(TAG, "Enabling SMS To Customer");
				btnSMStoCustomer.setEnabled(true);
			}else{
				Log.d(TAG, "Disabling SMS To Customer");
				btnSMStoCustomer.setEnabled(false);
				btnSMStoCustomer.setTextColor(getResources().getColor(R.color.disabled_text_color));
			}

			//Call Server Settings
			//Set Buttons Visibility and Enabling
			if(ringOrCall!=null && PDASettings.is_SendCallServerEnabled()){

				// ringOrCall is compared after trimming, so at most one of the Ring and Call
				// buttons becomes visible, and any other value hides both.
				if(ringOrCall.trim().contentEquals("Ring")){
					Log.d(TAG, "Enabling Ring");
					btnRingToCustomer.setVisibility(View.VISIBLE);
					btnRingToCustomer.setEnabled(true);
				}else{
					Log.d(TAG, "Disabling Ring");
					btnRingToCustomer.setVisibility(View.GONE);
					btnRingToCustomer.setTextColor(getResources().getColor(R.color.disabled_text_color));
				}

				if(ringOrCall.trim().contentEquals("Call")){
					Log.d(TAG, "Enabling Call");
					btnCallToCustomer.setVisibility(View.VISIBLE);
					btnCallToCustomer.setEnabled(true);
				}else{
					Log.d(TAG, "Disabling Call");
					btnCallToCustomer.setVisibility(View.GONE);
					btnCallToCustomer.setEnabled(false);
					btnCallToCustomer.setTextColor(getResources().getColor(R.color.disabled_text_color));
				}

			}else{
				// When the call server is off or ringOrCall is null, both buttons keep their
				// visibility but are disabled and greyed.
				btnRingToCustomer.setEnabled(false);
				btnRingToCustomer.setTextColor(getResources().getColor(R.color.disabled_text_color));

				btnCallToCustomer.setEnabled(false);
				btnCallToCustomer.setTextColor(getResources().getColor(R.color.disabled_text_color));
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			Toast.makeText(AtPickupMessagingActivity.this, "Something went wrong, report developer by sending Logs!", Toast.LENGTH_LONG).show();
		}
	}

	//remove dashes, dots and spaces from the number
	private String cleanNumber(String phone) {
		// For example "07700-900.123" becomes "07700900123".
		return phone.replace("-", "").replace(".", "").replace(" ", "").trim();
	}


	//check if number is starting with allowed prefix defined in Policy
	public boolean isValidPrefix(String phoneNo){
		// An unset or empty prefix policy accepts every number.
		if(PDASettings.get_MobileNumberPrefix()==null){
			return true;
		}

		if(PDASettings.get_MobileNumberPrefix().contentEquals("")){
			return true;
		}

		if(PDASettings.get_MobileNumberPrefix().length()>=0){
			// The policy holds a comma-separated list, and a match on any entry accepts the
			// number; with "07,447" the number 07700900123 matches on "07". Entries are not
			// trimmed, so a space after a comma becomes part of that prefix.
			String[] prefixes=PDASettings.get_MobileNumberPrefix().split(",");
			for(String prefix:prefixes){
				if(phoneNo.startsWith(prefix)){
					return true;
				}
			}

			return false;
		}

		return false;
	}

	//Method to validate a UK Mobile Phone Number
	public static boolean isUKMobileNumber(String phone){
		// Accepts only a number that, after a leading 0044 or +44 is rewritten to 0, has exactly
		// 11 characters and begins with 07; for example +447700900123 becomes 07700900123 and
		// passes.
		if(phone==null){
			return false;
		}

		if(phone.contentEquals("")){
			return false;
		}

		if(phone.startsWith("0044")){
			phone = "0" + phone.substring(4);
		}

		if(phone.startsWith("+44")){
			phone = "0" + phone.substring(3);
		}

		if(phone.length()!=11){
			return false;
		}


		if(phone.startsWith("07")){
			return true;
		}

		return false;
	}

	@Override
	protected void onDestroy() {
		// onStop runs before this and has already unbound the service, so the state is closed once
		// it is no longer the live connection.
		atPickupMessagingState.close();
		atPickupMessagingState=null;
		CMSApplication.removeCurrentAcitvityName(getClass().getName());
		super.onDestroy();
	}


	//register UI event handlers
	protected  void registeredUIEventHandlers()
	{
		// Called from onServiceConnected, so the buttons are found, configured and wired only once
		// the service binder is available, which every service-backed handler needs.
		btnCallToCustomer = (Button) findViewById(R.id.btnCallToCustomer);
		btnMessageToOperator = (Button) findViewById(R.id.btnMessageToOperator);
		btnRingToCustomer = (Button) findViewById(R.id.btnRingToCustomer);
		btnSMStoCustomer = (Button) findViewById(R.id.btnSMStoCustomer);

		btnAtPickupMessenger = (Button) findViewById(R.id.btnAtPickupMessenger);


		setEnabledButtons();

		btnCallToCustomer.setOnClickListener( new View.OnClickListener()
		{   
			@Override
			public void onClick(View v)
			{
				// The button is disabled before the thread starts so a second tap cannot send a
				// second request; the service call runs off the UI thread and the activity
				// finishes once it returns.
				btnCallToCustomer.setEnabled(false);
				new Thread(new Runnable() {
					@Override
					public void run() {
						atPickupMessagingState.getServiceBinder().SendCallServerMsg(jobId, mobileNumber, "Call");
						finish();

					}}, "CallToCustomer").start();
			}
		});

		btnMessageToOperator.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				btnMessageToOperator.setEnabled(false);
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The operator receives the fixed at-pickup text from string resources.
						atPickupMessagingState.getServiceBinder().SendMessageToAgent(getString(R.string.I_Am_AT_Pickup));
						finish();
					}}, "MessageToOperator").start();				
			}
		});

		btnRingToCustomer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				btnRingToCustomer.setEnabled(false);
				new Thread(new Runnable() {
					@Override
					public void run() {
						atPickupMessagingState.getServiceBinder().SendCallServerMsg(jobId, mobileNumber, "Ring");
						finish();
					}}, "RingToCustomer").start();
			}
		});

		btnSMStoCustomer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				btnSMStoCustomer.setEnabled(false);
				new Thread(new Runnable() {
					@Override
					public void run() {
						
						// The SMS goes to the cleaned number, whereas setEnabledButtons checked
						// the length of the raw one.
						atPickupMessagingState.getServiceBinder().SendWaitingSMS(cleanNumber(mobileNumber));
						finish();
					}}, "SmsToCustomer").start();
			}
		});

		
		btnAtPickupMessenger.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btnAtPickupMessenger.setEnabled(false);
				// Opens the messenger screen and closes this one without using the service.
				startActivity(new Intent(AtPickupMessagingActivity.this,MessengerActivity.class));
				finish();
			}
		});
	}



	/**
	 * BIND_AUTO_CREATE starts NetworkService if it is not already running.
	 */
	void doBind( ServiceConnection connection ) 
	{
		//get the Bind status for service Networkservice
		isBinded = bindService( new Intent( getApplicationContext(), NetworkService.class ), connection, BIND_AUTO_CREATE );
		Log.v(TAG,"Service bind result = " + isBinded);
	}

	void doUnbind( ServiceConnection connection ) 
	{
		if( isBinded ) 
		{
			// The callback is unregistered while the binder is still connected, before
			// unbindService drops it.
			atPickupMessagingState.unregisterCallback();
			unbindService( connection );
			isBinded = false;
			Log.v(TAG,"Service unbind result = " + isBinded);
		}
	}

	protected void createJSONObject(String JSONMessage)
	{
		try
		{
			// If the text parses to something other than a JSON object, the cast throws and the
			// generic catch logs it, leaving object unchanged.
			Object json = new JSONTokener(JSONMessage).nextValue();
			object = (JSONObject) json;
			Log.v(TAG,"Length : " + object.length());
		}
		catch (JSONException e)
		{
			Log.e(TAG,e.toString());
		}
		catch (Exception e){Log.e(TAG,"Error in reading JSON");}
	}

	protected void setJobDetails()
	{
		try {
			// A missing or non-integer jobId is only printed, and the previous jobId is kept.
			jobId = object.getInt("jobId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Log.v(TAG,"onStart");
		// Binding here and unbinding in onStop ties the service connection to the activity being
		// visible.
		doBind( atPickupMessagingState );
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		Log.v(TAG,"onStop()");
		// Any open dialog is dismissed before the service is unbound.
		closeDialog();
		doUnbind( atPickupMessagingState );
	}


	@Override
	protected void onPause() {
		// Records this activity's class name with the application each time it pauses.
		CMSApplication.setCurrentAcitvityName(getClass().getName());
		super.onPause();
	}

	private void closeDialog(){
		if(JobAcceptanceDialog!=null){
			JobAcceptanceDialog.dismiss();
			JobAcceptanceDialog = null;
		}
	}

	static class AtPickupMessagingState extends AbstractSocketCallback
	{
		/**
		 * Points back to the activity so the connection callback can wire its buttons; attach lets
		 * it be repointed to another instance.
		 */
		AtPickupMessagingActivity activity=null;
				
		public AtPickupMessagingState(SocketOperations op,AtPickupMessagingActivity obj)
		{
			super(op,obj,true);
			activity=obj;
		}

		void attach(AtPickupMessagingActivity obj)
		{
			this.activity=obj;
		}

	
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
			// Base connection handling runs first, and only then are the activity's buttons looked
			// up and wired.
			super.onServiceConnected(arg0, arg1);
			//register UI event handlers once the activity is bound to the network service
			activity.registeredUIEventHandlers();
		}
		
		@Override
		public void Callback(SocketOperationMessage msg,SocketOperations operation)
		{
			// No socket operation is handled here; each one is only logged.
			switch(operation){
			default:
				Log.d(TAG, "Not implemented Socket Operation : "+operation);
				break;
			}
		}
	}

	public void showAlertDialog(int number)
	{
		// Any open dialog is closed first; only 0, 1 and 2 lead to a showDialog call, and any
		// other value shows nothing.
		DialogNumber = number;
		runOnUiThread(new Runnable()
		{ 

			public void run()
			{
				try
				{

					closeDialog();

					if( DialogNumber == 0 )
						showDialog(0);

					if( DialogNumber == 1 )
						showDialog(1);

					if( DialogNumber == 2 )
						showDialog(2);
				}
				catch(Exception e){Log.e(TAG,e.getMessage());}
			}});
	}

	public void UpdateJobsStatus()
	{
		runOnUiThread(new Runnable()
		{ 
			public void run()
			{
			}});
	}

	public void UpdateJobsDetails(String JobDetails)
	{
		runOnUiThread(new Runnable()
		{ 
			public void run()
			{
				try
				{
					// The job details string is not read; the runnable only resets the theme on
					// the UI thread.
					setTheme(android.R.style.Theme);
				}
				catch(Exception e){
					Log.e(TAG,e.getMessage());
				}
			}});
	}


	public void OnUpdateStatusComplete(JobStatus Status) {}
}
