/*
 * Lets a logged-in user change their password through the bound network service, and stores the
 * new one locally on success. A static State callback is created in onCreate, bound to the service
 * in onStart and unbound in onStop. The button handler is registered only once the service
 * connects, so a click cannot reach the service binder before it exists. A valid click shows
 * progress dialog 0 and sends the request on a worker thread. A false result dismisses the dialog
 * with a failure toast, while the server's ChangePassword reply goes through State.Callback to
 * changePasswordCallback, which saves the password and closes the screen.
 */
package co.velrezo.mobile.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import co.velrezo.cms_common.logcat.Log;
import co.velrezo.mobile.AbstractSocketCallback;
import co.velrezo.mobile.CMSApplication;
import co.velrezo.mobile.CMSPreferencesUtil;
import co.velrezo.mobile.R;
import co.velrezo.mobile.SocketOperationMessage;
import co.velrezo.mobile.SocketOperations;
import co.velrezo.mobile.data.ClientData;
import co.velrezo.mobile.services.NetworkService;

public class ChangePasswordActivity extends AppCompatActivity{
	
	/**
	 * Set by the worker thread from the send result; while it is true, a further click skips
	 * showing the progress dialog.
	 */
	boolean isPasswordChange=false;
	/**
	 * Records whether bindService succeeded, so doUnbind only unbinds a binding that exists.
	 */
	boolean isBinded=false;
	public static String OperatorMessage;
	
