/*
 * Lists, per zone, the jobs, drivers and zone name returned by the server's
 * available-bidding-jobs-by-zone query. onStart binds NetworkService with a JobsAndDriversState,
 * and its onServiceConnected starts the request on a worker thread while a progress dialog shows.
 * The reply comes back through JobsAndDriversState.Callback. That clears jobsAndDriversList,
 * refills it by parsing the zones XML in the message, and calls jobsAndDriversUpdate to rebuild
 * the list adapter on the UI thread. The refresh menu item repeats the request, onStop unbinds,
 * and onDestroy closes the state object.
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
import co.velrezo.mobile.data.JobsAndDrivers;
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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class JobsAndDriversActivity extends AppCompatActivity {
	private static final String TAG = "JobsAndDriversActivity";
	
	/**
	 * Acts as both the service connection and the socket callback; it is created once in onCreate,
	 * bound in onStart, unbound in onStop and closed in onDestroy.
	 */
	private JobsAndDriversState jobsAndDriversState;
	/**
	 * Holds the result of the last bindService call; doUnbind acts only while it is true, so a
	 * failed bind is never unbound.
	 */
	private boolean isBinded;
	
	private JobsAndDriversAdapter m_adapter;
	private ListView listView;

	/**
	 * Filled by Callback and passed by reference to each new adapter, so the adapter shows this
	 * list's current contents.
	 */
	private ArrayList<JobsAndDrivers> jobsAndDriversList = new ArrayList<JobsAndDrivers>();

	/**
	 * Set to the list size each time the adapter is rebuilt.
	 */
	int numberOfJobs = 0;
	int jobId = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jobs_and_drivers);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_gradent_actionbar));
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.ic_logo));

		setSupportProgressBarIndeterminateVisibility(false);
		listView = (ListView) findViewById(R.id.list);

		// The field starts null, so this runs once per instance; the state must exist before
		// onStart binds with it.
		if (jobsAndDriversState == null) {
			jobsAndDriversState = new JobsAndDriversState(SocketOperations.GetAvailableBiddingJobsByZone, this);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.refresh_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item returns true, but only the refresh item acts.
		switch (item.getItemId()) {
		case R.id.itemRefresh:
			getAllAvailableBiddingJobsByZone();
			break;
		}
		return true;
	}

	/**
	 * Shows progress dialog 0 and makes the binder call on a worker thread so the UI thread is not
	 * blocked. A true result does nothing here, because jobsAndDriversUpdate closes the dialog
	 * when the reply arrives. A false result, or an exception that leaves res false, closes the
	 * dialog and shows a connection error on the UI thread.
	 */
	private void getAllAvailableBiddingJobsByZone() {
		showDialog(0);
		
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				boolean res = false;

				try {
					res = jobsAndDriversState.getServiceBinder().GetAvailableBiddingJobsByZone();

				} catch (Exception e) {
					Log.e(TAG, e.getMessage());

				} finally {
					if (res == false) {
						JobsAndDriversActivity.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// dismissDialog throws IllegalArgumentException when dialog 0 was
								// never shown, and that case is ignored.
								try{
									dismissDialog(0);
								}catch(IllegalArgumentException e){
									//DO NOTHING
								}									
								
								Toast.makeText(getApplicationContext(), getText(R.string.Unable_to_connect_server), Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			}
		}, "getAllAvailableBiddingJobsByZone");

		thread.start();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog pd = null;
		pd = new ProgressDialog(this);
		// Id 0 is the loading dialog; any other id gets the same cancellable spinner with no
		// message.
		if (id == 0) {
			pd.setMessage("Loading Jobs And Drivers...");
		}
		pd.setIndeterminate(true);
		pd.setCancelable(true);

		return pd;
	}

	void doBind(ServiceConnection serviceConnection) {
		isBinded = bindService(new Intent(getApplicationContext(), NetworkService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		Log.v(TAG, "Service bind result = " + isBinded);
	}

	void doUnbind(ServiceConnection serviceConnection) {
		if (isBinded) {
			// The callback is unregistered before unbinding, and isBinded is then reset, so a
			// second call does nothing.
			jobsAndDriversState.unregisterCallback();
			unbindService(serviceConnection);
			isBinded = false;
			Log.v(TAG, "Service unbind result = " + isBinded);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		Log.v(TAG, "onStart");

		doBind(jobsAndDriversState);
	}

	@Override
	protected void onPause() {
		CMSApplication.setCurrentAcitvityName(getClass().getName());
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();

		Log.v(TAG, "onStop()");
		doUnbind(jobsAndDriversState);
	}

	@Override
	protected void onDestroy() {
		// The field is nulled after close so this state is not reused after destroy.
		jobsAndDriversState.close();
		jobsAndDriversState = null;
		CMSApplication.removeCurrentAcitvityName(getClass().getName());
		super.onDestroy();
	}

	/**
	 * Receives the service connection and the socket replies on behalf of one activity; attach
	 * swaps the activity it updates.
	 */
	static class JobsAndDriversState extends AbstractSocketCallback {
		JobsAndDriversActivity activity = null;
		public JobsAndDriversState(SocketOperations operation, JobsAndDriversActivity activity) {
			super(operation, activity, true);
			this.activity = activity;
		}

		void attach(JobsAndDriversActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			super.onServiceConnected(className, service);

			// The bind is complete, so the data request starts here; each bind made in onStart
			// requests again.
			activity.registeredUIEventHandlers();
		}

		@Override
		public void Callback(SocketOperationMessage message, SocketOperations sktType) {
			// Only the bidding-jobs reply is handled; any other operation is only logged.
			switch (sktType) {
				case GetAvailableBiddingJobsByZone:
					try {
						// Both branches clear the list first, so a failed query shows an empty
						// list instead of the previous rows.
						if (message.getJsonObject().getBoolean("success") == true) {
							activity.jobsAndDriversList.clear();
							activity.loadJobsAndDrivers(message.getSocketMessage());

							activity.jobsAndDriversUpdate(true);

						} else {
							activity.jobsAndDriversList.clear();
							activity.jobsAndDriversUpdate(false);
						}

					} catch (NullPointerException nulle) {
						Log.e(TAG, nulle.toString());

					} catch (JSONException je) {
						Log.e(TAG, je.toString());
					}

					break;
	
				default:
					Log.d(TAG, "Not implemented Socket Operation : " + sktType);
					break;
			}
		}
	}

	/**
	 * Posts to the UI thread so the views are touched there. Both outcomes close dialog 0 and
	 * rebuild the adapter, and a false result also shows a no-bidding-jobs toast.
	 */
	public void jobsAndDriversUpdate(final boolean success) {
		try {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try{
						dismissDialog(0);
					}catch(IllegalArgumentException e){
						//DO NOTHING
					}
					
					if(success){
						updateJobsAndDriversAdapter();
						
					}else{
						updateJobsAndDriversAdapter();
						Toast.makeText(getApplicationContext(), getText(R.string.Bidding_Job_Not_Available), Toast.LENGTH_SHORT).show();
					}
				}
			});

		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Builds a new adapter on every update instead of notifying the old one; it wraps
	 * jobsAndDriversList itself.
	 */
	private void updateJobsAndDriversAdapter() {
		m_adapter = new JobsAndDriversAdapter(JobsAndDriversActivity.this, R.layout.jobs_and_drivers_row, jobsAndDriversList);
		listView.setAdapter(m_adapter);
		numberOfJobs = jobsAndDriversList.size();
	}

	protected void registeredUIEventHandlers() {
		getAllAvailableBiddingJobsByZone();
	}
	
	/**
	 * A null payload throws NullPointerException, which Callback catches. An empty payload, or one
	 * that is exactly </DS>, adds nothing. Otherwise ClientData turns the payload into JSON, its
	 * zones string is parsed as XML, and each AJ element is serialised back to text, converted to
	 * JSON, and its AJ entry is handed to addJobsAndDrivers. A parse error is logged and ends the
	 * loop, and rows added before it stay in the list.
	 */
	private void loadJobsAndDrivers(String rsDataSetXml) throws NullPointerException {
		if (rsDataSetXml == null) {
			throw new NullPointerException("rsDataSetXml String cannot be null.");
		}

		if (rsDataSetXml.compareTo("</DS>") != 0 && rsDataSetXml.equals("") == false) {
			try {
				String xml = ClientData.createJSONObject(rsDataSetXml).getString("zones");

				DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = builderFactory.newDocumentBuilder();

				InputSource source = new InputSource();
				source.setCharacterStream(new StringReader(xml));
				Document doc = builder.parse(source);

				// getElementsByTagName searches the whole tree, so AJ elements at any depth are
				// read in document order.
				NodeList nodes = doc.getElementsByTagName("AJ");
				if (nodes != null && nodes.getLength() > 0) {
					
					for (int index = 0; index < nodes.getLength(); index++) {
						Node node = nodes.item(index);

						// Each node is serialised on its own, so the converted object holds a
						// single AJ entry, which is read next.
						StringWriter sw = new StringWriter();
						TransformerFactory serializer = TransformerFactory.newInstance();
						Transformer transformer = serializer.newTransformer();
						transformer.transform(new DOMSource(node), new StreamResult(sw));

						JSONObject obj = XML.toJSONObject(sw.toString());
						addJobsAndDrivers(obj.getString("AJ"));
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
	}

	/**
	 * Missing keys fall back to 0 for ZID and to null for J, D and ZN. For example,
	 * {"ZID":3,"ZN":"North"} gives ZoneId 3 and Zone North, with Jobs and Drivers null.
	 */
	private void addJobsAndDrivers(String json) throws JSONException {
		JobsAndDrivers jobsAndDrivers = new JobsAndDrivers();
		// nextValue returns whatever JSON value the text starts with, and the cast requires that
		// value to be an object.
		Object jsonObject = new JSONTokener(json).nextValue();
		JSONObject jsonObj = (JSONObject)jsonObject;

		if(jsonObj != null){
			jobsAndDrivers.ZoneId = (jsonObj.has("ZID") ? jsonObj.getInt("ZID") : 0);
			jobsAndDrivers.Jobs = (jsonObj.has("J") ? jsonObj.getString("J") : null);
			jobsAndDrivers.Drivers = (jsonObj.has("D") ? jsonObj.getString("D") : null);
			jobsAndDrivers.Zone = (jsonObj.has("ZN") ? jsonObj.getString("ZN") : null);
			
			// Rows are appended in AJ order, so the list follows the XML order.
			jobsAndDriversList.add(jobsAndDrivers);
		}else{
			throw new JSONException("JSON string is not valid.");
		}	
	}

	/**
	 * Binds each JobsAndDrivers entry to one jobs_and_drivers_row, showing its Jobs, Drivers and
	 * Zone text.
	 */
	private class JobsAndDriversAdapter extends ArrayAdapter<JobsAndDrivers> {
		
		private ArrayList<JobsAndDrivers> items;
		
		public JobsAndDriversAdapter(Context context, int textViewResourceId, ArrayList<JobsAndDrivers> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled row is reused, and a new one is inflated only when the ListView supplies
			// none.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.jobs_and_drivers_row, null);
			}
			JobsAndDrivers o = items.get(position);
			// A null entry leaves a recycled row's old text in place.
			if (o != null) {
				TextView tvJobs = (TextView) v.findViewById(R.id.tvJobsAndDrivers_Jobs);
				TextView tvDrivers = (TextView) v.findViewById(R.id.tvJobsAndDrivers_Drivers);
				TextView tvZone = (TextView) v.findViewById(R.id.tvJobsAndDrivers_Zone);

				if (tvJobs != null) {
					tvJobs.setText(o.Jobs);
				}
				
				if (tvDrivers != null){
					tvDrivers.setText(o.Drivers);
				}
				
				if (tvZone != null){
					tvZone.setText(o.Zone);
				}
			}
			return v;
		}
	}	
}
