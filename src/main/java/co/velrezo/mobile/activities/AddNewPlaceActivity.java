/*
 * Sends a named place and the device's GPS position to NetworkService. onStart binds the service
 * with AddNewPlaceState as the connection, and onServiceConnected calls registeredUIEventHandlers.
 * That method either uses a fix from ClientData that is under 30 seconds old or shows a search
 * dialog and subscribes to the location provider. Each fix reaches setLocation on the UI thread,
 * which fills the fields, stops the search and enables the button. A valid click sends the place
 * on a background thread, sets the next allowed add time and closes the screen. onStop stops the
 * search and unbinds.
 */
package co.velrezo.mobile.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import co.velrezo.cms_common.logcat.Log;
import co.velrezo.cms_common.util.DateUtil;
import co.velrezo.cms_common.util.UIHelper;
import co.velrezo.mobile.AbstractSocketCallback;
import co.velrezo.mobile.CMSApplication;
import co.velrezo.mobile.R;
import co.velrezo.mobile.SocketOperationMessage;
import co.velrezo.mobile.SocketOperations;
import co.velrezo.mobile.data.ClientData;
import co.velrezo.mobile.locationpoller.ICmsLocationProvider;
import co.velrezo.mobile.locationpoller.LocationPollerHelper;
import co.velrezo.mobile.locationpoller.LocationPollerResult;
import co.velrezo.mobile.locationpoller.OnLocationChangeListener;
import co.velrezo.mobile.services.NetworkService;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AddNewPlaceActivity extends AppCompatActivity
{
    private static final String TAG = "AddNewPlaceActivity";
    /**
     * Offset in minutes from the preference, added to the current time after a send; parsed with
     * Integer.parseInt, so a value that is not a number makes onCreate throw.
     */
    private int minutes = 0;
    private EditText txtLatitude;
    private EditText txtLongitude;
    private EditText txtPlace;
    private Button btnAddPlace;
    /**
     * Shared by the location listener, registeredUIEventHandlers and the click handler; the
     * coordinates sent are read from it, not from the text fields.
     */
    private Location location;
    private ICmsLocationProvider objCmsLocationProvider;
    private AddNewPlaceState addNewPlaceState;

    /**
     * Reverse-geocodes one address and joins its lines, each followed by a newline. Any exception
     * is logged and an empty string is returned.
     */
    private String getCompleteAddressString(double LATITUDE, double LONGITUDE)
    {
        String strAdd = "";
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        try
        {
            List<Address> addresses = geocoder.getFromLocation(LATITUDE, LONGITUDE, 1);
            if (addresses != null)
            {
                Address returnedAddress = addresses.get(0);
                StringBuilder strReturnedAddress = new StringBuilder("");

                for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++)
                {
                    strReturnedAddress.append(returnedAddress.getAddressLine(i)).append("\n");
                }
                strAdd = strReturnedAddress.toString();
                Log.w("My Current loction address", "" + strReturnedAddress.toString());
            } else
            {
                Log.w("My Current loction address", "No Address returned!");
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            Log.w("My Current loction address", "Canont get Address!");
        }
        return strAdd;
    }

    private void setLocation(Location location)
    {
        // A fix with a latitude or longitude of exactly 0 is treated as no fix and leaves the
        // button disabled.
        if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0)
        {
            if (objCmsLocationProvider != null)
            {
                // Once a usable fix arrives the provider is returned to its default settings and
                // this screen stops listening, ending the 5 second polling begun in
                // registeredUIEventHandlers.
                objCmsLocationProvider.setDefault();
                objCmsLocationProvider.removeListener(this);
            }

            txtLatitude.setText(String.valueOf(location.getLatitude()));
            txtLongitude.setText(String.valueOf(location.getLongitude()));
            btnAddPlace.setEnabled(true);

            // The place field is filled from ClientData's address details, not from
            // getCompleteAddressString.
            txtPlace.setText(ClientData.getAddressDetails(this));
            try
            {
                // dismissDialog throws IllegalArgumentException when dialog 0 was never shown,
                // which happens when a recent cached fix skipped the search; that case is ignored.
                dismissDialog(0);
            } catch (IllegalArgumentException argException)
            {

            }
        } else
        {
            btnAddPlace.setEnabled(false);
        }
    }

    /**
     * The provider may call this off the UI thread, so the fix is stored and then handed to
     * setLocation through runOnUiThread, because setLocation changes views.
     */
    private OnLocationChangeListener objOnLocationChangeListener = new OnLocationChangeListener()
    {
        @Override
        public void LocationChange(LocationPollerResult objLocationPollerResult)
        {
            location = objLocationPollerResult.getLocation();
            AddNewPlaceActivity.this.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    setLocation(location);
                }
            });
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setWindows();
        setContentView(R.layout.add_new_place);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_gradent_actionbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.ic_logo));

        txtLatitude = (EditText) findViewById(R.id.txtLatitude);
        txtLongitude = (EditText) findViewById(R.id.txtLongitude);
        txtPlace = (EditText) findViewById(R.id.txtPlace);
        btnAddPlace = (Button) findViewById(R.id.btnAddPlace);
        // Built before any binding so that onStart can pass it to bindService as the
        // ServiceConnection.
        addNewPlaceState = new AddNewPlaceState(null, this);

        objCmsLocationProvider = LocationPollerHelper.getCmsLocationProvider(this, objOnLocationChangeListener);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        minutes = Integer.parseInt(sharedPreferences.getString(getString(R.string.pref_add_new_place_time_interval_key), getString(R.string.default_add_new_place_time_interval)));

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    private void setWindows()
    {
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    /**
     * Called from onServiceConnected, so it runs again on each new binding, for example after
     * every onStart, and sets the listener on the button again.
     */
    protected void registeredUIEventHandlers()
    {
        location = ClientData.getLocation();
        // A fix from ClientData is reused when DateUtil reports it is less than 30 seconds old;
        // otherwise a new search starts.
        if (location != null && DateUtil.getDifferenceInSecs(new Date(), new Date(location.getTime())) < 30)
        {
            setLocation(location);
        } else
        {
            try
            {
                showDialog(0);
                // Asks for a fix every 5 seconds while searching and restarts the provider's timer
                // so polling begins at once.
                objCmsLocationProvider.setLocationTransmitSecondsInterval(5);
                if (!objCmsLocationProvider.addListener(this, objOnLocationChangeListener))
                {
                    Log.e(TAG, "Unable to add Listener to Location Provider");
                }
                objCmsLocationProvider.resetTimer();
            } catch (Exception ex)
            {
                Log.e(TAG, ex.getMessage());
            }
        }

        btnAddPlace.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                if(validateNewPlace())
                {
                    showDialog(1);
                    //Disable button after one click
                    btnAddPlace.setEnabled(false);
                    // The send runs on a named background thread so the call into the service
                    // binder does not block the UI; its result returns to the UI thread for the
                    // toast and finish().
                    final Thread t = new Thread(new Runnable()
                    {
                        public void run()
                        {
                            try
                            {
                                final boolean isDelivered = addNewPlaceState.getServiceBinder().AddNewPlace(txtPlace.getText().toString(),
                                        location.getLatitude(), location.getLongitude());

                                AddNewPlaceActivity.this.runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {
                                        if (!isDelivered)
                                        {
                                            // A false result from AddNewPlace only shows the
                                            // connectivity toast; the screen still closes
                                            // afterwards.
                                            UIHelper.showToast(AddNewPlaceActivity.this, getString(R.string.connectivity_issue), Toast.LENGTH_LONG);
                                        }
                                        try
                                        {
                                            dismissDialog(1);
                                        } catch (IllegalArgumentException argException)
                                        {

                                        }
                                        finish();
                                    }
                                });
                            } catch (Exception ex)
                            {
                                Log.e(TAG, ex.getMessage());
                            }
                        }
                    }, "AddNewPlaceCall");
                    t.start();

                    // The next allowed add time is set as soon as the thread starts, without
                    // waiting for the result: with minutes set to 15, it is now plus 15 minutes.
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.MINUTE, minutes);
                    ClientData.setAddNewPlaceTime(calendar);
                }
            }
        });
    }

    /**
     * Checks in order a known location, a non-blank place name, then at most 50 characters counted
     * on the untrimmed text; the first failure shows a toast and returns false.
     */
    private boolean validateNewPlace()
    {
        if(location==null)
        {
            Toast.makeText(AddNewPlaceActivity.this, "GPS Location Missing", Toast.LENGTH_SHORT).show();
            return false;
        }

        if ((txtPlace.getText() == null) || (txtPlace.getText().toString().trim().length() < 1))
        {
            Toast.makeText(AddNewPlaceActivity.this, "Place Missing", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (txtPlace.getText().toString().length()>50)
        {
            Toast.makeText(AddNewPlaceActivity.this, "Please limit Place Name to 50 characters!", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Holds the result of bindService so doUnbind unregisters and unbinds only after a bind that
     * succeeded, and only once.
     */
    boolean isBinded = false;

    void doBind(ServiceConnection serviceConnection)
    {
        // The intent names NetworkService as its explicit component, with the action string
        // "AddNewPlaceActivity"; BIND_AUTO_CREATE starts the service if it is not running.
        isBinded = bindService(new Intent("AddNewPlaceActivity", Uri.EMPTY, this, NetworkService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        Log.v(TAG, "Service bind result = " + isBinded);
    }

    void doUnbind(ServiceConnection serviceConnection)
    {
        if (isBinded)
        {
            // If we have received the service, and hence registered with
            // it, then now is the time to unregister.
            addNewPlaceState.unregisterCallback();
            // Detach our existing connection.
            unbindService(serviceConnection);
            isBinded = false;
            Log.v(TAG, "Service unbind result = " + isBinded);
        }
    }

    /**
     * Builds the dialogs shown by id, 0 for the GPS search and 1 for the send; both are
     * indeterminate and can be cancelled with Back.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        ProgressDialog dialog = new ProgressDialog(this);
        if (id == 0)
        {
            dialog.setMessage("Searching GPS Location...");
        }
        if (id == 1)
        {
            dialog.setMessage("Sending Place & Location...");
        }

        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        return dialog;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Log.v(TAG, "onStart");
        doBind(addNewPlaceState);
    }


    @Override
    protected void onPause()
    {

        CMSApplication.setCurrentAcitvityName(getClass().getName());
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Log.v(TAG, "onStop");
        // A search still waiting for a fix stops with the screen; onStart's bind starts it again.
        objCmsLocationProvider.setDefault();
        objCmsLocationProvider.removeListener(this);
        doUnbind(addNewPlaceState);
    }

    @Override
    protected void onDestroy()
    {
        Log.v(TAG, "onDestroy()");
        CMSApplication.removeCurrentAcitvityName(getClass().getName());
        super.onDestroy();
    }

    /**
     * Serves as the ServiceConnection for the binding. Callback ignores socket messages, so the
     * screen depends only on the connect callback, which installs the button handler and starts
     * the location search.
     */
    static class AddNewPlaceState extends AbstractSocketCallback
    {
        AddNewPlaceActivity activity = null;

        public AddNewPlaceState(SocketOperations operation, AddNewPlaceActivity activity)
        {
            super(operation, activity, true);
            this.activity = activity;
        }

        void attach(AddNewPlaceActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public void Callback(SocketOperationMessage socketOperationMessage, SocketOperations operation)
        {
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            super.onServiceDisconnected(className);
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            super.onServiceConnected(className, service);
            activity.registeredUIEventHandlers();
        }
    }
}
