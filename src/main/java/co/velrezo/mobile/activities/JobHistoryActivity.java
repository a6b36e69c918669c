/*
 * Lets the user pick a date range, asks a bound network service for the completed jobs in that
 * range, lists them, and on a long press asks for and shows the details of one job. The screen has
 * three panels (range picker, job list, job detail) that are swapped by visibility, and three
 * boolean flags record which one is showing so that Back and the search menu can move between
 * them. HistoryJobsState is both the service connection and the socket callback: it is bound in
 * onStart and unbound in onStop, and on connect it installs the click handlers. Requests are sent
 * on worker threads behind progress dialog 0, and replies come back through Callback, which routes
 * them by operation to historyJobsUpdate or JobDetailsUpdate; those hop to the UI thread to
 * dismiss the dialog and update the panels.
 */
package co.velrezo.mobile.activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import co.velrezo.cms_common.logcat.Log;
import co.velrezo.cms_common.util.DateUtil;
import co.velrezo.mobile.AbstractSocketCallback;
import co.velrezo.mobile.CMSApplication;
import co.velrezo.mobile.R;
import co.velrezo.mobile.SocketOperationMessage;
import co.velrezo.mobile.SocketOperations;
import co.velrezo.mobile.data.JobHistory;
import co.velrezo.mobile.data.PDASettings;
import co.velrezo.mobile.services.NetworkService;
import co.velrezo.mobile.util.XML;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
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

public class JobHistoryActivity extends AppCompatActivity {
    private final static String TAG = "JobHistoryActivity";
    private Button btnGetHistoryJobs;
    /**
     * The range picker, job list and job detail panels; exactly one is made visible at a time.
     */
    private LinearLayout historyJobsLayout, HistoryJobDetailLayout, jobHistoryRangeLayout;
    private JobHistoryAdapter m_adapter;
    /**
     * Shared between the socket callback, which clears and refills it, and the adapter, which is
     * built over this same list instance.
     */
    private ArrayList<JobHistory> historyJobs = new ArrayList<>();
    private ListView listView;
    private Button btnStartDate, btnEndDate;
    /**
     * startDate is set to time 00:00:00 and endDate to 23:59:59 on their chosen days, so a request
     * covers the whole end day.
     */
    private Date startDate, endDate;
    private TextView tvCustomerNameHistoryJobDetails,
            tvPickupHistoryJobDetails, tvDestinationHistoryJobDetails,
            tvJobStatusHistoryJobDetails, tvFareHistoryJobDetails;

    private HistoryJobsState historyJobsState;
    private boolean isBinded;
    int numberOfJobs = 0;
    /**
     * Set by a row's long press just before GetJobDetailsToShow runs, and read on that method's
     * worker thread.
     */
    int jobId = 0;

    /**
     * Each transition sets all three flags together, so that exactly one is true; onBackPressed
     * relies on this to know which panel is showing.
     */
    private boolean isFirstLayout = true;
    private boolean isSecondLayout = false;
    private boolean isThirdLayout = false;

    /**
     * Months are zero-based, as Calendar and DatePicker report them.
     */
    private int startYear, startMonth, startDay;
    private int endYear, endMonth, endDay;

