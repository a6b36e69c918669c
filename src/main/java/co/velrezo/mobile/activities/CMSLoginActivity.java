/*
 * Runs the login screen of a mobile client that talks to a server through NetworkService. The
 * screen binds to the service in onStart and unbinds in onStop, and the nested State object is
 * both the service connection and the socket callback. Once the service connects, State wires up
 * the login button. A click validates the fields, checks for the local admin login, shows a timed
 * progress dialog and calls the service's Login on a worker thread. The server's answer comes back
 * through State.Callback into LoginCallback, which either opens the main screen and finishes or
 * resets for another try.
 */
package co.velrezo.mobile.activities;

import android.accounts.NetworkErrorException;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import co.velrezo.cms_common.logcat.DataUsageLog;
import co.velrezo.cms_common.logcat.Log;
import co.velrezo.cms_common.util.CMSDeviceInfo;
import co.velrezo.cms_common.util.UIHelper;
import co.velrezo.mobile.AbstractSocketCallback;
import co.velrezo.mobile.CMSPreferencesUtil;
import co.velrezo.mobile.CMSUpdaterHelper;
import co.velrezo.mobile.ConnectivityManagerHelper;
import co.velrezo.mobile.R;
import co.velrezo.mobile.SocketOperationMessage;
import co.velrezo.mobile.SocketOperations;
import co.velrezo.mobile.data.ClientData;
import co.velrezo.mobile.data.MessageBoxParameters;
import co.velrezo.mobile.data.PDASettings;
import co.velrezo.mobile.services.NetworkService;

import java.util.Calendar;

import org.json.JSONException;

