/*
 * Shows a driver's completed jobs and their earnings for a chosen date range, and the details of
 * one job on long press. A HistoryJobsState callback is created in onCreate, bound to
 * NetworkService in onStart and unbound in onStop. The button handlers are registered only once
 * the service connects, so the buttons do nothing before that. Requests run on worker threads
 * through the callback's binder. Responses come back through Callback, which parses the XML job
 * list into historyJobs, totals the earnings and hands UI work to the main thread. Three layouts
 * (range picker, job list, job detail) are swapped by visibility, and three flags record which one
 * is showing so Back can step back one level.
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

public class EarningsActivity extends AppCompatActivity {

	/**
	 * Log tag used by both the activity and its nested callback class.
	 */
	private static final String TAG = "JobHistoryActivity";
	private LinearLayout historyJobsLayout;
	private LinearLayout HistoryJobDetailLayout;
	private LinearLayout jobHistoryRangeLayout;
	private TextView tvCustomerNameHistoryJobDetails;
	private TextView tvPickupHistoryJobDetails;
	private TextView tvDestinationHistoryJobDetails;
	private TextView tvJobStatusHistoryJobDetails;
	private TextView tvTotalDriverEarnings;
	private TextView tvEarningsHistoryJobDetails;
	private TextView tvDateTimeHistoryJobDetails;
	private TextView tvFareHistoryJobDetails;
	private Button btnGetHistoryJobs;
	private Button btnStartDate;
	private Button btnEndDate;
	private ListView listView;
	/**
	 * Backing list shared by the parser in addHistoryJob, the earnings total in Callback and every
	 * adapter built in updateHistoryJobAdapter; Callback clears it before each load.
	 */
	private ArrayList<JobHistory> historyJobs = new ArrayList<JobHistory>();
	private JobEarningAdapter m_adapter;
	int numberOfJobs = 0;

	/**
	 * Service connection and socket callback for this screen; created in onCreate, bound and
	 * unbound in onStart and onStop, and closed and dropped in onDestroy.
	 */
	private HistoryJobsState historyJobsState;
	/**
	 * True only between a successful bindService and the matching unbind, so doUnbind does nothing
	 * if binding failed.
	 */
	private boolean isBinded;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_earnings);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_gradent_actionbar));
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.ic_logo));

		this.setSupportProgressBarIndeterminateVisibility(false);

		historyJobsLayout = (LinearLayout) this.findViewById(R.id.historyJobsLayout);
		HistoryJobDetailLayout = (LinearLayout) this.findViewById(R.id.HistoryJobDetailLayout);
		jobHistoryRangeLayout = (LinearLayout) this.findViewById(R.id.jobHistoryRangeLayout);
		tvCustomerNameHistoryJobDetails = (TextView) findViewById(R.id.tvCustomerNameHistoryJobDetails);
		tvPickupHistoryJobDetails = (TextView) findViewById(R.id.tvPickupHistoryJobDetails);
		tvDestinationHistoryJobDetails = (TextView) findViewById(R.id.tvDestinationHistoryJobDetails);
		tvJobStatusHistoryJobDetails = (TextView) findViewById(R.id.tvJobStatusHistoryJobDetails);
		tvTotalDriverEarnings = (TextView) findViewById(R.id.tvDriverEarnings);
		tvEarningsHistoryJobDetails = (TextView) findViewById(R.id.tvEarnings);
		tvDateTimeHistoryJobDetails = (TextView) findViewById(R.id.tv_date_time);
		tvFareHistoryJobDetails = (TextView) findViewById(R.id.tvFareHistoryJobDetails);
		btnGetHistoryJobs = (Button) this.findViewById(R.id.btnGetHistoryJobs);
		btnStartDate = (Button) this.findViewById(R.id.btnStartDate);
		btnEndDate = (Button) this.findViewById(R.id.btnEndDate);
		listView = (ListView) this.findViewById(R.id.list);

		// One callback serves both requests: it is created for GetAllCompletedJobs and
		// GetJobDetailsToShow is added to it, matching the two cases handled in Callback.
		historyJobsState = new HistoryJobsState(SocketOperations.GetAllCompletedJobs, EarningsActivity.this);
		historyJobsState.addSocketOperation(SocketOperations.GetJobDetailsToShow);

	}

	/**
	 * Range sent with the completed-jobs request. The start is midnight of its day and the end is
	 * 23:59:59 of its day; both are rebuilt whenever a picker changes.
	 */
	private Date startDate;
	private Date endDate;

	/**
	 * Sends the completed-jobs request on a worker thread after showing progress dialog 0. A true
	 * return only means the request went out; the job list arrives later in
	 * HistoryJobsState.Callback. On a false return or any exception, this method instead dismisses
	 * the dialog, re-enables the button and shows an error toast.
	 */
	private void getAllCompletedJobs() {
		showDialog(0);

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Both bounds are sent as text in day/month/two-digit-year form with the time,
					// so the end bound carries 23:59:59.
					String sDate = DateUtil.toStringFormattedDateTime(startDate,
							"dd/MM/yy HH:mm:ss");
					String eDate = DateUtil.toStringFormattedDateTime(endDate,
							"dd/MM/yy HH:mm:ss");
					if (!historyJobsState.getServiceBinder().GetAllCompletedJobs(0, 0, sDate, eDate)) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									// dismissDialog throws IllegalArgumentException when dialog 0
									// was never shown through showDialog; that is ignored here and
									// in the other handlers.
									dismissDialog(0);
								} catch (IllegalArgumentException e) {
									// Do nothing.
								}

								btnGetHistoryJobs.setEnabled(true);
								Toast.makeText(getApplicationContext(),
										getText(R.string.Unable_to_connect_server), Toast.LENGTH_LONG).show();
							}
						});
					}
				} catch (ParseException e) {
					Log.e(TAG, e.getMessage());

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								dismissDialog(0);
							} catch (IllegalArgumentException e) {
								// Do nothing.
							}

							btnGetHistoryJobs.setEnabled(true);
							Toast.makeText(getApplicationContext(),
									getText(R.string.Unable_to_connect_server), Toast.LENGTH_LONG).show();
						}
					});
				}  catch (Exception e) {
					Log.e(TAG, e.getMessage());

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								dismissDialog(0);
							} catch (IllegalArgumentException e) {
								// Do nothing.
							}

							btnGetHistoryJobs.setEnabled(true);
							Toast.makeText(getApplicationContext(),
									getText(R.string.Unable_to_connect_server), Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}, "getAllCompletedJobs");
		thread.start();
	}

	/**
	 * Job whose details are requested. The long-press handler sets it right before
	 * GetJobDetailsToShow, and that method's worker thread reads it.
	 */
	int jobId = 0;

	/**
	 * Requests the details of the job in jobId on a worker thread. Success is reported later
	 * through Callback and JobDetailsUpdate. Only a false return from the binder is handled here,
	 * by dismissing the progress dialog and showing an error toast. No button is disabled, so each
	 * long press starts its own request.
	 */
	private void GetJobDetailsToShow() {
		showDialog(0);
		try {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					if (!historyJobsState.getServiceBinder().GetJobDetailsToShow(jobId)) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									dismissDialog(0);
								} catch (IllegalArgumentException e) {
									// Do nothing.
								}
								Toast.makeText(getApplicationContext(),
										getText(R.string.Unable_to_connect_server), Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			});
			thread.start();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * Builds the dialogs shown by showDialog: the two date pickers, seeded from the stored start
	 * or end year, month and day, and progress dialog 0, which both network requests use. Any
	 * other id gives null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case START_DATE_DIALOG_ID:
			return new DatePickerDialog(this, startDateSetListener, startYear, startMonth, startDay);
		case END_DATE_DIALOG_ID:
			return new DatePickerDialog(this, endDateSetListener, endYear, endMonth, endDay);
		case 0: {
			ProgressDialog progressDialog = new ProgressDialog(this);

			switch (id) {
			case 0:
				progressDialog.setMessage("Loading History Jobs...");
				break;
			default:
				break;
			}

			progressDialog.setIndeterminate(true);
			// Cancelable, so Back hides the dialog while the request keeps running on its thread.
			progressDialog.setCancelable(true);
			return progressDialog;
		}
		default:
			break;
		}
		return null;
	}

	/**
	 * Called from onServiceConnected, so it runs on every connection, which happens on each
	 * onStart. It resets both pickers to today, refreshes their labels and attaches the click
	 * listeners again.
	 */
	protected void registeredUIEventHandlers() {
		// initialize the date fields with the current date
		final Calendar c = Calendar.getInstance();
		startYear = c.get(Calendar.YEAR);
		endYear = c.get(Calendar.YEAR);
		startMonth = c.get(Calendar.MONTH);
		endMonth = c.get(Calendar.MONTH);
		startDay = c.get(Calendar.DAY_OF_MONTH);
		endDay = c.get(Calendar.DAY_OF_MONTH);
		// These calls also set startDate and endDate, which the Get button needs before its first
		// click.
		updateStartDateDisplay();
		updateEndDateDisplay();

		btnGetHistoryJobs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rejects ranges longer than 10 days, and ranges whose end comes before the start,
				// as DateUtil measures them, before any request is sent.
				if (DateUtil.getDifferenceInDays(startDate, endDate) > 10) {
					Toast.makeText(getApplicationContext(), "Date range must be within 10 days.", Toast.LENGTH_LONG)
							.show();
					return;
				}

				if (DateUtil.getDifferenceInDays(startDate, endDate) < 0) {
					Toast.makeText(getApplicationContext(), "Invalid date range!", Toast.LENGTH_LONG).show();
					return;
				}

				// Disabled while the request is in flight; the failure paths in
				// getAllCompletedJobs and the update in historyJobsUpdate enable it again.
				btnGetHistoryJobs.setEnabled(false);
				getAllCompletedJobs();
			}
		});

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
	 * Exactly one of these is true at a time: range picker (first), job list (second) or job
	 * detail (third). Every method that changes layout visibility sets all three.
	 */
	private boolean isFirstLayout = true;
	private boolean isSecondLayout = false;
	private boolean isThirdLayout = false;

	/**
	 * Dialog ids for onCreateDialog; id 0 is the progress dialog.
	 */
	private final int START_DATE_DIALOG_ID = 1;
	private final int END_DATE_DIALOG_ID = 2;

	/**
	 * Picker values in Calendar form, where the month is zero-based, so 0 means January.
	 */
	private int startYear;
	private int startMonth;
	private int startDay;
	private int endYear;
	private int endMonth;
	private int endDay;

	/**
	 * Stores the picked start day and rebuilds startDate and its label; endDateSetListener does
	 * the same for the end.
	 */
	private DatePickerDialog.OnDateSetListener startDateSetListener =
			new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker view, int year,
									  int monthOfYear, int dayOfMonth) {
					startYear = year;
					startMonth = monthOfYear;
					startDay = dayOfMonth;
					updateStartDateDisplay();
				}
			};

	private DatePickerDialog.OnDateSetListener endDateSetListener =
			new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker view, int year,
									  int monthOfYear, int dayOfMonth) {
					endYear = year;
					endMonth = monthOfYear;
					endDay = dayOfMonth;
					updateEndDateDisplay();
				}
			};

    /**
     * Rebuilds startDate at the start of the picked day and labels the button day-month-year. The
     * month is shifted from zero-based to 1..12 and padded to two digits, but the day is not
     * padded: day 5 with month index 2 shows as 5-03 followed by the year.
     */
    private void updateStartDateDisplay() {
		startDate = new Date(startYear, startMonth, startDay);
		String month = "";
		if((startMonth + 1)<= 9) {
			month = "0"+String.valueOf(startMonth+1);
		} else {
			month = String.valueOf(startMonth+1);
		}
		btnStartDate.setText(
				new StringBuilder()
						.append(startDay).append("-")
						.append(month).append("-")
						.append(startYear));
	}

	private void updateEndDateDisplay() {
		// The end bound is 23:59:59 of the picked day, so a start and end on the same day cover
		// that whole day.
		endDate = new Date(endYear, endMonth, endDay, 23, 59, 59);
		String month = "";
		if((endMonth + 1)<= 9) {
			month = "0"+String.valueOf(endMonth+1);
		} else {
			month = String.valueOf(endMonth+1);
		}
		btnEndDate.setText(
				new StringBuilder()
						.append(endDay).append("-")
						.append(month).append("-")
						.append(endYear));
	}

	/**
	 * Steps back one level based on the flags. The three checks run in order within one call, so
	 * their order matters. The detail branch, which sets the list flag, comes after the list
	 * branch, so one press goes from detail to list and no further. From the range picker the
	 * activity finishes, and the flags it sets make the later checks false.
	 */
	@Override
	public void onBackPressed() {
		if(isFirstLayout) {
			isThirdLayout = false;
			isSecondLayout = false;
			isFirstLayout = true;
			finish();
		}
		if (isSecondLayout) {
			isThirdLayout = false;
			isSecondLayout = false;
			isFirstLayout = true;
			historyJobsLayout.setVisibility(View.GONE);
			jobHistoryRangeLayout.setVisibility(View.VISIBLE);
		}
		if (isThirdLayout) {
			isThirdLayout = false;
			isSecondLayout = true;
			isFirstLayout = false;
			HistoryJobDetailLayout.setVisibility(View.GONE);
			historyJobsLayout.setVisibility(View.VISIBLE);
		}
	}

	void doBind(ServiceConnection serviceConnection) {
		// BIND_AUTO_CREATE creates the service if it is not running; the connection itself is
		// reported to HistoryJobsState.onServiceConnected.
		isBinded = bindService(new Intent(getApplicationContext(), NetworkService.class), serviceConnection,
				Context.BIND_AUTO_CREATE);
		Log.v(TAG, "Service bind result = " + isBinded);
	}

	void doUnbind(ServiceConnection serviceConnection) {
		if (isBinded == true) {
			// Detach our existing connection.
			historyJobsState.unregisterCallback();
			// The connection is released only after the callback is unregistered, and isBinded is
			// then cleared so a later onStop does not unbind twice.
			unbindService(serviceConnection);
			isBinded = false;
			Log.v(TAG, "Service unbind result = " + isBinded);
		}
	}

	@Override
	protected void onPause() {
		// Records this activity's class name with the application on pause; onDestroy removes it.
		CMSApplication.setCurrentAcitvityName(getClass().getName());
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.v(TAG, "onStart");
		// Binding here and unbinding in onStop ties the connection to visibility, and each
		// rebinding runs registeredUIEventHandlers again.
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
		// Closes the callback and drops the reference; onStop has already unbound it by this
		// point.
		historyJobsState.close();
		historyJobsState = null;

		CMSApplication.removeCurrentAcitvityName(getClass().getName());
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The search item returns to the range picker from either the list or the detail view,
		// hiding both. Every item returns true, marking it as handled.
		if (id == R.id.itemSearch) {
			isThirdLayout = false;
			isSecondLayout = false;
			isFirstLayout = true;
			HistoryJobDetailLayout.setVisibility(View.GONE);
			historyJobsLayout.setVisibility(View.GONE);
			jobHistoryRangeLayout.setVisibility(View.VISIBLE);
		}
		return true;
	}

	/**
	 * Socket callback and ServiceConnection for the activity. It is static and keeps the activity
	 * in a field, set by the constructor or attach, and forwards every response to that activity's
	 * methods.
	 */
	static class HistoryJobsState extends AbstractSocketCallback {
		EarningsActivity activity = null;

		public HistoryJobsState(SocketOperations operation, EarningsActivity activity) {
			super(operation, activity, true);
			this.activity = activity;
		}

		void attach(EarningsActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The parent handles the connection first, and only then are the activity's click
			// handlers registered, so the buttons work only once the service has connected.
			super.onServiceConnected(className, service);
			activity.registeredUIEventHandlers();
		}

		@Override
		public void Callback(SocketOperationMessage message, SocketOperations operation) {
			switch (operation) {
			case GetJobDetailsToShow:
				try {
					if (message.getJsonObject().getBoolean("success")) {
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
					if (message.getJsonObject().getBoolean("success")) {
						// An empty dataset arrives as the literal text <DS />; the total is then
						// shown as 0.0 without parsing.
						if (message.getJsonObject().getString("jobs").contentEquals("<DS />") ) {
							activity.historyJobs.clear();
							activity.runOnUiThread(() -> activity.tvTotalDriverEarnings.setText("" + 0.0));
							activity.historyJobsUpdate(false);
						} else {
							activity.historyJobs.clear();
							activity.loadEarningsJobs(message.getJsonObject());
							activity.historyJobsUpdate(true);
							// Sums DriverEarning over the parsed jobs, skipping the N/A
							// placeholder that addHistoryJob uses for a missing value. For
							// example, 12.5, N/A and 7 give 19.5. Any other value must parse as a
							// double.
							double driverEarnings = 0.0;
							for (JobHistory jobHistory : activity.historyJobs){
								if (!jobHistory.driverEarnings.equals("N/A"))
									driverEarnings += Double.parseDouble(jobHistory.driverEarnings);
							}
							// Copied into a final local because the lambda can capture only
							// effectively final values.
							final double total = driverEarnings;
							activity.runOnUiThread(() -> activity.tvTotalDriverEarnings.setText(""+total));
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
				Log.d(TAG, "Not implemented Socket Operation : " + operation);
			}
		}

	}

	/**
	 * Posts the result to the main thread. It re-enables the Get button, dismisses the progress
	 * dialog and rebuilds the list in both cases, so an empty result still shows an empty list;
	 * success only chooses the toast.
	 */
	public void historyJobsUpdate(final boolean success) {
		try {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					btnGetHistoryJobs.setEnabled(true);
					btnGetHistoryJobs.invalidate();

					try {
						dismissDialog(0);
					} catch (IllegalArgumentException e) {
						// Do nothing.
					}

					if (success) {
						updateHistoryJobAdapter();
						Toast.makeText(getApplicationContext(), getText(R.string.Long_press_to_view_Job_details),
								Toast.LENGTH_SHORT).show();

					} else {
						updateHistoryJobAdapter();
						Toast.makeText(getApplicationContext(), getText(R.string.No_Completed_job_Available),
								Toast.LENGTH_SHORT).show();
					}
				}
			});

		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Shows the details on the main thread after dismissing the progress dialog. A JSON error
	 * while filling the views is only logged, and since updateJobDetails switches layouts last,
	 * the previous layout then stays in place.
	 */
	public void JobDetailsUpdate(final JSONObject jsonObject, final boolean success) {
		try {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					try {
						dismissDialog(0);
					} catch (IllegalArgumentException e) {
						// Do nothing.
					}

					if (success) {
						try {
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

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Fills the detail view from the response, using N/A for any missing field, then switches to
	 * the detail layout. Address parts use optString, so a missing part becomes empty text: a
	 * Source with no SourcePostCode shows the source followed by a space.
	 */
	private void updateJobDetails(JSONObject jsonObject) throws NullPointerException, JSONException {
		if (jsonObject.has("CustomerName")) {
			tvCustomerNameHistoryJobDetails.setText(jsonObject.getString("CustomerName"));
		} else {
			tvCustomerNameHistoryJobDetails.setText("N/A");
		}

		if (jsonObject.has("Source") || jsonObject.has("SourcePostCode")) {
			String pickup = jsonObject.optString("Source") + " " + jsonObject.optString("SourcePostCode");
			tvPickupHistoryJobDetails.setText(pickup);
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

		// Fare is shown only when both Fare and PaymentMode are present, and Account payments show
		// N/A unless the account-fare setting is on.
		if (jsonObject.has("Fare") && jsonObject.has("PaymentMode")) {
			if (!PDASettings.is_ShowAccountFare() && jsonObject.getString("PaymentMode").trim().equalsIgnoreCase("Account")) {
				tvFareHistoryJobDetails.setText("N/A");
			} else {
				tvFareHistoryJobDetails.setText(jsonObject.getString("Fare"));
			}
		} else {
			tvFareHistoryJobDetails.setText("N/A");
		}

		isThirdLayout = true;
		isSecondLayout = false;
		isFirstLayout = false;
		HistoryJobDetailLayout.setVisibility(View.VISIBLE);
		historyJobsLayout.setVisibility(View.GONE);
		jobHistoryRangeLayout.setVisibility(View.GONE);
	}

	/**
	 * Switches to the list layout and binds a new adapter over historyJobs itself, so the list
	 * shows whatever the last load left in it.
	 */
	private void updateHistoryJobAdapter() {
		isThirdLayout = false;
		isSecondLayout = true;
		isFirstLayout = false;
		HistoryJobDetailLayout.setVisibility(View.GONE);
		historyJobsLayout.setVisibility(View.VISIBLE);
		jobHistoryRangeLayout.setVisibility(View.GONE);
		m_adapter = new JobEarningAdapter(this, R.layout.job_history_row, historyJobs);
		listView.setAdapter(m_adapter);
		numberOfJobs = historyJobs.size();
	}

	// -------------------------LIst Adapter Class-------------------------------------------------//

	private class JobEarningAdapter extends ArrayAdapter<JobHistory> {

		/**
		 * The same list object as historyJobs, passed in by updateHistoryJobAdapter.
		 */
		private ArrayList<JobHistory> items;

		public JobEarningAdapter(Context context, int textViewResourceId, ArrayList<JobHistory> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) EarningsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.job_earning_row, null);
			}

			final JobHistory history = items.get(position);
			if (history != null) {
				TextView tvCustomerName = (TextView) v.findViewById(R.id.tvJobHistoryCustomerName);
				TextView tvTime = (TextView) v.findViewById(R.id.tvJobHistoryTime);
				TextView tvPickup = (TextView) v.findViewById(R.id.tvJobHistoryPickup);
				TextView tvDestination = (TextView) v.findViewById(R.id.tvJobHistoryDestination);
				TextView txtDriverEarnings = (TextView) v.findViewById(R.id.txt_driver_earnings);

				if (tvCustomerName != null) {
					tvCustomerName.setText(history.CustomerName);
				}
				if (tvTime != null) {
					// show only HH:mm; shorter values such as "N/A" are shown as they are
					tvTime.setText(history.Time.length() >= 5 ? history.Time.subSequence(0, 5) : history.Time);
				}
				if (tvPickup != null) {
					tvPickup.setText(history.PickupAddress);
				}
				if (tvDestination != null) {
					tvDestination.setText(history.DestinationAddress);
				}
				txtDriverEarnings.setText(history.driverEarnings);
			}

			// A new listener is set on every bind, replacing the one from the row's previous
			// position. A long press stores the job id before GetJobDetailsToShow starts its
			// thread. It also fills the detail view's earnings and date-time from the list entry.
			// Returning false leaves the event unconsumed.
			v.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View arg0) {
					JobHistory historyJob = historyJobs.get(position);
					jobId = historyJob.JobId;
					GetJobDetailsToShow();
					tvEarningsHistoryJobDetails.setText(historyJob.driverEarnings+"");
					tvDateTimeHistoryJobDetails.setText(historyJob.date + " " + historyJob.Time);
					return false;
				}
			});

			return v;
		}
	}

	/**
	 * Parses the XML in the response's jobs field and appends one JobHistory per CJ element to
	 * historyJobs. Each element is serialized back to text, converted by XML.toJSONObject, and the
	 * value under CJ is handed to addHistoryJob. A parse or JSON error is logged and stops the
	 * loop, keeping the jobs already added.
	 */
	private void loadEarningsJobs(JSONObject jsonObject) throws NullPointerException {
		if (jsonObject == null) {
			throw new NullPointerException("jsonObject cannot be null.");
		}

		try {
			String jobs = jsonObject.getString("jobs");
			// Parsing is skipped when jobs is empty or the literal </DS>.
			if (!(jobs.compareTo("</DS>") == 0 || jobs.equals(""))) {
				DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				InputSource source = new InputSource();
				source.setCharacterStream(new StringReader(jobs));
				Document doc = db.parse(source);
				NodeList nodeList = doc.getElementsByTagName("CJ");

				for (int i = 0; i < nodeList.getLength(); i++) {
					StringWriter sw = new StringWriter();
					Transformer transformer = TransformerFactory.newInstance().newTransformer();
					transformer.transform(new DOMSource(nodeList.item(i)), new StreamResult(sw));

					JSONObject json = XML.toJSONObject(sw.toString());
					addHistoryJob(json.getString("CJ"));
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
	 * Builds a JobHistory from one job's JSON and appends it. A missing Id becomes 0 and any other
	 * missing field becomes N/A, the placeholder that the earnings total skips and the rows
	 * display as is.
	 */
	private void addHistoryJob(String jsonString) throws JSONException {
		JobHistory historyJob = null;

		historyJob = new JobHistory();
		JSONObject json = (JSONObject) new JSONTokener(jsonString).nextValue();
		if (json == null) {
			throw new JSONException("JSON string is not valid.");
		}
		historyJob.JobId = json.has("Id") ? json.getInt("Id") : 0;
		historyJob.CustomerName = json.has("CustomerName") ? json.getString("CustomerName") : "N/A";
		historyJob.Time = json.has("Time") ? json.getString("Time") : "N/A";
		historyJob.PickupAddress = json.has("Source") ? json.getString("Source") : "N/A";
		historyJob.DestinationAddress = json.has("Destination") ? json.getString("Destination") : "N/A";
		historyJob.driverEarnings = json .has("DriverEarning") ? json.getString("DriverEarning") : "N/A";
		historyJob.date = json.has("Date") ? json.getString("Date") : "N/A";
		historyJobs.add(historyJob);
	}
}
