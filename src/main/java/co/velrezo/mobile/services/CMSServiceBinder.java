/*
 * Fronts a socket link to a dispatch server for a bound NetworkService, turning UI calls into
 * MessageSenderManager requests. Login starts the socket and sends credentials, and LoginCallback
 * then loads session data, subscribes to connectivity events, flushes queued messages and starts a
 * 15-second keep-alive/GPS timer and the location poller. Each location fix is filtered by
 * distance, age and provider, sent on a short-lived thread, and checked against the current job's
 * pickup point for a near-to-pickup notification. Logout and LogoutCallback undo this by clearing
 * ClientData, PDASettings and stored preferences, stopping the timer and poller, and closing the
 * socket. Connection flags and heartbeat counters are shared between the socket listener thread,
 * the scheduler thread and callers.
 */
package co.velrezo.mobile.services;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.preference.PreferenceManager;

import co.velrezo.cms_common.logcat.Log;
import co.velrezo.cms_common.util.DateUtil;
import co.velrezo.mobile.CMSPreferencesUtil;
import co.velrezo.mobile.ConnectivityManagerHelper;
import co.velrezo.mobile.ISocketOperationCallback;
import co.velrezo.mobile.R;
import co.velrezo.mobile.SocketOperationMessage;
import co.velrezo.mobile.data.ClientData;
import co.velrezo.mobile.data.CreditCardInfo;
import co.velrezo.mobile.data.Job;
import co.velrezo.mobile.data.JobStatus;
import co.velrezo.mobile.data.PDASettings;
import co.velrezo.mobile.listeners.OnSocketConnectivityStateListener;
import co.velrezo.mobile.listeners.SocketStatusChangeEvent;
import co.velrezo.mobile.locationpoller.ICmsLocationProvider;
import co.velrezo.mobile.locationpoller.LocationPollerHelper;
import co.velrezo.mobile.locationpoller.LocationPollerResult;
import co.velrezo.mobile.locationpoller.OnLocationChangeListener;
import co.velrezo.mobile.messages.MessageReceiverManager;
import co.velrezo.mobile.messages.MessageSenderManager;
import co.velrezo.mobile.socket.NBSocketChannel;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most public methods pass straight through to MessageSenderManager and return its boolean, with
 * the call number taken from ClientData where the request needs it.
 */
public class CMSServiceBinder extends Binder {

	private static final String TAG = "CMSServiceBinder";

	private static final String Wifi_Lock_TAG = "MyWifiLockTag";

	/**
	 * Owning service, used as the Context for preferences, strings, notifications and stopping
	 * services.
	 */
	private NetworkService service;

	/**
	 * Created in the constructor, acquired by StartServer and released by StopServer, so it is
	 * held only while a socket is running.
	 */
	private WifiManager.WifiLock wifiLock;
	private MessageReceiverManager objMessageReceiverManager;
	private MessageSenderManager objMessageSenderManager;
	/**
	 * Replaced on every StartServer and set to null by StopServer, so code reading it must handle
	 * null between those calls.
	 */
	private NBSocketChannel client;
	private Thread thSocket;

	/**
	 * Volatile because the connectivity listener and StopServer write these flags on threads other
	 * than the callers that read them.
	 */
	private volatile boolean _isInternetConnected;
	private volatile boolean _isSocketConnected;
	private ScheduledExecutorService scheduler;
	/**
	 * Handle of the periodic keep-alive task, kept so StopPinger can cancel it.
	 */
	private ScheduledFuture<?> beeperHandle;
	private ICmsLocationProvider objCmsLocationProvider;
	/**
	 * Last GPS provider state seen by checkForGPSStatus; starting at true means the first check
	 * that finds GPS off sends the marker position.
	 */
	private boolean isGpsEnable = true;
	/**
	 * Set at construction, so the first GPS check waits at least 60 seconds after the binder is
	 * created.
	 */
	private Date lastGpsCheckTime = new Date();

	/**
	 * Set once a heartbeat has gone out during the current silence; a later tick with this set may
	 * force a reconnect.
	 */
	public volatile boolean isHeartBeatStarted = false;
	/**
	 * This counts heartbeats sent during the current silence. It resets on reconnect, after a
	 * timeout, or when a received frame ends the silence.
	 */
	private int heartbeatRetry = 0;
	/**
	 * Silence in seconds before the first heartbeat; further heartbeats go out only when the
	 * silence passes each next multiple of this value.
	 */
	private static final int KEEP_ALIVE_MESSAGE_THRESHOLD = 25;
	/**
	 * Both values are reloaded from preferences by StartPinger; the timeout is in seconds,
	 * compared against the time since the last received message.
	 */
	private boolean ServerConnectivityMonitor = false;
	private int ServerConnectivityMonitorTimeout = 30;