    /**
     * Progress dialog 0 is the third id used with showDialog and onCreateDialog.
     */
    private final int START_DATE_DIALOG_ID = 1;
    private final int END_DATE_DIALOG_ID = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.job_history);

        Toolbar toolbar;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_gradent_actionbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.ic_logo));
        setSupportProgressBarIndeterminateVisibility(false);

        historyJobsLayout = (LinearLayout) findViewById(R.id.historyJobsLayout);
        HistoryJobDetailLayout = (LinearLayout) findViewById(R.id.HistoryJobDetailLayout);
        jobHistoryRangeLayout = (LinearLayout) findViewById(R.id.jobHistoryRangeLayout);

        tvCustomerNameHistoryJobDetails = (TextView) findViewById(R.id.tvCustomerNameHistoryJobDetails);
        tvPickupHistoryJobDetails = (TextView) findViewById(R.id.tvPickupHistoryJobDetails);
        tvDestinationHistoryJobDetails = (TextView) findViewById(R.id.tvDestinationHistoryJobDetails);
        tvJobStatusHistoryJobDetails = (TextView) findViewById(R.id.tvJobStatusHistoryJobDetails);
        tvFareHistoryJobDetails = (TextView) findViewById(R.id.tvFareHistoryJobDetails);
        btnGetHistoryJobs = (Button) findViewById(R.id.btnGetHistoryJobs);
        btnStartDate = (Button) findViewById(R.id.btnStartDate);
        btnEndDate = (Button) findViewById(R.id.btnEndDate);
        listView = (ListView) findViewById(R.id.list);
        // The callback subscribes to both operations, so Callback receives the list reply and the
        // detail reply.
        historyJobsState = new HistoryJobsState(SocketOperations.GetAllCompletedJobs, this);
        historyJobsState.addSocketOperation(SocketOperations.GetJobDetailsToShow);
    }

    private void getAllCompletedJobs() {
        // Shown on the UI thread before the worker starts; it is dismissed either by
        // historyJobsUpdate when the reply arrives or below if sending fails.
        showDialog(0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                try {
                    // The start date formats with time 00:00:00 and the end date with 23:59:59, as
                    // set in the update*DateDisplay methods.
                    String strStartDate = DateUtil.toStringFormattedDateTime(startDate, "dd/MM/yy HH:mm:ss");
                    String strEndDate = DateUtil.toStringFormattedDateTime(endDate, "dd/MM/yy HH:mm:ss");

                    // True only means the request was sent; the job list itself arrives later
                    // through HistoryJobsState.Callback.
                    success = historyJobsState.getServiceBinder().GetAllCompletedJobs(0, 0, strStartDate, strEndDate);
                } catch (ParseException e) {
                    Log.e(TAG, e.getMessage());
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                } finally {
                    // Any failure to send the request is reported to the user
                    if (!success) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // dismissDialog throws IllegalArgumentException if dialog 0
                                    // was never shown; it is ignored so the rest of the cleanup
                                    // still runs.
                                    dismissDialog(0);
                                } catch (IllegalArgumentException e) {
                                }
                                // Undoes the disable from the click handler, since no reply will
                                // come to do it.
                                btnGetHistoryJobs.setEnabled(true);
                                Toast.makeText(getApplicationContext(), getText(R.string.Unable_to_connect_server), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
        }, "getAllCompletedJobs").start();
    }

    /**
     * Requests details for the job in jobId; the reply is delivered to JobDetailsUpdate through
     * Callback, and only a send failure is handled here.
     */
    private void GetJobDetailsToShow() {
        showDialog(0);
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean success = historyJobsState.getServiceBinder().GetJobDetailsToShow(jobId);
                    if (!success) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    dismissDialog(0);
                                } catch (IllegalArgumentException e) {
                                }
                                Toast.makeText(getApplicationContext(), getText(R.string.Unable_to_connect_server), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }).start();
        } catch (Exception e) {
            // This catch covers only creating and starting the thread, not the code inside run.
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * The Activity calls this once per id and reuses the dialog afterwards, so the date pickers
     * open at the field values current when each was first shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 0:
                ProgressDialog dialog = new ProgressDialog(this);
                if (id == 0)
                    dialog.setMessage("Loading History Jobs...");

                dialog.setIndeterminate(true);
                // Cancelable, so the user can close the progress dialog with Back while a request
                // is still outstanding.
                dialog.setCancelable(true);
                return dialog;

            case START_DATE_DIALOG_ID:
                return new DatePickerDialog(this, startDateSetListener, startYear, startMonth, startDay);

            case END_DATE_DIALOG_ID:
                return new DatePickerDialog(this, endDateSetListener, endYear, endMonth, endDay);
        }
        return null;
    }

    /**
     * Called from onServiceConnected, so the buttons only act once the service binder exists;
     * since binding happens in every onStart, each return to the screen resets both dates to
     * today.
     */
    protected void registeredUIEventHandlers() {

        // initialize date values to current date
        Calendar c = Calendar.getInstance();
        startYear = c.get(Calendar.YEAR);
        endYear = c.get(Calendar.YEAR);
        startMonth = c.get(Calendar.MONTH);
        endMonth = c.get(Calendar.MONTH);
        startDay = c.get(Calendar.DAY_OF_MONTH);
        endDay = c.get(Calendar.DAY_OF_MONTH);

        // Builds startDate and endDate and the button labels from the fields just set, so both
        // Dates exist before any click can read them.
        updateStartDateDisplay();
        updateEndDateDisplay();

        btnGetHistoryJobs.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The span is checked first against the 31-day limit, then for a negative
                // difference, which means the end lies before the start; either case aborts
                // without a request.
                if (DateUtil.getDifferenceInDays(startDate, endDate) > 31) {
                    Toast.makeText(getApplicationContext(), "Date range must be within 31 days.", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    long diff = DateUtil.getDifferenceInDays(startDate, endDate);
                    if (diff < 0) {
                        Toast.makeText(getApplicationContext(), "Invalid date range!", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                // Stays disabled until historyJobsUpdate runs or the request fails to send, which
                // blocks a second request while one is pending.
                btnGetHistoryJobs.setEnabled(false);
                getAllCompletedJobs();

            }
        });

        // The date buttons open the pickers; the chosen value comes back through the listeners
        // below.
        btnStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(START_DATE_DIALOG_ID);
            }
        });

        btnEndDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialog(END_DATE_DIALOG_ID);
            }
        });
    }

    /**
     * Stores the picked date and rebuilds startDate and the button label from it.
     */
    private DatePickerDialog.OnDateSetListener startDateSetListener =
            new DatePickerDialog.OnDateSetListener() {

                public void onDateSet(DatePicker view, int year, int monthOfYear,
                                      int dayOfMonth) {
                    startYear = year;
                    startMonth = monthOfYear;
                    startDay = dayOfMonth;
                    updateStartDateDisplay();
                }
            };

    /**
     * Stores the picked date and rebuilds endDate, with its end-of-day time, and the button label.
     */
    private DatePickerDialog.OnDateSetListener endDateSetListener =
            new DatePickerDialog.OnDateSetListener() {

                public void onDateSet(DatePicker view, int year, int monthOfYear,
                                      int dayOfMonth) {
                    endYear = year;
                    endMonth = monthOfYear;
                    endDay = dayOfMonth;
                    updateEndDateDisplay();
                }
            };

    private void updateStartDateDisplay() {
        // Lower bound of the range, time 00:00:00 on the stored start values.
        startDate = new Date(startYear, startMonth, startDay);
        String smonth, sdate;

        // Pads the month to two digits: month index 2 gives "03", index 10 gives "11". The day is
        // not padded, so day 7 with index 2 shows as "7-03-" followed by the year.
        if ((startMonth + 1) <= 9)
            smonth = "0" + String.valueOf(startMonth + 1);
        else
            smonth = String.valueOf(startMonth + 1);

        sdate = new StringBuilder()
                // Month is 0 based so add 1
                .append(startDay).append("-").append(smonth).append("-")
                .append(startYear).toString();

        btnStartDate.setText(sdate);
    }

    private void updateEndDateDisplay() {
        // Upper bound at 23:59:59, so jobs at any time on the last day fall inside the range.
        endDate = new Date(endYear, endMonth, endDay, 23, 59, 59);
        String smonth, sdate;

        if ((endMonth + 1) <= 9)
            smonth = "0" + String.valueOf(endMonth + 1);
        else
            smonth = String.valueOf(endMonth + 1);

        sdate = new StringBuilder()
                // Month is 0 based so add 1
                .append(endDay).append("-").append(smonth).append("-")
                .append(endYear).toString();

        btnEndDate.setText(sdate);
    }

    /**
     * The checks are not chained with else, but each branch resets the flags before the next test,
     * so only one branch acts: detail goes back to list, list goes back to the range picker, and
     * the range picker finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (isFirstLayout == true) {
            isFirstLayout = true;
            isSecondLayout = false;
            isThirdLayout = false;
            finish();
        }
        if (isSecondLayout == true) {
            isFirstLayout = true;
            isSecondLayout = false;
            isThirdLayout = false;
            historyJobsLayout.setVisibility(View.GONE);
            jobHistoryRangeLayout.setVisibility(View.VISIBLE);
        }
        if (isThirdLayout == true) {
            isFirstLayout = false;
            isSecondLayout = true;
            isThirdLayout = false;
            HistoryJobDetailLayout.setVisibility(View.GONE);
            historyJobsLayout.setVisibility(View.VISIBLE);
        }

    }

    // Binds to the network service, which is used to send or get messages.
    void doBind(ServiceConnection connection) {
        // The bind result is kept so that doUnbind only unbinds a connection that actually bound.
        isBinded = this.bindService(new Intent(getApplicationContext(), NetworkService.class), connection,
                Context.BIND_AUTO_CREATE);
        Log.v(TAG, "Service bind result = " + isBinded);
    }

    void doUnbind(ServiceConnection connection) {
        if (isBinded) {
            // The callback is unregistered before unbinding, so no reply is delivered to this
            // screen after it stops.
            historyJobsState.unregisterCallback();
            // Detach our existing connection.
            this.unbindService(connection);
            isBinded = false;
            Log.v(TAG, "Service unbind result = " + isBinded);
        }
    }

    @Override
    protected void onPause() {
        // Registers this class name with CMSApplication; onDestroy removes it again.
        CMSApplication.setCurrentAcitvityName(this.getClass().getName());
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // connection to the service
        Log.v(TAG, "onStart");
        // Paired with the unbind in onStop, so the service is bound only while the activity is
        // started.
        doBind(historyJobsState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.v(TAG, "onStop()");

        doUnbind(historyJobsState);

    }

    @Override
    protected void onDestroy() {
        // Releases the callback's resources; the field is then cleared, so nothing uses it after
        // destroy.
        historyJobsState.close();
        historyJobsState = null;
        CMSApplication.removeCurrentAcitvityName(this.getClass().getName());
        super.onDestroy();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.search_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The search item returns to the range picker from any panel; the loaded list is kept
        // until the next successful reply.
        if (item.getItemId() == R.id.itemSearch) {
            isFirstLayout = true;
            isSecondLayout = false;
            isThirdLayout = false;
            HistoryJobDetailLayout.setVisibility(View.GONE);
            historyJobsLayout.setVisibility(View.GONE);
            jobHistoryRangeLayout.setVisibility(View.VISIBLE);
        }

        return true;
    }

    /**
     * Called from the socket callback off the UI thread. Both outcomes rebuild the list panel: on
     * failure historyJobs has just been cleared, so an empty list is shown along with the no-jobs
     * message.
     */
    public void historyJobsUpdate(final boolean success) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Re-enables the button disabled in the click handler, allowing a new request.
                    btnGetHistoryJobs.setEnabled(true);
                    btnGetHistoryJobs.invalidate();
                    try {
                        dismissDialog(0);
                    } catch (IllegalArgumentException e) {
                    }
                    if (success == true) {
                        updateHistoryJobAdapter();
                        Toast.makeText(getApplicationContext(), getText(R.string.Long_press_to_view_Job_details), Toast.LENGTH_SHORT).show();
                    } else {
                        updateHistoryJobAdapter();
                        Toast.makeText(getApplicationContext(), getText(R.string.No_Completed_job_Available), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Called from the socket callback; on success it fills and shows the detail panel, and on
     * failure it only shows a message and leaves the current panel in place.
     */
    public void JobDetailsUpdate(final JSONObject jsonObject, final boolean success) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        dismissDialog(0);
                    } catch (IllegalArgumentException e) {
                    }
                    if (success) {

                        try {
                            // A parse error is logged and leaves the panels unchanged, because the
                            // panel switch runs only after every field has been set.
                            updateJobDetails(jsonObject);
                        } catch (NullPointerException e) {
                            Log.e(TAG, e.getMessage());
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage());
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getText(R.string.No_Completed_job_Available),
                                Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Any missing field shows "N/A". Pickup and destination join the address and postcode with a
     * space, and optString gives "" for a missing key, so a Source of "X" with no postcode shows
     * "X " with a trailing space.
     */
    private void updateJobDetails(JSONObject jsonObject) throws NullPointerException, JSONException {

        if (jsonObject.has("CustomerName")) {
            tvCustomerNameHistoryJobDetails.setText(jsonObject.getString("CustomerName"));
        } else {
            tvCustomerNameHistoryJobDetails.setText("N/A");
        }
        if (jsonObject.has("Source") || jsonObject.has("SourcePostCode")) {
            String source = jsonObject.optString("Source") + " " + jsonObject.optString("SourcePostCode");
            tvPickupHistoryJobDetails.setText(source);
        } else {
            tvPickupHistoryJobDetails.setText("N/A");
        }
        if (jsonObject.has("Destination") || jsonObject.has("DestinationPostCode")) {
            String destination = jsonObject.optString("Destination") + " " + jsonObject.optString("DestinationPostCode");
            tvDestinationHistoryJobDetails.setText(destination);
        } else {
            tvDestinationHistoryJobDetails.setText("N/A");
        }
        if (jsonObject.has("Status")) {
            tvJobStatusHistoryJobDetails.setText(jsonObject.getString("Status"));
        } else {
            tvJobStatusHistoryJobDetails.setText("N/A");
        }

        // The fare needs both keys. It is hidden as "N/A" when settings disallow account fares and
        // the trimmed payment mode equals "Account", ignoring case.
        if (jsonObject.has("Fare") && jsonObject.has("PaymentMode")) {
            if (!PDASettings.is_ShowAccountFare() && jsonObject.getString("PaymentMode").trim().equalsIgnoreCase("Account")) {
                tvFareHistoryJobDetails.setText("N/A");
            } else {
                tvFareHistoryJobDetails.setText(jsonObject.getString("Fare"));
            }

        } else {
            tvFareHistoryJobDetails.setText("N/A");
        }

        // Switches to the detail panel, which is what Back then returns from.
        isFirstLayout = false;
        isSecondLayout = false;
        isThirdLayout = true;
        HistoryJobDetailLayout.setVisibility(View.VISIBLE);
        historyJobsLayout.setVisibility(View.GONE);
        jobHistoryRangeLayout.setVisibility(View.GONE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Shows the list panel and builds a new adapter over the same historyJobs list each time, so
     * the rows always match the latest reply.
     */
    private void updateHistoryJobAdapter() {
        isFirstLayout = false;
        isSecondLayout = true;
        isThirdLayout = false;
        HistoryJobDetailLayout.setVisibility(View.GONE);
        historyJobsLayout.setVisibility(View.VISIBLE);
        jobHistoryRangeLayout.setVisibility(View.GONE);

        m_adapter = new JobHistoryAdapter(this, R.layout.job_history_row, historyJobs);
        listView.setAdapter(m_adapter);
        numberOfJobs = historyJobs.size();

    }

    /**
     * The "jobs" value is an XML string. A bare "</DS>" or an empty string adds nothing. Otherwise
     * each CJ element is serialized back to text, converted to JSON with XML.toJSONObject, and its
     * "CJ" value is passed to addHistoryJob. Errors are logged, and jobs added before the failure
     * remain in the list.
     */
    private void loadHistoryJobs(JSONObject jsonObject) throws NullPointerException {
        String jobs = "";

        if (jsonObject == null)
            throw new NullPointerException("jsonObject cannot be null.");

        try {
            jobs = jsonObject.getString("jobs");
            if (jobs.compareTo("</DS>") != 0 && !jobs.equals("")) {
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                try {
                    // Turns off DOCTYPE declarations for parsers that support this feature; on
                    // parsers that reject it, parsing goes on without it.
                    documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException e) {
                    // feature not supported by every parser
                }
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                InputSource is = new InputSource();
                is.setCharacterStream(new StringReader(jobs));
                Document doc = documentBuilder.parse(is);

                // Matches CJ elements at any depth in the document, not only direct children of
                // the root.
                NodeList nodes = doc.getElementsByTagName("CJ");

                for (int i = 0; i < nodes.getLength(); i++) {
                    StringWriter sw = new StringWriter();
                    // A new Transformer is created per element; each one copies a single node into
                    // its own string.
                    Transformer serializer = TransformerFactory.newInstance().newTransformer();
                    serializer.transform(new DOMSource(nodes.item(i)), new StreamResult(sw));
                    // getString on a nested object returns its JSON text, which addHistoryJob
                    // parses again.
                    addHistoryJob(XML.toJSONObject(sw.toString()).getString("CJ"));
                }
            }
        } catch (ParserConfigurationException e) {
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

    /**
     * Parses one job's JSON text into a JobHistory and appends it to historyJobs. A missing Id
     * becomes 0 and missing text fields become "N/A".
     */
    private void addHistoryJob(String message) throws JSONException {

        JobHistory jobHistory;
        jobHistory = new JobHistory();

        final JSONObject jObject = (JSONObject) new JSONTokener(message).nextValue();

        if (jObject == null) {
            throw new JSONException("JSON string is not valid.");
        }

        jobHistory.JobId = jObject.has("Id") ? jObject.getInt("Id") : 0;
        jobHistory.CustomerName = jObject.has("CustomerName") ? jObject.getString("CustomerName") : "N/A";
        jobHistory.Time = jObject.has("Time") ? jObject.getString("Time") : "N/A";
        jobHistory.PickupAddress = jObject.has("Source") ? jObject.getString("Source") : "N/A";
        jobHistory.DestinationAddress = jObject.has("Destination") ? jObject.getString("Destination") : "N/A";

        // Appended in document order, which is the order of the rows in the list.
        historyJobs.add(jobHistory);
    }

    /**
     * Adapter over historyJobs that fills job_history_row views and opens a job's details on a
     * long press.
     */
    private class JobHistoryAdapter extends ArrayAdapter<JobHistory> {

        private ArrayList<JobHistory> items;

        public JobHistoryAdapter(Context context, int textViewResourceId, ArrayList<JobHistory> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Reuses the recycled row when the list passes one and inflates a new row only
            // otherwise.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.job_history_row, null);
            }
            JobHistory jobHistory = items.get(position);
            if (jobHistory != null) {
                TextView tvCustomerName = (TextView) v.findViewById(R.id.tvJobHistoryCustomerName);
                TextView tvTime = (TextView) v.findViewById(R.id.tvJobHistoryTime);
                TextView tvPickup = (TextView) v.findViewById(R.id.tvJobHistoryPickup);
                TextView tvDestination = (TextView) v.findViewById(R.id.tvJobHistoryDestination);

                if (tvCustomerName != null) {
                    tvCustomerName.setText(jobHistory.CustomerName);
                }
                // A time of "09:15:00" shows as "09:15"; "N/A" has fewer than five characters and
                // is shown unchanged.
                if (tvTime != null) {
                    // show only HH:mm when the time is long enough
                    tvTime.setText(jobHistory.Time.length() >= 5 ? jobHistory.Time.subSequence(0, 5) : jobHistory.Time);
                }
                if (tvPickup != null) {
                    tvPickup.setText(jobHistory.PickupAddress);
                }
                if (tvDestination != null) {
                    tvDestination.setText(jobHistory.DestinationAddress);
                }
            }
            // Set again on every bind, so a recycled row always refers to its current position;
            // returning false leaves the long click unconsumed.
            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    JobHistory jobHistory = historyJobs.get(position);
                    jobId = jobHistory.JobId;
                    GetJobDetailsToShow();
                    return false;
                }
            });
            return v;
        }
    }

    /**
     * Service connection and socket callback for this screen, holding a reference to the activity
     * that its replies update.
     */
    static class HistoryJobsState extends AbstractSocketCallback {
        JobHistoryActivity activity = null;

        public HistoryJobsState(SocketOperations subscribeSocketOperation, JobHistoryActivity activity) {
            super(subscribeSocketOperation, activity, true);
            this.activity = activity;
        }

        void attach(JobHistoryActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            super.onServiceConnected(className, service);
            // Click handlers are installed only once the binder is available, because the request
            // methods call getServiceBinder.
            activity.registeredUIEventHandlers();
        }

        @Override
        public void Callback(SocketOperationMessage message, SocketOperations socketOperation) {
            // Routes each reply by the operation it answers; operations with no case here are only
            // logged.
            switch (socketOperation) {
                case GetJobDetailsToShow:
                    try {
                        // A reply without a "success" key throws JSONException, which is logged,
                        // and the screen is left unchanged.
                        if (message.getJsonObject().getBoolean("success") == true) {
                            activity.JobDetailsUpdate(message.getJsonObject(), true);
                        } else {
                            activity.JobDetailsUpdate(message.getJsonObject(), false);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                    }
                    break;
                case GetAllCompletedJobs:
                    try {
                        // Every branch clears the previous results first: a failed reply or an
                        // empty "<DS />" shows an empty list with the no-jobs message.
                        if (message.getJsonObject().getBoolean("success")) {
                            // "<DS />" is the empty result; it clears the previous results.
                            if (message.getJsonObject().getString("jobs").contentEquals("<DS />")) {
                                activity.historyJobs.clear();
                                activity.historyJobsUpdate(false);
                            } else {
                                activity.historyJobs.clear();
                                // A null JSON object makes loadHistoryJobs throw
                                // NullPointerException, which is caught below, so
                                // historyJobsUpdate is not called and the progress dialog stays
                                // up.
                                activity.loadHistoryJobs(message.getJsonObject());
                                activity.historyJobsUpdate(true);
                            }
                        } else {
                            activity.historyJobs.clear();
                            activity.historyJobsUpdate(false);
                        }

                    } catch (NullPointerException e) {
                        Log.e(TAG, e.toString());
                    } catch (JSONException e) {
                        Log.e(TAG, e.toString());
                    }
                    break;

                default:
                    Log.d(TAG, "Not implemented Socket Operation : " + socketOperation);
                    break;
            }
        }

    }

}
