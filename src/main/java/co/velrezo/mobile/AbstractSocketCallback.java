/*
 * Base for per-activity callbacks that receive socket operation messages from the network service
 * and show a connection banner over the activity's content. A static instance count starts the
 * service when the first instance is built, and close() stops it when the last one goes. When the
 * service binds, onServiceConnected reads the socket and internet state, redraws the banner, and
 * registers this object and, when allowed, a connectivity listener. onServiceDisconnected and
 * close undo that registration. The connection flags are static, so every instance shows the state
 * last reported to any of them.
 */
package co.velrezo.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import co.velrezo.cms_common.logcat.Log;
import co.velrezo.mobile.data.ClientData;
import co.velrezo.mobile.listeners.OnSocketConnectivityStateListener;
import co.velrezo.mobile.listeners.SocketStatusChangeEvent;
import co.velrezo.mobile.services.CMSServiceBinder;
import co.velrezo.mobile.services.NetworkService;

import java.util.ArrayList;

public abstract class AbstractSocketCallback implements ISocketOperationCallback<SocketOperationMessage>, ServiceConnection {

	private static final String TAG = "AbstractSocketCallback";
	/**
	 * Number of live instances in the process, guarded by objLock. Because of this count,
	 * updateCallbackInstances starts or stops the service only on the 0 to 1 and 1 to 0 changes.
	 */
	private static int callbackInstances = 0;
	private static Object objLock = new Object();
	/**
	 * Shared by all instances and written by the listener, onServiceConnected and
	 * resetInternetState. While it is true the banner is removed, and while it is false the banner
	 * is shown.
	 */
	private static boolean socketConnected = true;
	/**
	 * Also shared by all instances. It selects the banner's background color in updateTextView.
	 */
	private static boolean isGoogleAccessible = true;

	private Activity activity = null;
	private String activityName;
	private CMSServiceBinder serviceBinder = null;
	private boolean isCallbackRegistsered = false;
	private boolean isConnectivityListenerAdded = false;
	/**
	 * Operations this callback stands for. close sets the list to null, so the operation methods
	 * must not be called after close.
	 */
	private ArrayList<SocketOperations> socketOperations;
	private LinearLayout layout;
	private LinearLayout.LayoutParams txtParams;
	private boolean showInternetState = true;
	private boolean active = true;
	private OnSocketConnectivityStateListener socketClientStateListner;

	/**
	 * Added to the binder in registerCallback. Each event stores the new flags in the shared
	 * statics, redraws the banner and forwards the event to the listener from
	 * setConnectivityStateListener. Events that arrive after close are ignored because close
	 * clears activity.
	 */
	private OnSocketConnectivityStateListener objOnSocketConnectivityStateListener = new OnSocketConnectivityStateListener() {
		public void SocketConnectivityStateChanged(SocketStatusChangeEvent event) {
			if (activity != null) {
				socketConnected = event.isConnected;
				isGoogleAccessible = event.isGoogleAccessible;
				ConnectivityState();
				if (socketClientStateListner != null) {
					socketClientStateListner.SocketConnectivityStateChanged(event);
				}
			}
		}
	};

	/**
	 * Order matters here. updateCallbackInstances may start the service through activity,
	 * inflateView needs activity for the inflater, and ConnectivityState needs the inflated
	 * layout.
	 */
	public AbstractSocketCallback(SocketOperations operation, Activity act, boolean showInternetState) {
		activity = act;
		activityName = (activity == null) ? "NULL" : activity.getClass().getSimpleName();
		this.showInternetState = showInternetState;
		socketOperations = new ArrayList<SocketOperations>();
		addSocketOperation(operation);
		updateCallbackInstances(true);
		inflateView();
		ConnectivityState();
	}