	/**
	 * Registered with the socket channel in LoginCallback, so it reacts only to connectivity
	 * changes after a successful login.
	 */
	private OnSocketConnectivityStateListener objOnSocketConnectivityStateListener = new OnSocketConnectivityStateListener() {

		@Override
		public void SocketConnectivityStateChanged(SocketStatusChangeEvent e) {
			_isSocketConnected = e.isConnected;
			_isInternetConnected = e.isGoogleAccessible;
			if (e.isConnected) {
				// Clearing the heartbeat state here stops the silence before the reconnect from
				// triggering another forced reconnect on the next tick.
				isHeartBeatStarted = false;
				heartbeatRetry = 0;
				service.updateNotification(e.isConnected, false);

				// Re-login runs on the listener thread before the pending-message thread starts,
				// so queued messages follow the new session.
				objMessageSenderManager.reLogin(ClientData.getCallNo());
				// Messages queued while the link was down go out on the new connection.
				new Thread(new Runnable() {
					public void run() {
						objMessageSenderManager.sendPendingMessages();
					}
				}, "Pending_Message_Sender").start();
			} else {
				service.updateNotification(e.isConnected, true);
			}
		}
	};

	/**
	 * Handed to the location provider in startLocationPoller; each poll result arrives in
	 * LocationChange.
	 */
	private OnLocationChangeListener objOnLocationChangeListener = new OnLocationChangeListener() {

		@Override
		public void LocationChange(LocationPollerResult result) {
			Log.d("CMSServiceBinder", "LocationChange Started");
			try {
				Location location = result.getLocation();
				boolean isMoreAccurate = result.isMoreAccurate();

				String locationMsg = null;
				// Without a fresh fix the last known location is used; if that is also missing
				// only the error text remains and nothing is sent.
				if (location == null) {
					location = result.getLastKnownLocation();
					if (location == null) {
						locationMsg = result.getError();
						Log.e("CMSServiceBinder", "ERROR=" + locationMsg);
					} else {
						locationMsg = "TIMEOUT, lastKnown="
								+ location.toString();
					}
				} else {
					locationMsg = location.toString();
				}

				// locationMsg is null only when both locations are null and the result carries no
				// error, so this case logs and sends nothing.
				if (locationMsg == null) {
					Log.v("CMSServiceBinder", "Invalid broadcast received!");
				}

				// A latitude or longitude of exactly zero is treated as no fix and dropped.
				if (location != null && location.getLatitude() != 0
						&& location.getLongitude() != 0) {

					processCurrentLocation(location, true, isMoreAccurate);
				}
			} catch (Exception e) {
				Log.e("CMSServiceBinder", "LocationChange" + e.getMessage());
			}
		}

		// Fixes flagged as more accurate skip both filters; others must pass the distance/age
		// check and the network-provider throttle before being sent.
		private void processCurrentLocation(Location location, boolean statusCallInBackground, boolean isMoreAccurate) {
			try {
				if (!isMoreAccurate && statusCallInBackground) {
					if (!checkForDistanceThreshold(location,
							ClientData.getLocation())) {
						return;
					}

					if (!checkToSendNetworkLocation(location)) {
						return;
					}
				}

				// Sending stores this location in ClientData first, so the next distance check
				// compares against it.
				sendCurrentLocation(location);

				nearToPickupProcess(location);
			} catch (IllegalArgumentException e) {
				Log.e("CMSServiceBinder", "Location >> process : "
						+ e.getMessage());
			}
		}

		// Runs after every sent location but does nothing unless startNearToPickupProcess armed it
		// with a job snapshot.
		private synchronized void nearToPickupProcess(Location location) {
			if (!nearToPickupProcessStarted) {
				return;
			}

			Log.d("CMSServiceBinder", "nearToPickupProcess() process start!");
			if (currentJob == null) {
				Log.e("CMSServiceBinder", "nearToPickupProcess() >> currentJob is null");
				return;
			}

			try {
				Location pickupLocation = new Location("Pickup");
				pickupLocation.setLatitude(currentJob.getpickUpPoint()
						.getLatitude());
				pickupLocation.setLongitude(currentJob.getpickUpPoint()
						.getLongitude());

				// Straight-line distance in meters; with the default radius of 1000, a driver 800
				// m from pickup triggers the notification and one 1200 m away does not.
				double distance = location.distanceTo(pickupLocation);
				Log.d("CMSServiceBinder", "nearToPickupProcess() ==> distance to pickup = "
						+ distance);

				if (distance < nearToPickupRadiusInMeters) {
					// This local shadows the field: it is the client's job now, compared by id
					// with the snapshot taken when the process started.
					Job currentJob = ClientData.getCurrentJob();
					if (currentJob != null
							&& currentJob.get_Id() == CMSServiceBinder.this.currentJob
									.get_Id()) {
						Log.d("CMSServiceBinder", "nearToPickupProcess() start sending notification");

						try {
							// The process stops before the send thread starts, and the job keeps
							// its notification until the server has it: that thread disables it
							// on success and re-arms the process if the send fails.
							nearToPickupProcessStarted = false;
							sendNearToPickupNotification();
							Log.d("CMSServiceBinder", "nearToPickup complete!");
						} catch (NullPointerException npe) {
							Log.e("CMSServiceBinder", "nearToPickupProcess() NullPointerException! ");
						} catch (Exception npe) {
							Log.e("CMSServiceBinder", "nearToPickupProcess() Exception! ");
						}

					} else {
						Log.e("CMSServiceBinder", "Current Job Id not matched with Near To Pickup Job Id");
						Log.e("CMSServiceBinder", "Notification Not Send.");
						// The driver has moved to another job, so the snapshot job's notification
						// is disabled and the process ends without sending.
						stopNearToPickupProcess();
					}
				}
			} catch (Exception e) {
				Log.e("CMSServiceBinder", "nearToPickupProcess() >> "
						+ e.toString());
			}
			Log.d("CMSServiceBinder", "nearToPickupProcess() process completed!");
		}
	};
	/**
	 * Snapshot of the job being watched, taken by startNearToPickupProcess and cleared by
	 * stopNearToPickupProcess.
	 */
	private Job currentJob;
	private float nearToPickupRadiusInMeters = 1000;
	private boolean nearToPickupProcessStarted = false;

