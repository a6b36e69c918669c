/*
 * Binds to NetworkService in onStart and unbinds in onStop, using one State callback registered
 * for the list, assign and verify operations. When State reports the connection,
 * registeredUIEventHandlers enables the button and, in selection mode, asks for the list. Requests
 * leave on a worker thread through sendRequest. Replies come back through State.Callback to
 * onVehicleListReceived or onVehicleAssignmentReceived, which post their screen changes with
 * runOnUiThread. vehicleIds must stay in step with the adapter's rows so that a checked position
 * maps to an id.
 */
package co.velrezo.mobile.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import co.velrezo.cms_common.logcat.Log;
import co.velrezo.mobile.AbstractSocketCallback;
import co.velrezo.mobile.CMSApplication;
import co.velrezo.mobile.R;
import co.velrezo.mobile.SocketOperationError;
import co.velrezo.mobile.SocketOperationMessage;
import co.velrezo.mobile.SocketOperations;
import co.velrezo.mobile.data.ClientData;
import co.velrezo.mobile.data.PDASettings;
import co.velrezo.mobile.services.NetworkService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shown by the dashboard while no vehicle is assigned to the driver. When the server lets the
 * driver choose (VSOPA), it lists the vehicles (54) and assigns the chosen one (55); otherwise it
 * verifies the vehicle the office assigned (56). On success the assignment is stored and the
 * dashboard takes over again.
 *
 * The vehicle list reply carries "vehicles": an array of objects with "Id" (int) and "Name".
 */
public class VehicleActivity extends AppCompatActivity {

    private static final String TAG = "VehicleActivity";

    /**
     * Created in onCreate and set to null in onDestroy; the worker thread in sendRequest checks it
     * for null before use.
     */
    private State state;
    /**
     * Records what bindService returned, so doUnbind only unbinds a connection that was actually
     * made; unbindService on an unbound connection throws IllegalArgumentException.
     */
    private boolean isBinded = false;
    /**
     * Read once in onCreate. It decides whether the list shows, the button's text, and whether the
     * button assigns or verifies.
     */
    private boolean isSelectionAllowed;