	/**
	 * Works like the other constructor, but can first reset the shared flags to connected. That
	 * keeps a disconnected state left by an earlier instance from showing the banner.
	 */
	public AbstractSocketCallback(SocketOperations operation, Activity act, boolean showInternetState, boolean resetInternetState) {
		activity = act;
		activityName = (activity == null) ? "NULL" : activity.getClass().getSimpleName();
		this.showInternetState = showInternetState;
		socketOperations = new ArrayList<SocketOperations>();
		addSocketOperation(operation);
		updateCallbackInstances(true);
		if (resetInternetState) {
			resetInternetState();
		}
		inflateView();
		ConnectivityState();
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setConnectivityStateListener(OnSocketConnectivityStateListener listner) {
		socketClientStateListner = listner;
	}

	/**
	 * Does nothing unless showInternetState is set and an activity is present. The work runs on
	 * the UI thread and checks activity again there, since close may have cleared it in the
	 * meantime. When disconnected, the banner is added to android.R.id.content. Adding it while it
	 * already has a parent throws, and that exception is caught and logged.
	 */
	protected void ConnectivityState() {
		if (showInternetState) {
			if (this.activity != null) {
				this.activity.runOnUiThread(new Runnable() {
					public void run() {
						if (activity == null) {
							return;
						}
						try {
							updateTextView();
							View window = activity.getWindow().getDecorView().findViewById(android.R.id.content);
							if (window != null && window instanceof ViewGroup) {
								ViewGroup view = (ViewGroup) window;
								if (socketConnected) {
									view.removeView(layout);
								} else {
									try {
										view.addView(layout, txtParams);
									} catch (Exception e) {
										Log.d(TAG, e.getMessage());
									}
								}
								if (Build.VERSION.SDK_INT < 14) {
									view.postInvalidate();
									activity.getWindow().getDecorView().postInvalidate();
								}
							} else {
								Log.e(TAG, "Connectivity State Label view is null");
							}
						} catch (Exception e) {
							Log.e(TAG, e.toString());
						}
					}
				});
			}
		}
	}

	/**
	 * Example: two activities build callbacks, so the count goes 0 to 1 (service started) and then
	 * to 2. Closing both takes it to 1 and then to 0, and only the last close stops the service.
	 */
	public void updateCallbackInstances(boolean increament) {
		synchronized (objLock) {
			if (increament) {
				callbackInstances++;
				if (callbackInstances == 1) {
					startService();
				}
			} else {
				callbackInstances--;
				if (callbackInstances == 0) {
					stopService();
				}
			}
		}
	}

	/**
	 * Acts only while ClientData reports no login. From Android O on, the service is started with
	 * startForegroundService, and the platform then requires the service to call startForeground.
	 */
	private void startService() {
		if (!ClientData.getIsLogin()) {
			Class<?> serviceCls = NetworkService.class;
			String FOREGROUND = "co.velrezo.mobile.services.FOREGROUND";
			Intent intent = new Intent(FOREGROUND);
			intent.setClass(activity, serviceCls);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				activity.startForegroundService(intent);
			} else {
				activity.startService(intent);
			}
			Log.d(TAG, "Start Service called from Activity :" + activityName);
		}
	}

	/**
	 * Uses the same action and class as startService, and also skips the call while logged in.
	 */
	private void stopService() {
		if (!ClientData.getIsLogin()) {
			Class<?> serviceCls = NetworkService.class;
			String FOREGROUND = "co.velrezo.mobile.services.FOREGROUND";
			Intent intent = new Intent(FOREGROUND);
			intent.setClass(activity, serviceCls);
			activity.stopService(intent);
			Log.d(TAG, "Stop Service called from Activity :" + activityName);
		}
	}

	public boolean isServiceConnected() {
		return serviceBinder != null;
	}

	public String getName() {
		return activityName;
	}

	public CMSServiceBinder getServiceBinder() {
		return serviceBinder;
	}

	public void resetInternetState() {
		isGoogleAccessible = true;
		socketConnected = true;
	}