	/**
	 * Returns true when there is no previous location or when it is 60 seconds or older by its fix
	 * time; otherwise the moved distance must exceed PositionTransmitThreshold. With accuracy
	 * correction, a new accuracy of 30 and an old one of 10 give a difference of 20, halved to 10;
	 * a 60 m move against a 50 m threshold gives 60 - 10 = 50, which is not greater, so the fix is
	 * dropped.
	 */
	private boolean checkForDistanceThreshold(Location loc,
			Location lastLocation) throws IllegalArgumentException {
		Log.d("CMSServiceBinder", "checkForDistanceThreshold");
		if (loc == null) {
			throw new IllegalArgumentException(
					"Current location could not be null");
		}

		boolean isDistanceCrossed = false;
		if (lastLocation != null) {

			// Fix time is in milliseconds, so dividing by 1000 gives seconds.
			boolean timeElapsed = ((new Date().getTime() - lastLocation
					.getTime()) / 1000) >= 60;

			if (timeElapsed) {
				return true;
			}

			if (PDASettings.isEnableLocationAccuracy()) {
				int accuracyDiff = (int) (loc.getAccuracy() - lastLocation
						.getAccuracy());

				isDistanceCrossed = (lastLocation.distanceTo(loc) - accuracyDiff / 2) > PDASettings
						.get_PositionTransmitThreshold();
			} else {
				isDistanceCrossed = (lastLocation.distanceTo(loc)) > PDASettings
						.get_PositionTransmitThreshold();
			}

		} else {
			isDistanceCrossed = true;
		}
		return isDistanceCrossed;
	}

	/**
	 * Throttles only when cell-id sending is on and the fix came from neither the GPS nor the
	 * fused provider. Such a fix passes when more seconds than GPSCheckTimeInterval have passed
	 * since the last send; with an interval of 120 and 90 seconds elapsed it is dropped.
	 */
	private boolean checkToSendNetworkLocation(Location loc) {
		Log.d("CMSServiceBinder", "checkToSendNetworkLocation");
		if (loc == null) {
			throw new IllegalArgumentException(
					"Current location could not be null");
		}

		if (PDASettings.is_sendCellId()
				&& (!loc.getProvider().equals(LocationManager.GPS_PROVIDER) && !loc
				.getProvider().equals("fused"))) {
					int differenceSinceLastSend;
					int gpsCheckTimeInterval;


			try {
				Location currentLocation = ClientData.getLocation();

				// No stored location yet, so the first network fix is always allowed.
				if (currentLocation == null)
					return true;

				differenceSinceLastSend = DateUtil.getDifferenceInSecs(
						new Date(), ClientData.getLocationSendingTime());

				gpsCheckTimeInterval = PDASettings
						.get_GPSCheckTimeInterval();
			} catch (NullPointerException e) {
				Log.e("CMSServiceBinder", "checkToSendNetworkLocation >> " + e.getMessage());
				return false;
			}
			return (differenceSinceLastSend > gpsCheckTimeInterval);
		}

		return true;
	}