    private State state;
	private static final String TAG = "ChangePasswordActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		
		//Set top progress bar as indeterminate live connection is 
		//in process at the top
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // Window features must be requested before the content view is set, or Android throws an
        // exception.
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_password_activity);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_gradent_actionbar));
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.ic_logo));
		super.setSupportProgressBarIndeterminateVisibility(false);
		super.setSupportProgressBarIndeterminateVisibility(false);
        //set post on bind Callback to register UIEvents 
        
        state=new State(SocketOperations.ChangePassword,this);
	}
	/** Attempts to connect to Mobile Server */
	void doBind(ServiceConnection state) {
	    // BIND_AUTO_CREATE starts the service if it is not running. The State object is the
	    // ServiceConnection, so its onServiceConnected fires once the binding is up.
	    isBinded = bindService(new Intent(TAG,Uri.EMPTY,this,NetworkService.class),state,Context.BIND_AUTO_CREATE);
	    Log.v(TAG, "Service bind result = "+isBinded);
	}

	/** Detaches activity from Mobile Server */
	void doUnbind(ServiceConnection state) {
	    if (isBinded) {
	    	// The State callback is unregistered while the binding is still live, and only then is
	    	// the service unbound.
	    	this.state.unregisterCallback();
	        unbindService(state);
	        isBinded = false;
	        Log.v(TAG, "Service unbind result = "+isBinded);
	    }
	}
	
	@Override
	protected void onRestart() {
		Log.v(TAG, "onRestart");
		super.onRestart();
		
	}
	
	@Override
    protected void onStart() {
        super.onStart();
        Log.v(TAG, "onStart");
        doBind(state);
        setTitle(R.string.ChangePasswordActivity);
	}
	
	@Override
    protected void onStop() {
        super.onStop();
        Log.v(TAG, "onStop");
        doUnbind(state);
	}
	
	@Override
	protected void onPause() {
		// The activity name is recorded on pause and removed in onDestroy, which keeps the
		// application's current-activity record in step with this screen.
		CMSApplication.setCurrentAcitvityName(getClass().getName());
		super.onPause();
		
	}
	
	@Override
	protected void onDestroy() {
		Log.v(TAG, "onDestroy");
		// State holds a reference to this activity, so it is closed and dropped here; only a new
		// onCreate creates it again.
		state.close();
		state=null;
		CMSApplication.removeCurrentAcitvityName(getClass().getName());
		super.onDestroy();
	}
	 @Override
	protected Dialog onCreateDialog(int id) {
		 	ProgressDialog dialog = new ProgressDialog(this);
		 	// Only id 0 gets the change-password message; any other id gets a plain spinner. The
		 	// dialog cannot be cancelled, so it stays until dismissDialog(0) runs on failure or
		 	// success.
		 	if(id==0){
		 		dialog.setMessage(getString(R.string.attempting_to_change_password));
		 	}
		 	dialog.setIndeterminate(true);
		    dialog.setCancelable(false);
			return dialog;
	}
	
	/**
	 * Static, so it reaches the activity only through the activity field, which attach can point
	 * at a new instance.
	 */
	static class State extends AbstractSocketCallback{
		
		ChangePasswordActivity activity = null;
		
		public State( SocketOperations operationId,ChangePasswordActivity changePwActivity) {
			super(operationId, changePwActivity,true);
			activity=changePwActivity;
		}
		void attach(ChangePasswordActivity activity){
			this.activity=activity;
		}
		@Override
		public void onServiceConnected(ComponentName className,IBinder service) {
			super.onServiceConnected(className, service);
			// Click handlers are registered only here, after binding, because ChangePassword needs
			// the service binder.
			activity.registeredUIEventHandlers();
		}

		@Override
		public void Callback(SocketOperationMessage socketOperationMessage,SocketOperations operationId) {
			switch (operationId) {
			case ChangePassword:
				// Every ChangePassword reply is passed on as success; the contents of the message
				// are not examined.
				activity.changePasswordCallback(true);
				break;
			default:
				Log.d(TAG, "Not implemented Socket Operation : "+operationId);
				break;
			}
		}
	}
	
	protected void registeredUIEventHandlers() {
		//Set Soft Input Mode Always Visible
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
		((Button)findViewById(R.id.btnChangePassword)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (validateChangePassword()){
					if(!isPasswordChange){
			            //showDialog calls onCreateDialog(int) for display a progress unit while we wait for change password
			            //result
						showDialog(0);
			        }
			        Thread thread = new Thread(new Runnable(){
			            
			        	public void run() 
			            {
			                try
			                {
			                	// Runs off the UI thread because the send goes through the service
			                	// binder; any exception counts as failure.
			                	isPasswordChange = ChangePassword();
			                }
			                catch(Exception e)
			                {
			                        Log.e(TAG,e.getMessage());
			                        isPasswordChange = false;
			                }
			                if(!isPasswordChange)
			                {
			                    runOnUiThread(new Runnable()
			                    {
			                        public void run()
			                        {
			                        	try{
			                        		 // dismissDialog throws IllegalArgumentException if
			                        		 // dialog 0 was never shown, which happens when the
			                        		 // click skipped showDialog; the exception is ignored.
			                        		 dismissDialog(0);
			                        }catch(IllegalArgumentException ex){
			                       	}
			                            Toast.makeText(ChangePasswordActivity.this, getString(R.string.unable_to_change_password), Toast.LENGTH_LONG).show();
			                        }
			                    });
			                }
			            }
			        }, "ChangePassword");
			        thread.start();
				}
				
			}
			private boolean validateChangePassword() {
			// The checks run in order: the old, new and confirm fields must each be non-empty
			// after trimming; then the old password must equal the stored one; then confirm must
			// equal new. Each failure shows its own toast and returns false. For example, an
			// old-password entry of " abc " passes against a stored "abc".
			if(((EditText)findViewById(R.id.txtOldPassword)).getText()!=null && 
					((EditText)findViewById(R.id.txtOldPassword)).getText().toString().trim().length()>=1 ){
				if(((EditText)findViewById(R.id.txtNewPassword)).getText()!=null && 
						((EditText)findViewById(R.id.txtNewPassword)).getText().toString().trim().length()>=1 ){
					if(((EditText)findViewById(R.id.txtConfirmPassword)).getText()
						!=null 
						&& ((EditText)findViewById(R.id.txtConfirmPassword)).getText().toString().trim().length()>=1 ){
						if(((EditText)findViewById(R.id.txtOldPassword)).getText().toString().trim().compareTo(ClientData.getPassword())==0){
							if(((EditText)findViewById(R.id.txtConfirmPassword)).getText().toString().trim().compareTo(((EditText)findViewById(R.id.txtNewPassword)).getText().toString().trim())==0){
								return true;	
							}
							else {
								Toast.makeText(ChangePasswordActivity.this, getString(R.string.confirm_password_mismatch), Toast.LENGTH_LONG).show();
								return false;
							}
						}
						else{
							Toast.makeText(ChangePasswordActivity.this, getString(R.string.old_password_incorrect), Toast.LENGTH_LONG).show();
							return false;
						}
					}
					else 
						Toast.makeText(ChangePasswordActivity.this, getString(R.string.confirm_password_missing), Toast.LENGTH_SHORT).show();
				}
				else 
					Toast.makeText(ChangePasswordActivity.this, getString(R.string.new_password_missing), Toast.LENGTH_SHORT).show();
			}
			else 
				Toast.makeText(ChangePasswordActivity.this, getString(R.string.old_password_missing), Toast.LENGTH_SHORT).show();
			return false;
			}



			
		});
		
	}
	
	private boolean ChangePassword() {
		String password = ((EditText)findViewById(R.id.txtNewPassword)).getText().toString().trim();
		// Sends the new password trimmed, as it is stored on success. A false result makes the caller dismiss the dialog
		// and show the failure toast.
		return state.getServiceBinder().ChangePassword(password);

		
	}
	
	
	/**
	 * The isPasswordChange argument is never read; reaching this method is treated as success.
	 */
	public void changePasswordCallback(boolean isPasswordChange)
	{
		try{
			Log.d(TAG, getString(R.string.chang_password_sucessfully));
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                     try{
                     		// The progress dialog is dismissed first, and the exception thrown if
                     		// it was not showing is ignored.
                     		dismissDialog(0);
                     }catch(IllegalArgumentException ex){
                    	}
                     //Store New Password
                     	ClientData.setPassword(((EditText)findViewById(R.id.txtNewPassword)).getText().toString().trim());
                     	// The new password is always kept in memory, but it is written to the
                     	// private Credentials preferences under "password" only when auto-login
                     	// mode is on.
                     	if (CMSPreferencesUtil.getInstance(ChangePasswordActivity.this).getAutoLoginMode())
                     		getSharedPreferences("Credentials", Context.MODE_PRIVATE).edit().putString("password", ClientData.getPassword()).apply();
                        Toast.makeText(ChangePasswordActivity.this, getString(R.string.chang_password_sucessfully), Toast.LENGTH_LONG).show();
                        // Finishing leads to onStop and onDestroy, which unbind the service and
                        // close State.
                        finish();
                }
            });
		}catch(Exception ex){
			Log.e(TAG,ex.getMessage());
		}
	}
}