    private ListView lvVehicles;
    private Button btnVehicle;
    private TextView tvVehicleMessage;
    private ArrayAdapter<String> vehicleAdapter;
    /**
     * Vehicle ids in the order of the list rows.
     */
    private final ArrayList<Integer> vehicleIds = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vehicle_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.vehicle_title);

        lvVehicles = (ListView) findViewById(R.id.lvVehicles);
        btnVehicle = (Button) findViewById(R.id.btnVehicle);
        tvVehicleMessage = (TextView) findViewById(R.id.tvVehicleMessage);

        // Starts with no rows; the rows arrive with the list reply.
        vehicleAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, new ArrayList<String>());
        lvVehicles.setAdapter(vehicleAdapter);
        // Single choice makes getCheckedItemPosition return the one row the driver ticked.
        lvVehicles.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        isSelectionAllowed = PDASettings.is_VehicleSelectiononPDAAllowed();
        lvVehicles.setVisibility(isSelectionAllowed ? View.VISIBLE : View.GONE);
        btnVehicle.setText(isSelectionAllowed ? R.string.vehicle_assign : R.string.vehicle_verify);
        // Nothing can be sent before the service is bound.
        btnVehicle.setEnabled(false);

        // One callback object serves all three operations; the first comes through the constructor
        // and the other two are added.
        state = new State(SocketOperations.GetAllVehicles, this);
        state.addSocketOperation(SocketOperations.AssignVehicle);
        state.addSocketOperation(SocketOperations.VerifyAssignedVehicle);
    }

    void doBind(ServiceConnection state) {
        isBinded = bindService(new Intent(TAG, Uri.EMPTY, this, NetworkService.class), state, Context.BIND_AUTO_CREATE);
        Log.v(TAG, "Service bind result = " + isBinded);
    }

    void doUnbind(ServiceConnection state) {
        if (isBinded) {
            // The callback is unregistered while the service is still bound, before the connection
            // is released.
            this.state.unregisterCallback();
            unbindService(state);
            isBinded = false;
            Log.v(TAG, "Service unbind result = " + isBinded);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.v(TAG, "onStart");
        // Each start binds again, so after onStop and onStart the button is enabled anew through
        // onServiceConnected.
        doBind(state);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.v(TAG, "onStop");
        doUnbind(state);
    }

    @Override
    protected void onPause() {
        // Records this activity's name on every pause; onDestroy removes it.
        CMSApplication.setCurrentAcitvityName(getClass().getName());
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.v(TAG, "onDestroy");
        // After this, state is null, and any worker thread still running sees that and reports the
        // request as not sent.
        state.close();
        state = null;
        CMSApplication.removeCurrentAcitvityName(getClass().getName());
        super.onDestroy();
    }

    /**
     * Static, so it holds the activity only through the explicit field set in the constructor.
     */
    static class State extends AbstractSocketCallback {

        VehicleActivity activity = null;

        public State(SocketOperations operation, VehicleActivity vehicleActivity) {
            super(operation, vehicleActivity, true);
            activity = vehicleActivity;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            super.onServiceConnected(className, service);
            // The button is wired and enabled only once the service connection has been handled.
            activity.registeredUIEventHandlers();
        }

        @Override
        public void Callback(SocketOperationMessage message, SocketOperations operation) {
            // Both handlers post their screen work with runOnUiThread, so this method may be
            // reached on any thread.
            switch (operation) {
                case GetAllVehicles:
                    activity.onVehicleListReceived(message);
                    break;
                case AssignVehicle:
                // Assign and verify share one handler because both end the same way: the vehicle
                // is assigned, or an error is shown.
                case VerifyAssignedVehicle:
                    activity.onVehicleAssignmentReceived(message);
                    break;
                default:
                    Log.d(TAG, "Not implemented Socket Operation : " + operation);
                    break;
            }
        }
    }

    /**
     * Runs once the service is bound. In selection mode the list is asked for at once.
     */
    protected void registeredUIEventHandlers() {
        // The button has been disabled since onCreate; a live connection is what makes it usable.
        btnVehicle.setEnabled(true);
        btnVehicle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSelectionAllowed) {
                    int position = lvVehicles.getCheckedItemPosition();
                    // No ticked row gives INVALID_POSITION (-1). The size check refuses a ticked
                    // row with no matching id.
                    if (position == ListView.INVALID_POSITION || position >= vehicleIds.size()) {
                        showMessage(getString(R.string.vehicle_select_one));
                        return;
                    }
                    // The id is read on the UI thread and captured as final, so the worker thread
                    // only sees this fixed value.
                    final int vehicleId = vehicleIds.get(position);
                    sendRequest(new Request() {
                        public boolean send() {
                            return state.getServiceBinder().AssignVehicle(vehicleId);
                        }
                    });
                } else {
                    sendRequest(new Request() {
                        public boolean send() {
                            return state.getServiceBinder().VerifyAssignedVehicle();
                        }
                    });
                }
            }
        });

        // The list is only fetched while vehicleIds is empty. A rebind after stop and start keeps
        // a list already received instead of asking again.
        if (isSelectionAllowed && vehicleIds.isEmpty()) {
            sendRequest(new Request() {
                public boolean send() {
                    return state.getServiceBinder().GetAllVehicles();
                }
            });
        }
    }

    /**
     * Lets sendRequest run any one of the binder calls on its worker thread with the same waiting
     * and failure handling.
     */
    private interface Request {
        boolean send();
    }

    /**
     * Sends off the UI thread; the reply comes through State.Callback.
     */
    private void sendRequest(final Request request) {
        // The button stays disabled until the send returns, which blocks a second tap while a
        // request is going out.
        showMessage(getString(R.string.vehicle_waiting_reply));
        btnVehicle.setEnabled(false);
        new Thread(new Runnable() {
            public void run() {
                boolean sent = false;
                try {
                    // A null state (after onDestroy) or a null binder (not connected) counts as
                    // not sent, and so does any exception from the call.
                    sent = (state != null && state.getServiceBinder() != null) && request.send();
                } catch (Exception e) {
                    Log.e(TAG, "sendRequest >> " + e);
                }
                final boolean result = sent;
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Re-enabled once the request has been sent, not when the reply arrives,
                        // so the waiting text stays until a reply replaces it.
                        btnVehicle.setEnabled(true);
                        if (!result) {
                            showMessage(getString(R.string.vehicle_request_failed));
                        }
                    }
                });
            }
        }, "VehicleRequest").start();
    }

    private void onVehicleListReceived(SocketOperationMessage message) {
        final ArrayList<Integer> ids = new ArrayList<Integer>();
        final ArrayList<String> names = new ArrayList<String>();
        String error = null;
        try {
            JSONObject json = message.getJsonObject();
            // Only an explicit "success": false is an error. A reply with no "success" key is read
            // as a list, so {"vehicles":[]} ends in the empty-list message.
            if (json.has("success") && !json.getBoolean("success")) {
                error = json.has("message") ? json.getString("message") : getString(R.string.vehicle_list_empty);
            } else {
                JSONArray vehicles = json.has("vehicles") ? json.getJSONArray("vehicles") : new JSONArray();
                for (int i = 0; i < vehicles.length(); i++) {
                    JSONObject vehicle = vehicles.getJSONObject(i);
                    // A row without "Id" throws and turns the reply into the list error. Rows read
                    // before it are still shown alongside that error. A missing "Name" falls back
                    // to the id as text, e.g. "12".
                    int id = vehicle.getInt("Id");
                    ids.add(id);
                    names.add(vehicle.has("Name") ? vehicle.getString("Name") : String.valueOf(id));
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "onVehicleListReceived >> " + e.getMessage());
            error = getString(R.string.vehicle_list_empty);
        }

        final String errorText = error;
        runOnUiThread(new Runnable() {
            public void run() {
                // Ids and names are swapped together on the UI thread, and old choices are
                // cleared, so a row position always maps to the current id.
                vehicleIds.clear();
                vehicleIds.addAll(ids);
                vehicleAdapter.clear();
                vehicleAdapter.addAll(names);
                lvVehicles.clearChoices();
                if (errorText != null) {
                    showMessage(errorText);
                } else if (ids.isEmpty()) {
                    showMessage(getString(R.string.vehicle_list_empty));
                } else {
                    // An empty text clears the waiting message once a non-empty list has arrived.
                    showMessage("");
                }
            }
        });
    }

    /**
     * The shared vehicle-assignment check has already attached any error (expired documents or a
     * refusal).
     */
    private void onVehicleAssignmentReceived(SocketOperationMessage message) {
        // An error is shown as "Title: Message" and the screen stays open; the button was already
        // re-enabled after the send.
        final SocketOperationError error = message.getError();
        if (error != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    showMessage(error.Title + ": " + error.Message);
                }
            });
            return;
        }

        // commit writes synchronously on the thread delivering the reply. The flag is stored both
        // in the "Vehicle" preferences and in ClientData.
        SharedPreferences.Editor editor = getSharedPreferences("Vehicle", Context.MODE_PRIVATE).edit();
        editor.putBoolean("assign", true);
        editor.commit();
        ClientData.setVehicleAssigned(true);
        Log.i(TAG, "Vehicle assigned");

        runOnUiThread(new Runnable() {
            public void run() {
                Intent intent = new Intent(VehicleActivity.this, CMSMainActivity.class);
                // CLEAR_TOP with SINGLE_TOP brings back a dashboard already in the task instead of
                // starting a second one, and closes whatever sits above it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Every caller reaches this on the UI thread, either directly or through runOnUiThread.
     */
    private void showMessage(String text) {
        tvVehicleMessage.setText(text);
    }
}