	/**
	 * The receiver is built first because the sender is bound to it; the Wi-Fi lock is only
	 * created here, not acquired.
	 */
	public CMSServiceBinder(NetworkService networkService, Context applicationContext) {
		this.service = networkService;
		objMessageReceiverManager = new MessageReceiverManager(networkService);
		objMessageSenderManager = new MessageSenderManager(objMessageReceiverManager, service);
		
		WifiManager wifi = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);
		// High-performance Wi-Fi lock mode is only available from API 12
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1){
			wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, Wifi_Lock_TAG);
		}else{
			wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, Wifi_Lock_TAG);
		}
	}

	/**
	 * The location is stored synchronously and sent on its own thread, so the caller is never
	 * blocked by the network.
	 */
	private void sendCurrentLocation(final Location location) {
		ClientData.setLocation(location);
		Thread thSendPosition = new Thread(new Runnable() {

			@Override
			public void run() {
				objMessageSenderManager.sendPosition(ClientData.getDriverId(),
						location, ClientData.getLocationSendingTime());
			}
		}, "sendPosition");
		thSendPosition.start();
	}

	private void sendNearToPickupNotification() {
		// Copying the field into a final local ties the result to the job that triggered it, even
		// if stopNearToPickupProcess clears the field meanwhile.
		final Job job = currentJob;

		Thread thSendNearToPickupStatus = new Thread(new Runnable() {

			@Override
			public void run() {
				if (NearToPickup()) {
					job.DisableNearToPickupNotification();
					Log.d("CMSServiceBinder", "sendNearToPickupNotification() >> notification successfull");
				} else {
					Log.e("CMSServiceBinder", "sendNearToPickupNotification() >> nearToPickup Notification call to server failed");
					// Re-arming re-reads the current job and starts only if its notification is
					// still enabled, so the next fix inside the radius retries.
					startNearToPickupProcess();
				}
			}
		}, "sendNearToPickupNotification");
		thSendNearToPickupStatus.start();
	}

	public NetworkService getService() {
		return service;
	}

	public boolean sendPendingMessages() {
		return objMessageSenderManager.sendPendingMessages();
	}

	public boolean registerCallback(
			ISocketOperationCallback<SocketOperationMessage> objISocketOperationCallback) {
		return objMessageReceiverManager.addCallback(objISocketOperationCallback);
	}

	public boolean isSocketConnected() {
		return _isSocketConnected;
	}

	public boolean isInternetConnected() {
		return _isInternetConnected;
	}

	public boolean unregisterCallback(
			ISocketOperationCallback<SocketOperationMessage> objISocketOperationCallback) {
		return objMessageReceiverManager.removeCallback(objISocketOperationCallback);
	}

	/**
	 * Throws NetworkErrorException before touching any state when there is no internet.
	 * Credentials go into ClientData, a fresh socket is started, and the login request is sent; a
	 * failed login stops the socket again. Both connection flags are set from the login result,
	 * not from the socket's own state.
	 */
	public boolean Login(String callNo, String password, String androidId, String appVersion, String modelNo, String androidVersionNo) throws NetworkErrorException {
		boolean isLogin;

		if (!ConnectivityManagerHelper.isInternetConnected(service)) {
			throw new NetworkErrorException(service.getString(R.string.internet_not_connected));
		}

		ClientData.setCallNo(callNo);
		ClientData.setPassword(password);

		StartServer(false);
		isLogin = objMessageSenderManager.login( callNo,  password,  androidId,  appVersion, modelNo, androidVersionNo);

		if(!isLogin){
			Log.e("CMSServiceBinder", "Login >> unable to login.");
			StopServer(false);
		}
		_isSocketConnected = isLogin;
		_isInternetConnected = isLogin;
		return isLogin;
	}

	public boolean addConnectivityListener(
			OnSocketConnectivityStateListener listener) {
		// Returns false while no channel exists, that is before StartServer or after StopServer.
		return (client == null) ? false
				: client.addOnSocketConnectivityStateListener(listener);
	}

	public boolean removeConnectivityListener(
			OnSocketConnectivityStateListener listener) {
		return (client == null) ? false
				: client.removeOnSocketConnectivityStateListener(listener);
	}

	/**
	 * Needs the channel created by StartServer. Session data is loaded first (driver id, optional
	 * discounts, jobs, vehicle flag, settings), so the listener, message flush, pinger and poller
	 * start against filled-in state. A missing driverId or jobs key throws JSONException and
	 * leaves the later steps undone.
	 */
	public void LoginCallback(JSONObject response) throws JSONException {
		ClientData.setIsLogin(true);
		ClientData.setDriverId(response.getInt("driverId"));
		ClientData.setBinder(this);
		if(response.has("MileageDiscountRates")) {
			ClientData.loadDiscounts(response.getString("MileageDiscountRates"));
		}
		ClientData.loadJobs(response.getString("jobs"), false);
		ClientData.setVehicleAssigned(getVehicleFromPref());
		PDASettings.loadSettings(response);
		service.updateNotification(true, false);

		client.addOnSocketConnectivityStateListener(objOnSocketConnectivityStateListener);

		Thread thPendingMessages = new Thread(new Runnable() {
			public void run() {
				objMessageSenderManager.sendPendingMessages();
			}
		}, "Pending_Message_Sender");
		thPendingMessages.start();

		try {
			// Waits at most 10 seconds for queued messages before starting the pinger and poller;
			// an interrupt only ends the wait early.
			thPendingMessages.join(1000 * 10);
		} catch (InterruptedException e) {
		}
		StartPinger();
		startLocationPoller();
	}

	/**
	 * Reads the flag removed by clearVehicle; false when it was never stored.
	 */
	private boolean getVehicleFromPref() {
		return service.getSharedPreferences(
				"Vehicle", Context.MODE_PRIVATE).getBoolean("assign", false);
	}

	/**
	 * Local data and services are cleared whatever the server answers; the server result is only
	 * returned.
	 */
	public boolean Logout() {
		boolean flag = objMessageSenderManager.logout(ClientData.getCallNo());
		clearDataAndServices();
		ClientData.setIsLogin(false);
		return flag;
	}

	/**
	 * Clears session data and stored credentials before stopping the timer and poller, so a tick
	 * running during teardown may see empty ClientData.
	 */
	private void clearDataAndServices() {
		ClientData.reset();
		PDASettings.reset();
		clearLogin();
		clearVehicle();
		StopPinger();
		stopLocationPoller();
	}

	/**
	 * Callbacks are removed first so no registered receiver gets messages during teardown; any
	 * exception is logged so the exit log still runs.
	 */
	public void LogoutCallback() {
		try {
			Log.i(TAG, "In LogoutCallback");
			objMessageReceiverManager.clearCallbacks();
			clearDataAndServices();
			service.updateNotification(false, false);
			service.stopService(new Intent(service,ChatHeadService.class));
			StopServer(false);
		} catch (Exception e) {
			Log.e(TAG, "LogoutCallback >> ",e);
		}
		Log.i(TAG, "Out LogoutCallback");
	}

	public void clearLogin() {
		SharedPreferences settings = service.getSharedPreferences(
				"Credentials", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("callNo");
		editor.remove("password");
		editor.remove("maskNumber");
		editor.commit();
		Log.d("CMSServiceBinder", "Login info clear from preferences.");
	}

	public void clearVehicle() {
		SharedPreferences settings = service.getSharedPreferences(
				"Vehicle", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("assign");
		editor.commit();

		Log.d("CMSServiceBinder", "Vehicle info clear from preferences.");
	}

	/**
	 * Full teardown runs first; killing the process in finally ends it even if System.exit throws.
	 */
	public void exitApplication() {
		LogoutCallback();

		try {
			Intent serviceIntent = new Intent("co.velrezo.mobile.services.FOREGROUND");
			serviceIntent.setClass(service, NetworkService.class);
			service.getApplication().stopService(serviceIntent);
			Log.close();
			System.exit(0);
		} finally {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	public boolean ChangePassword(String newPassword) {
		return objMessageSenderManager.changePassword(newPassword);
	}

	public boolean SendMessageToAgent( String messageText) {
		return objMessageSenderManager.sendMessageToAgent(messageText,ClientData.getCallNo());
	}

	public boolean JobAcceptOrReject( boolean acceptOrReject, int jobId) {
		return objMessageSenderManager.sendDriversResponseToJobOffer(acceptOrReject, ClientData.getCallNo() ,jobId);
	}

	public boolean UpdateJobStatus(JobStatus jobStatus, int jobId, boolean noResend) {
		return objMessageSenderManager.updateJobStatus(jobStatus, jobId, noResend);
	}

	public boolean UpdateJobStatusNoShow(int jobId, boolean noResend) {
		return objMessageSenderManager.updateJobStatusNoShow(jobId,noResend);
	}

	public boolean BidForJob(int JobId) {
		return objMessageSenderManager.bidForJob(JobId);
	}

	public boolean heartBeat() {
		return objMessageSenderManager.heartBeat(ClientData.getCallNo());
	}

	public boolean heartBeat(String KeepAliveMsgType) {
		return objMessageSenderManager.heartBeat( ClientData.getCallNo(),KeepAliveMsgType);
	}

	public boolean updateStatus(int jobId, int currentDestination) {
		return objMessageSenderManager.updateStatus( jobId, currentDestination,ClientData.getCallNo());
	}

	public boolean ActivatePanicMode() {
		return objMessageSenderManager.activatePanicMode(ClientData.getCallNo());
	}

	public boolean DriverStatus(String Code) {
		return objMessageSenderManager.driverStatus(Code);
	}

	public boolean GetAllCompletedJobs(long fromDate, long toDate,
			String strStartDate, String strEndDate) {
		return objMessageSenderManager.getAllCompletedJobs(fromDate,toDate,strStartDate,strEndDate);
	}

	public boolean GetJobDetailsToShow( int jobId) {
		return objMessageSenderManager.getJobDetailsToShow(jobId);
	}

	public boolean GetAllAvailableBiddingJobs() {
		return objMessageSenderManager.getAllAvailableBiddingJobs();
	}

	public boolean GetAvailableBiddingJobsByZone() {
		return objMessageSenderManager.getAvailableBiddingJobsByZone();
	}

	public boolean GetAllVehicles() {
		return objMessageSenderManager.getAllVehicles();
	}

	public boolean GetCurrentZoneDrivers() {
		return objMessageSenderManager.getCurrentZoneDrivers();
	}

	public boolean SendWaitingSMS(String mobileNo) {
		return objMessageSenderManager.sendWaitingSMS(mobileNo);
	}

	public boolean SendCallServerMsg( int jobId, String number,String type) {
		return objMessageSenderManager.sendCallServerMsg(jobId, number, type);
	}

	public boolean CreditCardPayment( CreditCardInfo objCreditCardInfo) {
		return objMessageSenderManager.creditCardPayment(objCreditCardInfo);
	}

	public boolean GetCCDetailsToShow( int jobId) {
		return objMessageSenderManager.getCCDetailsToShow(jobId);
	}

	/**
	 * Uses the last stored location and sending time, which may be null before any fix has been
	 * sent.
	 */
	public boolean driverQueuePosition( boolean refresh) {

		Location location = ClientData.getLocation();
		Date locationSendingTime = ClientData.getLocationSendingTime();
		return objMessageSenderManager.driverQueuePosition(
				ClientData.getDriverId(), location, locationSendingTime,refresh, ClientData.getCallNo());
	}

	public boolean GetVehicleDetails() {
		return objMessageSenderManager.getVehicleDetails();
	}

	public boolean CreateHackneyJob(String vehicleDescription, double fare,
			double lat, double lon, String address,
			String suburb,String postCode) {
		return objMessageSenderManager.createHackneyJob(vehicleDescription,fare,lat, lon,address,suburb, postCode);
	}

	public boolean AddNewPlace( String placeName,double latitude, double longitude) {
		return objMessageSenderManager.addNewPlace(placeName, latitude, longitude);
	}

	/**
	 * Builds the address from ClientData's current Address. The first line counts as the house
	 * part only when the Address has at least two lines: "12 High St" and "Town" give "12 High St,
	 * Town", a single-line Address gives just "Town". All three fields stay null when no Address
	 * is available.
	 */
	public boolean SaveDestination( int jobId, double destinationLatitude,double destinationLongitude) {
		String strPremises = null, destinationAddress=null, postalCode=null;

		Address objAddress = ClientData.getAddress(service);
		if(objAddress!=null){
			String houseNumber = "";
			if(objAddress.getMaxAddressLineIndex() > 0){
				houseNumber = objAddress.getAddressLine(0);
			}
			destinationAddress = houseNumber.isEmpty()?
					String.format("%s",objAddress.getLocality()):
						String.format("%s, %s", houseNumber,objAddress.getLocality());
					postalCode = objAddress.getPostalCode();
					strPremises = objAddress.getPremises();
			
			
		}
		
		return objMessageSenderManager.saveDestination(jobId, destinationLatitude,destinationLongitude,strPremises,destinationAddress,postalCode);
	}

	public boolean getAllCurrentJobs() {
		return objMessageSenderManager.getAllCurrentJobs(ClientData.getCallNo());
	}

	public boolean PdaUpdateInformation() {
		return objMessageSenderManager.pdaUpdateInformation();
	}

	public boolean AssignVehicle( int vehicleId) {
		return objMessageSenderManager.assignVehicle(vehicleId);
	}

	public boolean VerifyAssignedVehicle() {
		return objMessageSenderManager.verifyAssignedVehicle(ClientData.getCallNo());
	}

	public boolean SoonToClear(boolean bSoonToClear) {
		return objMessageSenderManager.soonToClear(bSoonToClear);
	}

	public boolean NearToPickup() {
		return objMessageSenderManager.NearToPickup();
	}

	/**
	 * Stops any previous socket first, which can block up to 30 seconds while the old thread ends.
	 * The Wi-Fi lock is taken before the port preference is parsed, so a non-numeric port throws
	 * NumberFormatException with the lock held.
	 */
	public void StartServer(boolean forceStart) {
		StopServer(forceStart);

		if (!wifiLock.isHeld()) {
			wifiLock.acquire();
		}

		SharedPreferences objPrefs = PreferenceManager.getDefaultSharedPreferences(service.getBaseContext());
		String serverIP = objPrefs.getString(service.getString(R.string.pref_network_ip_key),
				service.getDefaultServer());
		int serverPort = Integer.parseInt(objPrefs.getString(service.getString(R.string.pref_network_port_key),
				service.getDefaultPort()));

		Log.d("CMSServiceBinder", "Connecting to " + serverIP + " : " + serverPort);

		if (client != null) {
			client.close(false);
		}
		// StopServer releases this shared instance through closeInstance, so the two calls must
		// stay paired.
		client = NBSocketChannel.getInstance(serverIP, serverPort);
		client.SetReceiver(objMessageReceiverManager);
		// The sender writes through the new channel from here on.
		objMessageSenderManager.setSocketChannel(client);

		startSocketThread();
	}

	/**
	 * Polls once per second for up to 30 seconds without interrupting the thread; after that a new
	 * thread starts even if the old one is still running.
	 */
	private void closeSocketThread() {
		try {
			// Wait up to 30 seconds for a running socket thread to finish
			if (thSocket != null && thSocket.isAlive()) {
				int attempt = 30;
				while (thSocket.isAlive() && attempt-- > 0) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Log.e("CMSServiceBinder", "StopServer closing >> " + e.getMessage());
					}
				}
			}
		} catch (Exception exeption) {
		} catch (Error e){}
	}

	private void startSocketThread() {
		closeSocketThread();
		thSocket = new Thread(client);
		thSocket.setName("NBSocketChannel_Thread");
		// As a daemon thread it does not keep the process alive on its own.
		thSocket.setDaemon(true);
		thSocket.start();
		Log.d("CMSServiceBinder", "Socket process has started");
	}

	/**
	 * Acts when a heartbeat timed out or the socket thread has died, but only while logged in with
	 * a channel that reports connected. It closes the socket and runs the same channel on a new
	 * thread.
	 */
	private void reconnectServerSocket(boolean isHeartbeatCallbackTimeout) {
		Log.d("CMSServiceBinder", "reconnectServerSocket");
		if (isHeartbeatCallbackTimeout
				|| (thSocket != null && !thSocket.isAlive())) {

			if (ClientData.getIsLogin() && client != null
					&& client.isConnected()) {

				client.closeSocket();
				startSocketThread();
				isHeartBeatStarted = false;
			} else {
				Log.d("CMSServiceBinder", "reconnectServerSocket >> thSocket is Alive");
			}

		} else {
			Log.d("CMSServiceBinder", "reconnectServerSocket >> thSocket is Alive");
		}
	}

	/**
	 * The shared channel is closed and both flags cleared before waiting up to 30 seconds for the
	 * socket thread. The finally block drops both references and releases the Wi-Fi lock even if
	 * the wait fails.
	 */
	public void StopServer(boolean forceStop) {

		try {
			NBSocketChannel.closeInstance();
		} catch (Exception e1) {
			Log.e("CMSServiceBinder", "StopServer client.close() >> "
					+ e1.getMessage());
		}

		_isSocketConnected = false;
		_isInternetConnected = false;

		try {

			if (thSocket != null && thSocket.isAlive()) {
				int attempt = 30;
				while (thSocket.isAlive() && attempt-- > 0) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Log.e("CMSServiceBinder", "StopServer closing >> " + e.getMessage());
					}
				}
			}
		} catch (Exception e) {
			Log.e("CMSServiceBinder", "StopServer >> thSocket"+e.getMessage());
		} catch (Error e) {
			Log.e("CMSServiceBinder", "StopServer >> thSocket"+e.getMessage());
		} finally {
			thSocket = null;
			client = null;

			// Release the wifi.
			try {
				if (wifiLock.isHeld()) {
					wifiLock.release();
				}
			} catch (Exception e) {
				Log.e("CMSServiceBinder", "StopServer wifiLock >> " + e.getMessage());
			}

		}

		Log.d("CMSServiceBinder", "Socket process has stopped.");
	}


	/**
	 * Runs every 15 seconds. Example with the monitor on and a 30-second timeout: at 40 seconds of
	 * silence no heartbeat has gone out yet, 40/25 = 1 exceeds a retry count of 0, so a heartbeat
	 * goes out; at 55 seconds a heartbeat is pending and 55 > 30, so the socket is reconnected.
	 * With the monitor off, heartbeats continue at 50, 75 and further multiples of 25.
	 */
	private  void keepAliveCallToServer() {
		try {
			int SecBetweenLastReceivedMessage = ClientData
					.getLastMessageRecievedTimeInSec();
			if (SecBetweenLastReceivedMessage > KEEP_ALIVE_MESSAGE_THRESHOLD) {

				if (isHeartBeatStarted && ServerConnectivityMonitor
						&& SecBetweenLastReceivedMessage > ServerConnectivityMonitorTimeout) {
					Log.w("CMSServiceBinder", "HeartBeat Callback Timeout Reconnecting Socket");
					isHeartBeatStarted = false;
					heartbeatRetry = 0;
					reconnectServerSocket(true);
				} else {

					if (client != null) {
						if (client.isConnected()) {

							// Integer division counts how many 25-second marks the silence has
							// passed, so each mark sends at most one heartbeat.
							int Threshold = SecBetweenLastReceivedMessage
									/ KEEP_ALIVE_MESSAGE_THRESHOLD;
							if (Threshold > heartbeatRetry) {
								isHeartBeatStarted = true;
								heartBeat("c");
								++heartbeatRetry;
								Log.d("CMSServiceBinder", "HeartBeat send to server");
							}

						} else {
							Log.d("CMSServiceBinder", "StartPinger >> socket disconnected, cannot send heartbeat .");
						}
					} else {
						Log.d("CMSServiceBinder", "StartPinger >> client is null");
					}
				}
			} else {
				// A frame ended the silence, so the next silence counts its heartbeats from zero.
				heartbeatRetry = 0;
				isHeartBeatStarted = false;
			}

		} catch (Exception ipEx) {
			Log.e("CMSServiceBinder", "keepAliveCallToServer >> "+ ipEx.getMessage());
		}
	}

	/**
	 * Checks at most once a minute, and only when GPS monitoring is enabled in preferences. When
	 * GPS changes from on to off it sends one position at latitude 1, longitude 1 with the last
	 * provider name; further checks send nothing until GPS has been seen on again. With no stored
	 * location it returns before updating isGpsEnable, so the marker is retried next minute.
	 */
	private void checkForGPSStatus() {

		boolean isGpsProviderEnabled = false;

		if (!CMSPreferencesUtil.getInstance(service).getGpsStatusMonitor()) {
			return;
		}

		long d = DateUtil.getDifferenceInSecs(new Date(), lastGpsCheckTime);
		if (d < 60) {
			return;
		}

		try {
			isGpsProviderEnabled = LocationPollerHelper.checkForGPS(service,false);
			lastGpsCheckTime = new Date();
			if (!isGpsProviderEnabled && isGpsEnable) {
				if (ClientData.getLocation() == null) {
					Log.w("CMSServiceBinder", "checkForGPSStatus >> ClientData.getLocation() is null");
					return;
				}
				this.isGpsEnable = isGpsProviderEnabled;
				Location loc = new Location(ClientData.getLocation()
						.getProvider());
				loc.setLatitude(1);
				loc.setLongitude(1);
				sendCurrentLocation(loc);
				Log.i("CMSServiceBinder", "checkForGPSStatus >> location send successfully");
			} else {
				this.isGpsEnable = isGpsProviderEnabled;
			}
		} catch (Exception e) {
			Log.e("CMSServiceBinder", "checkForGPSStatus", e);
		}
	}

	/**
	 * Replaces any running timer, reloads the monitor settings, and schedules one task 10 seconds
	 * after the call and then every 15 seconds. The pool has one thread, so runs never overlap.
	 */
	public synchronized void StartPinger() {
		if (scheduler != null) {
			Log.d("CMSServiceBinder", "StartPinger >> scheduler exists. closing scheduler.");
			StopPinger();
		}

		ServerConnectivityMonitor = CMSPreferencesUtil.getInstance(service)
				.getServerConnectivityMonitor();

		ServerConnectivityMonitorTimeout = CMSPreferencesUtil.getInstance(
				service).getServerConnectivityMonitorTimeout();

		scheduler = Executors.newScheduledThreadPool(1);

		Runnable beeper = new Runnable() {
			public void run() {
				try {
					keepAliveCallToServer();
					checkForGPSStatus();
				} catch (Exception e) {
					Log.e("CMSServiceBinder", "StartPinger >> beeper >> "+ e.getMessage());
				}
			}
		};

		beeperHandle = scheduler.scheduleAtFixedRate(beeper, 10, 15,TimeUnit.SECONDS);

		Log.d("CMSServiceBinder", "StartPinger Completed.");
	}

	public synchronized void StopPinger() {
		try {
			if (beeperHandle != null) {
				// Cancelling with interrupt stops a running tick; if cancel fails the method waits
				// 2 seconds before shutting the pool down.
				boolean isCancelled = beeperHandle.cancel(true);
				if (!isCancelled) {
					Thread.sleep(2000);
				}
				beeperHandle = null;
			}

		} catch (Exception e) {
			Log.e("CMSServiceBinder", "StopPinger", e);
		}

		try {
			if (scheduler != null) {
				scheduler.shutdownNow();
				scheduler = null;
			}
		} catch (Exception e) {
			Log.e("CMSServiceBinder", "StopPinger", e);
		}

		Log.d("CMSServiceBinder", "StopPinger Completed.");
	}

	private void startLocationPoller() {
		objCmsLocationProvider = LocationPollerHelper.getCmsLocationProvider(service,objOnLocationChangeListener);
		// Provider defaults are applied before polling starts, so the first poll uses them.
		objCmsLocationProvider.setDefault();
		objCmsLocationProvider.startLocationPoller();
	}

	private void stopLocationPoller() {
		// The provider reference is kept, so getLastLocation can still return its last location
		// after the poller is closed.
		LocationPollerHelper.close();
	}

	public Location getLastLocation() {
		return (objCmsLocationProvider == null)? null : objCmsLocationProvider.getLocation();
	}

	/**
	 * Does nothing while already armed. It snapshots the current job and arms only when that job
	 * still has its near-to-pickup notification enabled.
	 */
	public synchronized void startNearToPickupProcess() {
		if (nearToPickupProcessStarted) {
			return;
		}
		currentJob = ClientData.getCurrentJob();
		if (currentJob != null && currentJob.IsNearToPickupNotificationEnable()) {
			nearToPickupProcessStarted = true;
			Log.d("CMSServiceBinder", "startNearToPickupProcess started.");
		}
	}

	/**
	 * Disables the snapshot job's notification and clears it, so a later start needs a job whose
	 * notification is still enabled.
	 */
	public synchronized void stopNearToPickupProcess() {
		nearToPickupProcessStarted = false;
		if (currentJob != null) {
			currentJob.DisableNearToPickupNotification();
			currentJob = null;
			Log.d("CMSServiceBinder", "stopNearToPickupProcess() stopped.");
		}		
	}
}
