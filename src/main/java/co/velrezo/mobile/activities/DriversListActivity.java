/*
 * Shows the drivers in the current zone, fetched through the bound NetworkService and refreshed
 * every 30 seconds or from the menu. onStart binds with DriversState as the ServiceConnection.
 * Once connected, registeredUIEventHandlers sends the first request and schedules the next one.
 * The reply reaches DriversState.Callback, which on the UI thread clears the static driversList,
 * parses the message through loadDrivers and addDrivers, then calls driversUpdate to dismiss the
 * progress dialog and refresh DriversAdapter. onStop unbinds, while onPause and onDestroy cancel
 * the pending refresh.
 */
package co.velrezo.mobile.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import co.velrezo.cms_common.logcat.Log;
import co.velrezo.mobile.AbstractSocketCallback;
import co.velrezo.mobile.CMSApplication;
import co.velrezo.mobile.R;
import co.velrezo.mobile.SocketOperationMessage;
import co.velrezo.mobile.SocketOperations;
import co.velrezo.mobile.data.ClientData;
import co.velrezo.mobile.data.Drivers;
import co.velrezo.mobile.services.NetworkService;
import co.velrezo.mobile.util.XML;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DriversListActivity extends AppCompatActivity {

    private static final String TAG = "DriversListActivity";
    /**
     * Set to the list size after each adapter refresh.
     */
    int numberOfJobs = 0;
    int jobId = 0;
    /**
     * Static, so it outlives this activity instance; it is the same list object the adapter holds,
     * so it is cleared and refilled in place rather than replaced.
     */
    private static ArrayList<Drivers> driversList = new ArrayList<>();
    private ListView listView;
    private DriversAdapter m_adapter;
    /**
     * True only after bindService succeeded; doUnbind checks it so unbindService is never called
     * without a successful bind.
     */
    private boolean isBinded;
    /**
     * Acts as both the ServiceConnection passed to bindService and the socket callback for
     * GetCurrentZoneDrivers replies; set to null in onDestroy.
     */
    private DriversState driversState;
    private Handler handler;

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.drivers_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_gradent_actionbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.ic_logo));
        setSupportProgressBarIndeterminateVisibility(Boolean.FALSE);
        handler = new Handler();
        // Created here because onStart binds with it and the request thread reads its service
        // binder.
        this.driversState = new DriversState(SocketOperations.GetCurrentZoneDrivers, this);
        listView = findViewById(R.id.list);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    void doBind(final ServiceConnection connection) {
        // bindService returns whether the binding was made; BIND_AUTO_CREATE starts the service if
        // it is not running.
        this.isBinded = this.bindService(new Intent(getApplicationContext(), NetworkService.class), connection, BIND_AUTO_CREATE);
        Log.v(TAG, "Service bind result = " + this.isBinded);
    }

    void doUnbind(final ServiceConnection connection) {
        if (this.isBinded) {
            this.driversState.unregisterCallback();
            unbindService(connection);
            this.isBinded = false;
            Log.v(TAG, "Service unbind result = " + this.isBinded);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.v(TAG, "onStart");
        // The first request waits for DriversState.onServiceConnected, because the binder used by
        // getCurrentZoneDrivers exists only after connection.
        doBind(this.driversState);
    }

    @Override
    protected void onPause() {
        CMSApplication.setCurrentAcitvityName(getClass().getName());
        // removeCallbacks drops every pending post of the runnable, so no timed refresh fires
        // while the activity is paused.
        if (this.handler != null)
            this.handler.removeCallbacks(onDriverListRefreshTimeout);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.v(TAG, "onStop()");
        doUnbind(this.driversState);
    }

    @Override
    protected void onDestroy() {
        // close and null happen before the handler is cleared; the handler null checks keep later
        // cleanup calls harmless.
        this.driversState.close();
        this.driversState = null;
        if (this.handler != null) {
            this.handler.removeCallbacks(onDriverListRefreshTimeout);
            this.handler = null;
        }
        CMSApplication.removeCurrentAcitvityName(getClass().getName());
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.refresh_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // A manual refresh sends a request at once, independent of the 30 second timer.
        if (id == R.id.itemRefresh) {
            getCurrentZoneDrivers();
        }
        return true;
    }

    private void getCurrentZoneDrivers() {
        // Id 0 selects the "Loading Current Drivers" dialog from onCreateDialog; it is dismissed
        // when the reply arrives in driversUpdate or when the request could not be sent.
        showDialog(0);
        // The binder call runs on a worker thread; it only reports whether the request went out,
        // and the drivers arrive later through DriversState.Callback.
        new Thread(new Runnable() {
            public void run() {
                try {
                    final boolean isRequested = DriversListActivity.this.driversState.getServiceBinder().GetCurrentZoneDrivers();
                    if (!isRequested)
                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    // dismissDialog throws IllegalArgumentException when no dialog
                                    // with this id was shown, so that case is ignored.
                                    dismissDialog(0);
                                } catch (IllegalArgumentException e) {
                                }
                                Toast.makeText(getApplicationContext(), getText(R.string.Unable_to_connect_server), Toast.LENGTH_LONG).show();
                            }
                        });
                    return;
                } catch (final Exception ex) {
                    Log.e(TAG, ex.getMessage());
                }
            }
        }, "getCurrentZoneDrivers").start();
    }

    @Override
    protected void onResume() {
        // Starts the refresh cycle: the runnable calls registeredUIEventHandlers, which posts the
        // runnable again, repeating every 30 seconds until onPause or onDestroy removes it.
        this.handler.postDelayed(onDriverListRefreshTimeout, 30 * 1000);//30sec
        super.onResume();
    }

    protected Dialog onCreateDialog(int id) {
        //create progress box.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        switch (id) {
            // Only id 0 gets a message; execution then falls into the empty default, and any other
            // id yields a message-less dialog.
            case 0: // we set this to 0
                progressDialog.setMessage("Loading Current Drivers...");
            default:
        }
        progressDialog.setIndeterminate(true);
        // Cancelable, so the user can close the spinner if no reply comes.
        progressDialog.setCancelable(true);
        return progressDialog;
    }

    /**
     * Called from the reply handler; on success it refreshes the list, otherwise it shows a toast
     * and leaves the shown rows as they are.
     */
    public void driversUpdate(final boolean success) {
        try {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        dismissDialog(0);
                    } catch (IllegalArgumentException e) {
                    }
                    if (success)
                        updateJobsAndDriversAdapter();
                    else
                        Toast.makeText(getApplicationContext(), getText(R.string.Bidding_Job_Not_Available), Toast.LENGTH_LONG).show();
                }
            });
        } catch (final Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    private void updateJobsAndDriversAdapter() {
        // The adapter is created on the first successful reply and bound to the static list; later
        // replies only notify it, since it already holds the same list object.
        if (this.m_adapter == null) {
            this.m_adapter = new DriversAdapter(this, R.layout.drivers_list_row, driversList);
            listView.setAdapter(this.m_adapter);
        } else {
            this.m_adapter.notifyDataSetChanged();
        }
        numberOfJobs = driversList.size();
    }

    private void loadDrivers(final String rsDataSetXml)
            throws NullPointerException {
        // A null message throws here; Callback catches the NullPointerException and logs it.
        if (rsDataSetXml == null)
            throw new NullPointerException("rsDataSetXml String cannot be null.");
        // A bare closing tag or an empty string means no drivers, so the list stays as cleared by
        // the caller.
        if ((rsDataSetXml.compareTo("</DocumentElement>") == 0) || rsDataSetXml.equals(""))
            return;
        org.json.JSONObject rsDataSetObj;
        try {
            // The message becomes JSON; its "CZD" value is an XML string in which each "ZD"
            // element describes one driver.
            rsDataSetObj = ClientData.createJSONObject(rsDataSetXml);
            final String allJobsDetails = rsDataSetObj.getString("CZD");
            Document document = null;
            NodeList nodeList = null;
            final DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            final InputSource rsDataSet_inSrc = new InputSource();
            rsDataSet_inSrc.setCharacterStream(new StringReader(allJobsDetails));
            document = builder.parse(rsDataSet_inSrc);
            nodeList = document.getElementsByTagName("ZD");
            for (int i = 0; i < nodeList.getLength(); i++) {
                final StringWriter strWrt = new StringWriter();
                // Each "ZD" element is serialized back to text and converted to JSON, and its "ZD"
                // value is handed to addDrivers as one driver record.
                TransformerFactory.newInstance().newTransformer().transform(new DOMSource(nodeList.item(i)), new StreamResult(strWrt));
                final String driverXmlString = strWrt.toString();
                final JSONObject driverObject = XML.toJSONObject(driverXmlString);
                final String driverData = driverObject.getString("ZD");
                addDrivers(driverData);
            }
            // Any parse error is logged and stops the loop; drivers added before it stay in the
            // list.
            return;
        } catch (final ParserConfigurationException e) {
            Log.e(TAG, e.getMessage());
        } catch (TransformerException e) {
            Log.e(TAG, e.getMessage());
        } catch (TransformerFactoryConfigurationError e) {
            Log.e(TAG, e.getMessage());
        } catch (DOMException e) {
            Log.e(TAG, e.getMessage());
        } catch (SAXException e) {
            Log.e(TAG, e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private void addDrivers(final String dataObject)
            throws JSONException {
        final Drivers drivers = new Drivers();
        final Object dataObj = new JSONTokener(dataObject).nextValue();
        // A null parse result is rejected with JSONException, which ends the loop in loadDrivers.
        if (dataObj == null)
            throw new JSONException("JSON string is not valid.");
        final JSONObject dataJSONObject = (JSONObject) dataObj;
        // Each field is filled only when its short key is present; a missing key leaves the field
        // null.
        drivers.Zone = (dataJSONObject.has("ZN")) ? dataJSONObject.getString("ZN") : null;
        drivers.CallNo = (dataJSONObject.has("CN")) ? dataJSONObject.getString("CN") : null;
        drivers.PlotDate = (dataJSONObject.has("plotDate")) ? dataJSONObject.getString("plotDate") : null;
        drivers.SNo = (dataJSONObject.has("N")) ? dataJSONObject.getString("N") : null;
        drivers.TimeSince = (dataJSONObject.has("T")) ? dataJSONObject.getString("T") : null;
        driversList.add(drivers);
    }

    /**
     * Sends a request now and schedules the next one in 30 seconds; called once on service
     * connection and then by the timer runnable.
     */
    protected void registeredUIEventHandlers() {
        getCurrentZoneDrivers();
        this.handler.postDelayed(onDriverListRefreshTimeout, 30 * 1000);//30sec
    }

    private Runnable onDriverListRefreshTimeout = new Runnable() {
        public void run() {
            registeredUIEventHandlers();
        }
    };

    /**
     * Static nested class holding an explicit activity reference; attach lets a new activity
     * instance take over the same state.
     */
    static class DriversState extends AbstractSocketCallback {
        DriversListActivity activity = null;

        public DriversState(final SocketOperations socketOperations, final DriversListActivity activity) {
            super(socketOperations, activity, true);
            this.activity = activity;
        }

        void attach(final DriversListActivity driversListActivity) {
            this.activity = driversListActivity;
        }

        public void onServiceConnected(final ComponentName className, final IBinder service) {
            super.onServiceConnected(className, service);
            // Binding is complete at this point, so the first request and the refresh timer can
            // start.
            activity.registeredUIEventHandlers();
        }

        /**
         * Only GetCurrentZoneDrivers replies are handled; other operations are logged and ignored.
         */
        public void Callback(final SocketOperationMessage socketOperationMessage, final SocketOperations socketOp) {
            switch (socketOp) {
                case GetCurrentZoneDrivers:
                    // The list backs the shown adapter, so it is changed on the UI thread only.
                    final DriversListActivity activity = this.activity;
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                // The reply JSON must carry a boolean "success"; a missing key
                                // throws JSONException, which is logged and leaves the list and
                                // dialog untouched.
                                final boolean status = socketOperationMessage.getJsonObject().getBoolean("success");
                                if (status) {
                                    // Cleared before loading so each reply replaces the list
                                    // instead of appending to it.
                                    driversList.clear();
                                    activity.loadDrivers(socketOperationMessage.getSocketMessage());
                                    activity.driversUpdate(true);
                                } else {
                                    activity.driversUpdate(false);
                                }
                            } catch (NullPointerException e) {
                                Log.e(TAG, e.toString());
                            } catch (JSONException e1) {
                                Log.e(TAG, e1.toString());
                            }
                        }
                    });
                    break;
                default:
                    Log.d(TAG, "Not implemented Socket Operation : " + socketOp);
                    break;
            }
        }
    }

    /**
     * Binds each Drivers entry of the shared list to a drivers_list_row view, reusing convertView
     * when one is given.
     */
    private class DriversAdapter extends ArrayAdapter<Drivers> {

        private ArrayList<Drivers> items;

        public DriversAdapter(final Context context, final int textViewResourceId, final ArrayList<Drivers> itemsList) {
            super(context, textViewResourceId, itemsList);
            this.items = itemsList;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View statsView = convertView;
            if (statsView == null) {
                final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                statsView = inflater.inflate(R.layout.drivers_list_row, null);
            }
            Drivers o = null;
            try {
                // A position past the list end is logged and yields the row unchanged, without
                // filling its text views.
                o = items.get(position);
            } catch (final IndexOutOfBoundsException e1) {
                Log.e(TAG, "IndexOutOfBoundsException at getView() ");
            }
            if (o != null) {
                final TextView tvSNo = (TextView) statsView.findViewById(R.id.tvSNoDriversList);
                final TextView tvCallNo = (TextView) statsView.findViewById(R.id.tvCallNoDriversList);
                final TextView tvSince = (TextView) statsView.findViewById(R.id.tvSinceDriversList);
                final TextView tvZone = (TextView) statsView.findViewById(R.id.tvZoneDriversList);
                if (tvSNo != null)
                    tvSNo.setText(o.SNo + ".");
                if (tvCallNo != null)
                    tvCallNo.setText(o.CallNo);
                if (tvSince != null && o.TimeSince != null)
                    tvSince.setText(o.TimeSince.substring(o.TimeSince.lastIndexOf('.') + 1));
                if (tvZone != null)
                    tvZone.setText(o.Zone);
            }
            return statsView;
        }
    }
}
