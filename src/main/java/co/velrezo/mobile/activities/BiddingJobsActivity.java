/*
 * Shows the open bidding jobs, lets the user pick one and bid for it, and talks to the server
 * through a bound NetworkService. onStart binds the service with a BiddingJobsState as the
 * connection, and once it connects, registeredUIEventHandlers fetches jobs, wires the accept
 * button and starts polling every 30 seconds. Requests go out on background threads through the
 * binder, and replies arrive in BiddingJobsState.Callback, which refills the shared biddingJobs
 * list and posts UI updates with runOnUiThread. Long-pressing a row swaps the list layout for a
 * details layout and sets jobId, which the accept button then bids for. onStop unbinds and cancels
 * the polling.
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import co.velrezo.cms_common.logcat.Log;
import co.velrezo.cms_common.util.UIHelper;
import co.velrezo.mobile.AbstractSocketCallback;
import co.velrezo.mobile.R;
import co.velrezo.mobile.SocketOperationMessage;
import co.velrezo.mobile.SocketOperations;
import co.velrezo.mobile.data.BiddingJob;
import co.velrezo.mobile.data.ClientData;
import co.velrezo.mobile.services.NetworkService;
import co.velrezo.mobile.util.XML;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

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

public class BiddingJobsActivity extends AppCompatActivity {

	private static final String TAG = "BiddingJobsActivity";

	// bidding job widgets
	private LinearLayout biddingJobDetailsLayout;
	private ListView listView;
	private BiddingJobAdapter m_adapter;
	private ArrayList<BiddingJob> biddingJobs = new ArrayList<BiddingJob>();
	/**
	 * Set from the list size on each adapter refresh.
	 */
	int numberOfJobs = 0;
	/**
	 * Id of the job last opened by a long press. The accept button sends this value, so it stays 0
	 * until a row has been long-pressed.
	 */
	int jobId = 0;

	// widgets from bidding job details
	private TextView tvPickupAddress;
	private TextView tvJobTime;
	private TextView tvVechicle;
	private Button btnBiddingJobAccept;

	private LinearLayout biddingJobsLayout;
	/**
	 * True while the details layout replaces the list, which changes what Back and Refresh do.
	 */
	private boolean isBiddingJobDetailsLayout = false;

	private boolean isBinded;
	private BiddingJobsState biddingJobsState;
	/**
	 * True until the first reply is handled. While it is true, the loading dialog is shown and a
	 * one-time hint toast follows the first result.
	 */
	private boolean firstLoad;

	private Boolean isOrientationChanged = false;

	private Handler mHandler;

	/**
	 * Reposts itself only after the fetch call returns, so an exception out of the fetch ends the
	 * polling loop until the handler is set up again.
	 */
	private Runnable mUpdateJobs = new Runnable() {
		public void run() {
			try {
				getAllAvailableBiddingJobs();
				mHandler.postDelayed(this, 30 * 1000); // 30 sec
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
	};

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bidding_jobs);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_gradent_actionbar));
		getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.ic_logo));


        setSupportProgressBarIndeterminateVisibility(false);

        biddingJobsLayout = (LinearLayout) findViewById(R.id.biddingJobsLayout);
        biddingJobDetailsLayout = (LinearLayout) findViewById(R.id.biddingJobDetailsLayout);
        tvJobTime = (TextView) findViewById(R.id.tvJobTime);
        tvVechicle = (TextView) findViewById(R.id.tvVehicle);
        listView = (ListView) findViewById(R.id.list);
        tvPickupAddress = (TextView) findViewById(R.id.tvPickupAddress);
        btnBiddingJobAccept = (Button) findViewById(R.id.btnJobAccept);

        firstLoad =  true;

        // The state object is both the ServiceConnection passed to bindService and the socket
        // callback. Registering BidForJob as well routes both reply kinds to Callback.
        biddingJobsState = new BiddingJobsState( SocketOperations.GetAllAvailableBiddingJobs, this);
        biddingJobsState.addSocketOperation(SocketOperations.BidForJob);
	}

	/**
	 * Starts a request and returns at once. The job list arrives later through Callback, and a
	 * false return from the binder means the request could not be sent.
	 */
	private void getAllAvailableBiddingJobs(){

			if(firstLoad)
				showDialog(0);

			try{
				Thread t = new Thread(new Runnable() {
					public void run() {
						if(!biddingJobsState.getServiceBinder().GetAllAvailableBiddingJobs()){
							runOnUiThread(new Runnable() {
								public void run() {
									try{
										// dismissDialog throws IllegalArgumentException when
										// dialog 0 was never shown, so that case is caught and
										// ignored.
										if(firstLoad)
											dismissDialog(0);
									}catch(IllegalArgumentException ex){
										//no action
									}
									Toast.makeText(getApplicationContext(),
										getText(R.string.Unable_to_connect_server),Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				});

				t.start();
			}catch(Exception ex){
				Log.e(TAG, ex.getMessage());
			}
	}


	/**
	 * Any id other than 0 gets a progress dialog with no message.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = new ProgressDialog(this);
		switch(id) {
			case 0:
				dialog.setMessage("Loading Bidding Jobs...");
		}
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		return dialog;
	}


	/**
	 * Called from onServiceConnected, so the binder is ready before the first fetch. Each
	 * reconnection after onStop makes a new Handler, because doUnbind removed the previous
	 * schedule.
	 */
	protected void registeredUIEventHandlers() {
		if (!isOrientationChanged) {

			getAllAvailableBiddingJobs();

			btnBiddingJobAccept.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {

					// The button stays disabled after a bid until a row is long-pressed again,
					// which stops repeated bids for the same job.
					btnBiddingJobAccept.setEnabled(false);
					setSupportProgressBarIndeterminateVisibility(true);

					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// The reply comes back through Callback under BidForJob, and this
								// only reports whether the request was sent.
								if(!biddingJobsState.getServiceBinder().BidForJob(jobId))
									UIHelper.showToastOnUIThread(BiddingJobsActivity.this, getString(R.string.Unable_to_connect_server), Toast.LENGTH_LONG);
							} catch (Exception e) {
								Log.e(TAG, e.getMessage());
							} finally{
								// Runs whether or not the send succeeded, so the spinner is always
								// turned off.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										setSupportProgressBarIndeterminateVisibility(false);
									}
								});
							}
						}
					});

					t.start();
				}
			});
			
			mHandler = new Handler(); 
			mHandler.postDelayed(mUpdateJobs, 30 * 1000); // 30 sec
		}
	}

	@Override
	public void onBackPressed() {
		// Going back from the details view shows the list again and refreshes it, since jobs may
		// have been taken in the meantime. Going back from the list closes the activity.
		if (isBiddingJobDetailsLayout) {
			isBiddingJobDetailsLayout = !isBiddingJobDetailsLayout;
			biddingJobDetailsLayout.setVisibility(View.GONE);
			biddingJobsLayout.setVisibility(View.VISIBLE);
			try {
				getAllAvailableBiddingJobs();
			} catch (Exception e) {
				Log.d("error", e.getMessage());
			}
		} else
			finish();
	}

	/**
	 * isBinded keeps the result so doUnbind does not call unbindService for a binding that failed.
	 */
	void doBind(ServiceConnection connection) {
		isBinded = bindService(new Intent(this.getApplicationContext(), NetworkService.class), connection,
				Context.BIND_AUTO_CREATE);

		Log.v(TAG, "Service bind result = " + isBinded);
	}

	void doUnbind(ServiceConnection connection) {

		if (isBinded) {
			
			// The callback is unregistered before unbinding, so replies that arrive after this
			// point do not reach the activity.
			biddingJobsState.unregisterCallback();
			unbindService(connection);
			isBinded = false;

			Log.v(TAG, "Service unbind result = " + isBinded);
			
			// the handler only exists once the service has connected
			if (mHandler != null)
				mHandler.removeCallbacks(mUpdateJobs);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		Log.v(TAG, "onStart");

		doBind(biddingJobsState);
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		Log.v(TAG, "onStop()");

		doUnbind(biddingJobsState);
	}

	/**
	 * Drops the state object, which holds a reference to this activity, and removes any pending
	 * poll.
	 */
	@Override
	protected void onDestroy() {
        biddingJobsState.close();
        biddingJobsState = null;
		
		if (mHandler != null)
			mHandler.removeCallbacks(mUpdateJobs);
		
		super.onDestroy();
	}
	
	/**
	 * The first fetch comes from the service connection, so onResume only refreshes after the
	 * first reply has been handled.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		try {
			
			if(!firstLoad)
				getAllAvailableBiddingJobs();
			
		} catch (Exception e) {
			// no action
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.refresh_menu, menu);
		return true;
	}

	/**
	 * Refresh is ignored while the details view is showing, and every item reports the event as
	 * handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch(item.getItemId()){
			case R.id.itemRefresh:
				if(!isBiddingJobDetailsLayout)
					getAllAvailableBiddingJobs();
				break;
		}
		
		//default return
		return true;
	}

	/**
	 * Open Jobs Activity
	 */
	public void bidForJobAccepted() {

		// Starts JobsActivity and finishes this one on the UI thread, because Callback calls this
		// from the socket side.
		try {
			runOnUiThread(new Runnable() {
				public void run() {
					// Open Jobs Activity
					Intent i = new Intent(BiddingJobsActivity.this, JobsActivity.class);
					startActivity(i);
					BiddingJobsActivity.this.finish();
				}
			});
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * Called when the server declines the bid, and it only shows a toast.
	 */
	public void bidForJobRejected() {
		try {
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(),
							getText(R.string.Bidding_Job_Not_Available), Toast.LENGTH_LONG).show();
				}
			});
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	/**
	 * Always tries to close the loading dialog, then rebuilds the list for both outcomes. The two
	 * branches differ only in which one-time toast is shown when firstLoad is set.
	 */
	public void biddingJobsUpdate(final boolean success){

		try {
			runOnUiThread(new Runnable() {
				public void run() {
					
					try{
						
						dismissDialog(0);
					
					}catch(IllegalArgumentException ex){
						//swallow
					}
					
					if (success) {
						updateBiddingJobAdapter();

						if (firstLoad) {
							// set for bidding job tool tip
							Toast.makeText(getApplicationContext(),
									getText(R.string.Long_press_to_view_Job_details),
									Toast.LENGTH_SHORT).show();
							firstLoad = false;
						}

					} else {
						updateBiddingJobAdapter();

						if (firstLoad) {
							Toast.makeText(getApplicationContext(),
									getText(R.string.No_Bidding_Job_Available),
									Toast.LENGTH_SHORT).show();
							firstLoad = false;
						}
					}
				}
			});
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
    }

	// Updates the bidding job adapter list
	private void updateBiddingJobAdapter() {

		// Builds a new adapter over the same biddingJobs list, so the view shows whatever Callback
		// put in the list just before.
		m_adapter = new BiddingJobAdapter(this, R.layout.bidding_job_row, biddingJobs);
		listView.setAdapter(m_adapter);
		numberOfJobs = biddingJobs.size();
	}

	/**
	 * The "jobs" value is XML text. Each AJ element becomes one BiddingJob, and any parse,
	 * transform or JSON error is logged, leaving whatever jobs were already added.
	 */
	private void loadBiddingJobs(JSONObject jsonObject) throws NullPointerException{

		if (jsonObject == null) {
			throw new NullPointerException("jsonObject cannot be null.");
		}
		try {
			String jobs = jsonObject.getString("jobs");

			// An empty string or a bare "</DS>" means there are no jobs, so nothing is parsed.
			if (jobs.compareTo("</DS>") != 0 && !jobs.equals("")) {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputSource is = new InputSource();
				is.setCharacterStream(new StringReader(jobs));

				Document dom = db.parse(is);

				// Elements are found by tag name at any depth, and the order of this list is the
				// order of the rows.
				NodeList nodeList = dom.getElementsByTagName("AJ");

				for (int i = 0; i < nodeList.getLength(); i++) {
					StringWriter sw = new StringWriter();
					Transformer serializer = TransformerFactory.newInstance().newTransformer();
					serializer.transform(new DOMSource(nodeList.item(i)), new StreamResult(sw));
					// Each element is serialized back to text on its own so that it can be
					// converted alone into a JSON object keyed by "AJ".
					JSONObject xmlJSONObj = XML.toJSONObject(sw.toString());
					addBiddingJob(xmlJSONObj.getString("AJ"));
				}
			}
		} catch (ParserConfigurationException ex) {
			Log.e(TAG, ex.getMessage());
		} catch (TransformerException ex) {
			Log.e(TAG, ex.getMessage());
		} catch (TransformerFactoryConfigurationError ex) {
			Log.e(TAG, ex.getMessage());
		} catch (DOMException ex) {
			Log.e(TAG, ex.getMessage());
		} catch (SAXException ex) {
			Log.e(TAG, ex.getMessage());
		} catch (IOException ex) {
			Log.e(TAG, ex.getMessage());
		} catch (JSONException ex) {
			Log.e(TAG, ex.getMessage());
		}
	}

	// Add new Bidding Job
	private void addBiddingJob(String strJson) throws JSONException {

		// Missing keys leave defaults: JobId 0 and null strings, which show as empty rows.
		BiddingJob biddingJob = new BiddingJob();
		JSONTokener tokener = new JSONTokener(strJson);
		// A value that is not a JSON object throws ClassCastException, which loadBiddingJobs does
		// not catch, so it reaches the catch-all in Callback.
		JSONObject jsonObject = (JSONObject) tokener.nextValue();

		if (jsonObject == null)
			throw new JSONException("JSON string is not valid.");

		if (jsonObject.has("JID")) {
			biddingJob.JobId = jsonObject.getInt("JID");
		} else {
			biddingJob.JobId = 0;
		}

		if (jsonObject.has("PA")) {
			biddingJob.PickupAddress = jsonObject.getString("PA");
		} else {
			biddingJob.PickupAddress = null;
		}

		if (jsonObject.has("TD")) {
			biddingJob.JobTime = jsonObject.getString("TD");
		} else {
			biddingJob.JobTime = null;
		}

		if (jsonObject.has("VT")) {
			biddingJob.Vehicle = jsonObject.getString("VT");
		} else {
			biddingJob.Vehicle = null;
		}

		biddingJobs.add(biddingJob);
	}

	/********* Inner Class *********/
	private class BiddingJobAdapter extends ArrayAdapter<BiddingJob> {

		private ArrayList<BiddingJob> items;

		public BiddingJobAdapter(Context context, int textViewResourceId, ArrayList<BiddingJob> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Reuses a recycled row view when one is given and inflates a new row only otherwise.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.bidding_job_row, null);
			}
			final BiddingJob biddingJob = items.get(position);

			if (biddingJob != null) {
				TextView tvPickupAddress = (TextView) v.findViewById(R.id.tvBiddingJobPickup);
				TextView tvJobTime = (TextView) v.findViewById(R.id.tvBiddingJobTime);
				TextView tvVechicle = (TextView) v.findViewById(R.id.tvBiddingVehicle);

				if (tvPickupAddress != null) {
					tvPickupAddress.setText(biddingJob.PickupAddress);
				}

				if (tvJobTime != null) {
					tvJobTime.setText(biddingJob.JobTime);
				}

				if (tvVechicle != null) {
					tvVechicle.setText(biddingJob.Vehicle);
				}
			}

			// The row TextViews above are scoped to the if block, so in this listener the names
			// tvJobTime, tvVechicle and tvPickupAddress refer to the activity's details widgets.
			// position is final, so each row's listener reads its own job.
			v.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View view) {
					
					// Re-enables the accept button that an earlier bid disabled.
					btnBiddingJobAccept.setEnabled(true);
					final BiddingJob job = biddingJobs.get(position);
					jobId = job.JobId;
					tvJobTime.setText(job.JobTime);
					tvVechicle.setText(job.Vehicle);
					tvPickupAddress.setText(job.PickupAddress);
					biddingJobDetailsLayout.setVisibility(View.VISIBLE);
					biddingJobsLayout.setVisibility(View.GONE);
					isBiddingJobDetailsLayout = true;
					// Returning false leaves the long press unconsumed.
					return false;
				}				
			});
			
			return v;
		}
	}

	/**
	 * Static class that reaches the activity only through the activity field, which the
	 * constructor sets.
	 */
	static class BiddingJobsState extends AbstractSocketCallback {
		
		BiddingJobsActivity	activity	= null;
		
		public BiddingJobsState(SocketOperations socketOperations, BiddingJobsActivity connectedActivity) {
			super( socketOperations, connectedActivity, true);
			this.activity = connectedActivity;
		}
		
		void attach(BiddingJobsActivity connectedActivity){
			this.activity = connectedActivity;
		}
		
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
			super.onServiceConnected(arg0, arg1);
			
			// Waits for the binder before fetching or polling, since those calls use
			// getServiceBinder.
			activity.registeredUIEventHandlers();
		}

		@Override
		public void Callback(SocketOperationMessage
					 socketOprMessage, SocketOperations socketOpr) {
			// Dispatches on the operation. Both handled cases read a boolean "success" flag from
			// the reply.
			switch(socketOpr){
				case GetAllAvailableBiddingJobs:
					try {
						JSONObject jObject = socketOprMessage.getJsonObject();
						boolean isBiddingJobsAvailable = jObject.getBoolean("success");

						if (isBiddingJobsAvailable) {
							// The list is cleared before loading, so each reply replaces the
							// earlier one, and a reply with success false empties the view.
							activity.biddingJobs.clear();
							activity.loadBiddingJobs(socketOprMessage.getJsonObject());
							activity.biddingJobsUpdate(true);
						} else {
							activity.biddingJobs.clear();
							activity.biddingJobsUpdate(false);
						}
						
					}catch (NullPointerException nullPointerException) {
						Log.e(TAG, nullPointerException.toString());
					} catch (JSONException jsonException) {
						Log.e(TAG, jsonException.toString());
					} catch (Exception exception) {
						Log.e(TAG, exception.toString());
					}
					break;
				case BidForJob:
					try {
						JSONObject jsonObject = socketOprMessage.getJsonObject();
						boolean isBidForJob = jsonObject.getBoolean("success");

						if (isBidForJob) {
							// The count is read before the new job is added. For example, with 0
							// current jobs JobsActivity is opened, and with 2 the job is only
							// stored. In both cases this activity then finishes.
							int currentJobs = ClientData.getCurrentJobsCount();

							if (currentJobs > 0) {
								// add it to Active job
								ClientData.addJob(socketOprMessage.getSocketMessage());
							} else {
								// add it to Active job
								ClientData.addJob(socketOprMessage.getSocketMessage());
								activity.bidForJobAccepted();
							}
							activity.finish();
						} else {
							activity.bidForJobRejected();
						}
					} catch (JSONException ex) {
						Log.e(TAG, ex.getMessage());
					}
					break;
				default:
					Log.d(TAG, "Not implemented Socket Operation : " +  socketOpr);
					break;
			}
		}

	}
}