@SuppressWarnings({"deprecation", "UnnecessaryCallToStringValueOf", "TrivialIf"})
public class CMSLoginActivity extends AppCompatActivity {
    EditText etxtCallNo;
    EditText etxtPassword;
    private static final String TAG = "CMSLoginActivity";
    // Holds the value Login() last returned on the worker thread, and is set back to false when
    // the server reports an error; while it is true, a click skips showing the progress dialog.
    boolean isLogin = false;
    UIHelper helper;
    ActionMode mMode;
    // Created in onCreate and passed to bindService/unbindService as the ServiceConnection; it is
    // set to null in onDestroy after close().
    private State state;
    // Result of the last bindService call, so doUnbind only unbinds and detaches the callback
    // after a bind that succeeded.
    boolean isBinded = false;
    // Id of the dialog showProgress last opened, kept so dismissProgress closes the same one;
    // onCreateDialog only builds a dialog for id 0.
    private int progressDialogId;
    public static String OperatorMessage = null;
    // The no-argument Handler uses the looper of the thread that builds the activity, so the
    // timeout runnable runs on the UI thread.
    private Handler handlerTimeout = new Handler();
    // Closes the progress dialog when no reply arrives within the delay given to showProgress,
    // which is 30000 ms for a login.
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            dismissProgress();
        }
    };

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, which is why these calls
        // come before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login);

        invalidateOptionsMenu();

        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.ic_logo));
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_gradent_actionbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        getPackInfo();


        // Ask the user to allow this app to display on top of other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Opens the system overlay-permission screen for this package when permission is
            // missing; the login screen does not wait for the user's choice.
            if (!Settings.canDrawOverlays(this)) {
                Intent serviceIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(serviceIntent);
            }
        }

        setSupportProgressBarIndeterminateVisibility(false);

        etxtCallNo = findViewById(R.id.etxtCallNo);
        etxtCallNo.setTextColor(Color.BLACK);
        etxtPassword = findViewById(R.id.etxtPassword);
        etxtPassword.setTextColor(Color.BLACK);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(etxtCallNo, InputMethodManager.SHOW_FORCED);
        // Only the callback object is created here. The button gets its handler later, in
        // registeredUIEventHandlers, which State runs when the service connects after onStart
        // binds.
        this.state = new State(SocketOperations.AuthenticateUser, this);

    }

    // Shows the application version string from CMSDeviceInfo and makes the privacy-policy text
    // open that page through a generic ACTION_VIEW intent.
    private void getPackInfo() {
        String strPackage = CMSDeviceInfo.getInstance(this).CMS_APPLICATION_VERSION;
        TextView txtVersion = findViewById(R.id.txtPackageInfo);
        txtVersion.setText(strPackage);

        TextView privacyPolicy = findViewById(R.id.privacy_policy);
        privacyPolicy.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View view) {
                                                 Intent intent = new Intent(Intent.ACTION_VIEW);
                                                 intent.setData(Uri.parse("http://www.fleetdispatch.example/privacy-policy/"));
                                                 startActivity(intent);
                                             }
                                         }
        );
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.login_menu, menu);
        return true;
    }

    // BIND_AUTO_CREATE starts NetworkService if it is not running; the connection itself arrives
    // later, asynchronously, through State.onServiceConnected.
    void doBind(ServiceConnection state) {
        this.isBinded = bindService(new Intent("CMSLoginActivity", Uri.EMPTY, this, NetworkService.class), state, BIND_AUTO_CREATE);
        co.velrezo.cms_common.logcat.Log.v(TAG, "Service bind result = " + isBinded);
    }

    // Detaches State's socket callback before unbinding, so the service stops reporting to this
    // screen while it is stopped.
    void doUnbind(ServiceConnection state) {
        if (isBinded) {
            this.state.unregisterCallback();
            unbindService(state);
            this.isBinded = false;
            co.velrezo.cms_common.logcat.Log.v(TAG, "Service unbind result = " + isBinded);
        }
    }

    // Exit stops NetworkService and then finishes, so onDestroy runs its not-logged-in branch; any
    // item, even an unknown one, reports the event as handled.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.itemExitLogin:
                co.velrezo.cms_common.logcat.Log.v(TAG, "Exit");
                stopService(new Intent(this, NetworkService.class));
                finish();
                break;
            case R.id.itemSettings:
                co.velrezo.cms_common.logcat.Log.d(TAG, "Preference");
                startActivity(new Intent(this, CMSSettingsActivity.class));
                break;
        }
        return true;
    }

    @Override
    protected void onRestart() {
        co.velrezo.cms_common.logcat.Log.v(TAG, "onRestart");
        super.onRestart();
    }

    // Binds on every start, and onStop unbinds, so coming back from the settings screen
    // reconnects; onServiceConnected then runs registeredUIEventHandlers again, which repeats an
    // auto-login click whenever saved credentials exist.
    @Override
    protected void onStart() {
        super.onStart();
        co.velrezo.cms_common.logcat.Log.v(TAG, "onStart");
        doBind(state);
        setTitle(R.string.loginActivity);
    }

    @Override
    protected void onStop() {
        super.onStop();
        co.velrezo.cms_common.logcat.Log.v(TAG, "onStop");
        doUnbind(state);
    }

    // If ClientData says no user is logged in, the logs are closed and the process exits here;
    // helper.close and super.onDestroy below run only after a login has succeeded.
    @Override
    protected void onDestroy() {
        co.velrezo.cms_common.logcat.Log.v(TAG, "onDestroy");
        state.close();
        state = null;

        if (ClientData.getIsLogin() == false) {
            Log.close();
            DataUsageLog.close();
            System.exit(0);
        }

        if (helper != null) {
            helper.close();
            helper = null;
        }
        super.onDestroy();
    }

    // Id 0 gives an indeterminate, non-cancelable "attempting to login" dialog; any other id
    // returns null.
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 0:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                if (id == 0)
                    progressDialog.setMessage(getString(R.string.attempting_to_login));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                break;
            default:
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

    // Returns true whenever the call number equals the admin value, ignoring case, whatever the
    // password, so the click handler stops before any network login. A matching password sets the
    // admin flag and clears both fields; a wrong one only clears the password.
    private boolean validateAdmin() {
        boolean back = false;
        if (etxtCallNo.getText().toString().equalsIgnoreCase("<ADMIN_CALL_NO>")) {
            if (etxtPassword.getText().toString().equalsIgnoreCase("<ADMIN_PASSWORD>")) {
                ClientData.setAdminUser(true);
                co.velrezo.cms_common.logcat.Log.i(TAG, "*******CMS Android Admin Login!********");
                Toast.makeText(this, "Welcome CMS Android Admin", Toast.LENGTH_LONG).show();
                etxtCallNo.setText("");
                etxtPassword.setText("");
            } else {
                Toast.makeText(this, "Unable to login due to unknown reason.", Toast.LENGTH_LONG).show();
                etxtPassword.setText("");
            }
            back = true;
        }
        return back;
    }

    // Called from State.onServiceConnected, so the service binder exists before any click can
    // reach Login(). The saved credentials are read once, before the listener is set.
    protected void registeredUIEventHandlers() {
        ClientData.setAddNewPlaceTime(Calendar.getInstance());
        final String callNo = getCallNo();
        final String pasword = getPasword();
        Button btn = findViewById(R.id.btnLogin);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (validateLogin()) {
                    if (validateAdmin())
                        return;

                    // Shows dialog 0 with a 30 s timeout; if no reply comes, timeoutRunnable
                    // closes the dialog without telling the user.
                    if (!isLogin)
                        showProgress(30000, 0);
                    // Login() goes through the service binder and may block, so it runs on a
                    // separate thread named "Login" instead of the UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A false result, from an incompatible version or the binder,
                                // closes the dialog and shows the unable-to-connect toast. A true
                                // result leaves the dialog open until LoginCallback or the timeout
                                // closes it.
                                isLogin = Login();
                                if (isLogin == false) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismissProgress();
                                            Toast.makeText(CMSLoginActivity.this, getString(R.string.Unable_to_connect_server), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            } catch (NetworkErrorException e) {
                                // A NetworkErrorException from the binder closes the dialog and
                                // lets ConnectivityManagerHelper check the internet connection on
                                // the UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissProgress();
                                        ConnectivityManagerHelper.checkForInternet(CMSLoginActivity.this);
                                    }
                                });
                            }
                        }
                    }, "Login").start();

                }
            }

            // Trims before measuring, so a call number of "  " counts as length 0 and is rejected.
            // The call number is checked first, so two empty fields show only the missing-username
            // toast.
            private boolean validateLogin() {
                if (((EditText) findViewById(R.id.etxtCallNo)).getText() == null || ((EditText) findViewById(R.id.etxtCallNo)).getText().toString().trim().length() < 1) {
                    Toast.makeText(CMSLoginActivity.this, getString(R.string.UserName_Missing), Toast.LENGTH_SHORT).show();
                    return false;
                }
                if (((EditText) findViewById(R.id.etxtPassword)).getText() == null || ((EditText) findViewById(R.id.etxtPassword)).getText().toString().trim().length() < 1) {
                    Toast.makeText(CMSLoginActivity.this, getString(R.string.Password_Missing), Toast.LENGTH_SHORT).show();
                    return false;
                }

                return true;
            }
        });

        // A non-empty saved call number exists only in auto-login mode. The fields are then filled
        // and performClick runs the same validation and login thread as a real tap; otherwise the
        // keyboard is kept visible.
        if (!callNo.equals("")) {
            ((EditText) findViewById(R.id.etxtCallNo)).setText(callNo);
            ((EditText) findViewById(R.id.etxtPassword)).setText(pasword);
            btn.performClick();
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    // Returns "" when auto-login mode is off or nothing is saved, which the caller treats as no
    // auto-login.
    @SuppressWarnings("TrivialIf")
    private String getCallNo() {
        String callNo = "";
        if (CMSPreferencesUtil.getInstance(CMSLoginActivity.this).getAutoLoginMode())
            callNo = getSharedPreferences("Credentials", Context.MODE_PRIVATE).getString("callNo", "");
        return callNo;
    }

    @SuppressWarnings("TrivialIf")
    private String getPasword() {
        String password = "";
        if (CMSPreferencesUtil.getInstance(CMSLoginActivity.this).getAutoLoginMode())
            password = getSharedPreferences("Credentials", Context.MODE_PRIVATE).getString("password", "");
        return password;
    }

    // Writes to the private "Credentials" preferences only when auto-login mode is on. An empty
    // mask number removes the key instead of storing "", and apply() writes in the background.
    private void setLogin(String callNo, String password, String maskNumber) {
        if (CMSPreferencesUtil.getInstance(CMSLoginActivity.this).getAutoLoginMode()) {
            SharedPreferences.Editor editor = getSharedPreferences("Credentials", Context.MODE_PRIVATE).edit();
            editor.putString("callNo", callNo);
            editor.putString("password", password);
            if (maskNumber.isEmpty())
                editor.remove("maskNumber");
            else
                editor.putString("maskNumber", maskNumber);
            editor.apply();
            co.velrezo.cms_common.logcat.Log.d(TAG, "Login Save.");
        } else {
            co.velrezo.cms_common.logcat.Log.d(TAG, "Auto Login Mode disable.");
        }
    }

    // Runs on the worker thread. It returns false without calling the service when
    // CMSUpdaterHelper reports the version as incompatible. Otherwise it sends the field texts
    // plus device id, app version, "BRAND DEVICE" and "ANDROID " followed by the release string.
    private boolean Login() throws NetworkErrorException {
        if (!CMSUpdaterHelper.isNewVersionCompatible(this, false)) {
            return false;
        }
        String callNo = ((EditText) findViewById(R.id.etxtCallNo)).getText().toString();
        String password = ((EditText) findViewById(R.id.etxtPassword)).getText().toString();
        CMSDeviceInfo deviceInfo = CMSDeviceInfo.getInstance(this);
        return (state.getServiceBinder().Login(callNo, password,
                deviceInfo.DEVICE_ID,
                deviceInfo.CMS_APPLICATION_VERSION,
                deviceInfo.BRAND + " " + deviceInfo.DEVICE,
                "ANDROID " + deviceInfo.VERSION_RELEASE));
    }

    // Can be called from any thread. The id is stored before the show is posted to the UI thread,
    // and the timeout is posted on the UI-thread handler.
    private void showProgress(int timeout, int dialogid) {
        Log.d(TAG, "showProgress");
        this.progressDialogId = dialogid;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialog(progressDialogId);
            }
        });
        handlerTimeout.postDelayed(timeoutRunnable, timeout);
    }

    // Removes any pending timeout first, so it cannot fire later against a newer dialog.
    // dismissDialog throws IllegalArgumentException for an id that was never shown, as when
    // isLogin was already true and showProgress was skipped, so that exception is ignored.
    private void dismissProgress() {
        Log.d(TAG, "dismissProgress");
        handlerTimeout.removeCallbacks(timeoutRunnable);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    dismissDialog(progressDialogId);
                } catch (IllegalArgumentException e) {
                }
            }
        });
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    public void LoginCallback(final SocketOperationMessage socketMessage) {
        try {
            co.velrezo.cms_common.logcat.Log.d(TAG, getString(R.string.Login_Successfully));
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CMSLoginActivity.this.dismissProgress();
                    // A null error means the server accepted the login; any error goes to the else
                    // branch below.
                    if (socketMessage.getError() == null) {
                        String callNo = ((EditText) findViewById(R.id.etxtCallNo)).getText().toString();
                        String password = ((EditText) findViewById(R.id.etxtPassword)).getText().toString();
                        try {
                            // The JSON reply goes to the service first, so PDASettings holds the
                            // new balance and notification message when they are read below.
                            state.getServiceBinder().LoginCallback(socketMessage.getJsonObject());

                            // A non-empty client key and service type store both. A client key
                            // with an empty or missing service type stores nothing. No client key
                            // but a non-empty service type stores "" as the key with that type.
                            if ((socketMessage.getJsonObject().has("CardPaymentClientKey") && !socketMessage.getJsonObject().getString("CardPaymentClientKey").isEmpty())) {
                                if (socketMessage.getJsonObject().has("CardPaymentServiceType") && !socketMessage.getJsonObject().getString("CardPaymentServiceType").isEmpty())
                                    CMSPreferencesUtil.getInstance(CMSLoginActivity.this).setPaymentDetails(socketMessage.getJsonObject().getString("CardPaymentClientKey"), socketMessage.getJsonObject().getString("CardPaymentServiceType"));
                            } else if (socketMessage.getJsonObject().has("CardPaymentServiceType") && !socketMessage.getJsonObject().getString("CardPaymentServiceType").isEmpty())
                                CMSPreferencesUtil.getInstance(CMSLoginActivity.this).setPaymentDetails("", socketMessage.getJsonObject().getString("CardPaymentServiceType"));

                            // The mask number is saved next to the credentials when it is present;
                            // otherwise "" is passed, which makes setLogin remove the stored key.
                            if (socketMessage.getJsonObject().has("CompanyVoipCallMaskingNumber"))
                                setLogin(callNo, password, socketMessage.getJsonObject().getString("CompanyVoipCallMaskingNumber"));
                            else
                                setLogin(callNo, password, "");
                            co.velrezo.cms_common.logcat.Log.d(TAG, "Starting Main Activity");
                            Intent intent = new Intent(CMSLoginActivity.this, CMSMainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);

                            // A positive outstanding balance opens a message box that times out
                            // after 60000 ms and has the balance formatted into its text, on top
                            // of the main screen.
                            double balance = PDASettings.get_dBalance();
                            if (balance > 0) {
                                MessageBoxParameters parameters = new MessageBoxParameters();
                                parameters.setMessageId(1);
                                parameters.setTitle(getString(R.string.outstanding_balance_title));
                                parameters.setTimeout(60000);
                                parameters.setMessage(String.format(getString(R.string.outstanding_balance_message), balance));
                                intent = new Intent(CMSLoginActivity.this, MessageBoxActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                intent.putExtras(parameters.getBundle());
                                startActivity(intent);
                            }
                            // A non-empty notification message opens a second warning box with the
                            // same id and timeout.
                            String message = PDASettings.getNotificationMessage();
                            if (!TextUtils.isEmpty(message)) {
                                MessageBoxParameters parameters = new MessageBoxParameters();
                                parameters.setMessageId(1);
                                parameters.setTitle(getString(R.string.warning));
                                parameters.setTimeout(60000);
                                parameters.setMessage(message);
                                intent = new Intent(CMSLoginActivity.this, MessageBoxActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                intent.putExtras(parameters.getBundle());
                                startActivity(intent);
                            }
                            // The login screen closes once the main screen and any message boxes
                            // have been started.
                            finish();
                        } catch (JSONException e) {
                            co.velrezo.cms_common.logcat.Log.e(TAG, e.getMessage());
                            state.getServiceBinder().LogoutCallback();
                            Toast.makeText(CMSLoginActivity.this, "Login failed : " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Reset so the next click shows the progress dialog again.
                        isLogin = false;
                        state.getServiceBinder().LogoutCallback();
                        // LogoutCallback drops every screen's callback; this screen stays for the retry.
                        state.getServiceBinder().registerCallback(state);
                        // Kept in a field so onDestroy can close the dialog helper.
                        helper = new UIHelper(CMSLoginActivity.this);
                        helper.showErrorDialog("Login failed : " + socketMessage.getError().Message);
                    }
                }
            });
        } catch (Exception ee) {
            // Only failures while posting to the UI thread end up here, and they are only logged.
            co.velrezo.cms_common.logcat.Log.e(TAG, ee.getMessage());
        }
    }

    // Static nested class that holds the activity in a field. It is the ServiceConnection used for
    // bind/unbind and receives socket results for AuthenticateUser.
    static class State extends AbstractSocketCallback {
        CMSLoginActivity activity = null;

        public State(SocketOperations operationCode, CMSLoginActivity activity) {
            super(operationCode, activity, false);
            this.activity = activity;
        }

        void attach(CMSLoginActivity activity) {
            this.activity = activity;
        }

        /**
         * The base class handles the connection before the button is wired, so even an automatic
         * click runs with a connected service.
         */
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder boundService) {
            super.onServiceConnected(className, boundService);
            activity.registeredUIEventHandlers();
        }

        /**
         * Only AuthenticateUser results are passed on to LoginCallback; any other operation is
         * just logged.
         */
        @Override
        public void Callback(SocketOperationMessage socketMessage, SocketOperations socketOperation) {
            switch (socketOperation) {
                case AuthenticateUser:
                    activity.LoginCallback(socketMessage);
                    break;
                default:
                    Log.d(TAG, "Not implemented Socket Operation : " + socketOperation);
            }
        }
    }
}