	/**
	 * Builds the banner from R.layout.reconnecting at full width with wrapped height. Without the
	 * action bar overlay feature its top padding is 25 pixels. With the feature, the padding is
	 * the theme's action bar height in pixels. On API 10 or lower, or on any error, the padding
	 * stays 0.
	 */
	@SuppressLint("NewApi")
	private void inflateView() {
		txtParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout = (LinearLayout) inflater.inflate(R.layout.reconnecting, null);
		int padding = 0;
		try {
			if (Build.VERSION.SDK_INT > 10) {
				if (!activity.getWindow().hasFeature(Window.FEATURE_ACTION_BAR_OVERLAY)) {
					padding = 25;
				} else {
					TypedValue tv = new TypedValue();
					if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
						padding = TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "inflateView() >> activity.getWindow().hasFeature((int)Window.FEATURE_ACTION_BAR_OVERLAY) ", e);
		}
		layout.setPadding(0, padding, 0, 0);
	}

	/**
	 * The banner is Green while isGoogleAccessible is true and Orange otherwise. Whether it is
	 * shown at all depends on socketConnected.
	 */
	private void updateTextView() {
		if (isGoogleAccessible) {
			layout.setBackgroundColor(activity.getResources().getColor(R.color.Green));
		} else {
			layout.setBackgroundColor(activity.getResources().getColor(R.color.Orange));
		}
	}

	/**
	 * The binder is cast to CMSServiceBinder. State is read before the banner is redrawn, and
	 * registration comes last because it calls into the binder.
	 */
	public void onServiceConnected(ComponentName className, IBinder service) {
		Log.v(TAG, "Service Connected");
		serviceBinder = (CMSServiceBinder) service;
		socketConnected = serviceBinder.isSocketConnected();
		isGoogleAccessible = serviceBinder.isInternetConnected();
		ConnectivityState();
		registerCallback();
	}

	/**
	 * Unregistering goes through the binder, so it has to run before serviceBinder is cleared.
	 */
	public void onServiceDisconnected(ComponentName arg0) {
		Log.v(TAG, "Service Disconnected");
		unregisterCallback();
		serviceBinder = null;
	}

	public synchronized void addSocketOperation(SocketOperations so) {
		if (so == null) {
			return;
		}
		Log.v(TAG, "Socket Operations Added : " + so);
		socketOperations.add(so);
	}

	public synchronized void removeSocketOperation(SocketOperations so) {
		if (so == null) {
			return;
		}
		Log.v(TAG, "Socket Operations Removed : " + so);
		if (socketOperations.contains(so)) {
			socketOperations.remove(so);
		}
	}

	public boolean contains(SocketOperations so) {
		if (so == null) {
			return false;
		}
		return socketOperations.contains(so);
	}

	/**
	 * Returns the live list, not a copy. Changes made through it bypass the synchronized add and
	 * remove.
	 */
	public ArrayList<SocketOperations> GetSocketOperations() {
		return socketOperations;
	}

	/**
	 * Requires a bound serviceBinder. The registered flag is set whether or not the binder
	 * accepted, so later calls never register again. The listener flag keeps the binder's answer,
	 * so a refused add is tried again on the next call. The listener is added only when logged in
	 * and the preference allows it.
	 */
	public synchronized void registerCallback() {
		if (!isCallbackRegistsered) {
			if (!serviceBinder.registerCallback(this)) {
				Log.e(TAG, "unable to RegisterCallback for Activity : " + activityName);
			} else {
				Log.v(TAG, "RegisterCallback for Activity : " + activityName);
			}
			isCallbackRegistsered = true;
		}
		if (!isConnectivityListenerAdded && ClientData.getIsLogin() && CMSPreferencesUtil.getInstance(activity).getShowConnectivity()) {
			isConnectivityListenerAdded = serviceBinder.addConnectivityListener(objOnSocketConnectivityStateListener);
			if (!isConnectivityListenerAdded) {
				Log.e(TAG, "unable to Add socketConnectivityStateListener for Activity : " + activityName);
			}
		}
	}

	/**
	 * The first call clears both flags, so a second call only logs. serviceBinder must be non-null
	 * while either flag is set.
	 */
	public synchronized void unregisterCallback() {
		if (isCallbackRegistsered) {
			if (!serviceBinder.unregisterCallback(this)) {
				Log.e(TAG, "unable to unregisterCallback for Activity : " + activityName);
			} else {
				Log.v(TAG, "unregisterCallback for Activity :" + activityName);
			}
			isCallbackRegistsered = false;
		} else {
			// possibly this method has already been called
			Log.d(TAG, String.format("RegisterCallback is not called, unable to UnRegisterCallback for Activity : %s", activityName));
		}
		if (isConnectivityListenerAdded) {
			if (!serviceBinder.removeConnectivityListener(objOnSocketConnectivityStateListener)) {
				Log.e(TAG, "unable to remove socketConnectivityStateListener for Activity : " + activityName);
			}
			isConnectivityListenerAdded = false;
		}
	}

	/**
	 * The count is lowered before activity is cleared because stopService builds its intent from
	 * activity. Any error is logged instead of thrown.
	 */
	public void close() {
		try {
			if (isCallbackRegistsered || isConnectivityListenerAdded) {
				unregisterCallback();
			}
			updateCallbackInstances(false);
			socketOperations.clear();
			socketOperations = null;
			serviceBinder = null;
			activity = null;
			activityName = null;
		} catch (Exception ex) {
			Log.e(TAG, "close()", ex);
		}
	}
}
