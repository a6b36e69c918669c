/*
 * Static handlers that interpret server replies to socket operations. Each takes the reply JSON
 * and the SocketOperationMessage that started the request, and on failure attaches a
 * SocketOperationError with a title and a user-facing text to that message. Some also push data
 * into shared client state through ClientData: job lists, zone and queue position, forced logout,
 * and heartbeat handling on the service binder. A null reply is treated as a failure by every
 * handler except heartBeat.
 */
package co.velrezo.mobile;

import android.content.Context;
import android.text.TextUtils;

import co.velrezo.cms_common.logcat.Log;
import co.velrezo.mobile.data.ClientData;
import co.velrezo.mobile.data.ZoneInfo;
import co.velrezo.mobile.services.CMSServiceBinder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains static callback methods for operations from server.
 * 
 */
public class SocketOperationsCallbacks {

	private static final String TAG = "co.dorvalin.cmsmobile.messages.SocketOperationsCallbacks";
	
	/**
	 * The message is left without an error on success, so the caller can treat a missing error as
	 * a successful sign-in.
	 */
	public static void authenticateUserCallback(JSONObject json, SocketOperationMessage message) throws JSONException {
		Log.v(TAG, "In AuthenticateUser Callback");
		SocketOperationError error = validateLogin(json);
		if (error != null)
			message.setError(error);
	}

	/**
	 * Reuses the sign-in wording for a null reply, and reports expired documents before checking
	 * the success flag.
	 */
	public static void vehicleAssignmentCallback(JSONObject json,SocketOperationMessage message) throws JSONException {
		Log.v(TAG, "In Vehicle Assignment Callback");
		SocketOperationError error = validateVehicleAssignment(json);
		if (error != null)
			message.setError(error);
	}
	
	private static SocketOperationError validateVehicleAssignment(JSONObject json) throws JSONException {
		SocketOperationError error = null;
		if (json == null) {
			error = new SocketOperationError("Error in Sign-in", "Unable to Sign-in. Please retry Sign-in");
			return error;
		}

		// Expiry is checked before success, so an expired reply is reported as "Documents Expired"
		// even if success is true.
		boolean isExpired = false;
		if(json.has("isExpired"))
			isExpired = json.getBoolean("isExpired");
		String feedback = "N/A";
		if(isExpired){
			if(json.has("message"))
				feedback = json.getString("message");
			return new SocketOperationError("Documents Expired", feedback);
		}
		
		// A missing "success" flag counts as failure
		boolean success = false;
		if(json.has("success"))
			success = json.getBoolean("success");

		if (!success) {

			if(json.has("message"))
				feedback = json.getString("message");
			error = new SocketOperationError("Error", feedback);
			
			// Get the internal message from server and print it in the logcat
			// This message is placed in logcat for debugging purpose, it shld not be shown to the user
			String internalMsg = "";
			if (json.has("log"))
				internalMsg = json.getString("log");
			
			if (!TextUtils.isEmpty(internalMsg))
				Log.e(TAG, internalMsg);
		}
		
		return error;
	}

	/**
	 * Checks run in a fixed order and stop at the first hit: null reply, unregistered device,
	 * blocked driver, expired documents, then driverId. A missing flag counts as false.
	 */
	private static SocketOperationError validateLogin(JSONObject json) throws JSONException {

		SocketOperationError error = null;

		if (json == null) {
			error = new SocketOperationError("Error in Sign-in", "Unable to Sign-in. Please retry Sign-in");
			return error;
		}
		
		boolean unRegisteredPDAFlag = false;
		if(json.has("UnregisteredPDA"))
			unRegisteredPDAFlag = json.getBoolean("UnregisteredPDA");
		if(unRegisteredPDAFlag){
			error = new SocketOperationError("Unregistered PDA!", "This PDA is not registered with the Server.");
			return error;
		}
		
		boolean isDriverBlocked = false;
		if(json.has("IsDriverBlocked"))
			isDriverBlocked = json.getBoolean("IsDriverBlocked");
		String blockReason = "N/A";
		if(isDriverBlocked){
			if(json.has("BlockReason"))
				blockReason = json.getString("BlockReason");
			return new SocketOperationError("Call No. Blocked", "The call no. entered is blocked due to " + blockReason);
		}
		
		boolean isExpired = false;
		if(json.has("isExpired"))
			isExpired = json.getBoolean("isExpired");
		String feedback = "N/A";
		if(isExpired){
			if(json.has("message"))
				feedback = json.getString("message");
			return new SocketOperationError("Documents Expired", feedback);
		}
		
		// Unlike vehicle assignment, a reply with no driverId passes; only an explicit 0 means
		// invalid credentials.
		boolean success = true;
		if(json.has("driverId")){
			if(json.getInt("driverId") == 0)
				success = false;
		}

		if (!success) {
			error = new SocketOperationError("Invalid Credentials", "Invalid call no. and/or password.");
		} 
		
		return error;
	}

	public static void logOFFUserCallback(JSONObject json, SocketOperationMessage message) throws JSONException {
		Log.d(TAG, "In LogOFFUser Callback");
		SocketOperationError error = validateLogOff(json);
		if (error != null)
			message.setError(error);
	}

	/**
	 * Only a null reply fails; the content of a non-null reply is not examined.
	 */
	private static SocketOperationError validateLogOff(JSONObject json) throws JSONException {
		SocketOperationError error = null;
		if (json == null) {
			error = new SocketOperationError("Error in Sign-out", "Unable to Sign-out. Please retry sign-out");
			return error;
		}
		return error;
	}

	public static void changePasswordCallback(JSONObject json, SocketOperationMessage message) throws JSONException {
		Log.d(TAG, "In ChangePassword Callback");
		SocketOperationError error = null;
		if (json == null) {
			error = new SocketOperationError("Error in changing password", "Unable to change password. Please retry..");
		}
		if (error != null)
			message.setError(error);
	}

	/**
	 * Parses JobIds as a comma-separated list and hands it to ClientData.syncJobs, and sets an
	 * error only for a null reply.
	 */
	public static void reLogin(JSONObject json, SocketOperationMessage message, Context context) {
		Log.i(TAG, "In reLogin Callback");
		SocketOperationError error = null;
		int[] joblist = null;
		String[] jobListStr = null;
		String jobIdString="";
		if (json == null) {
			error = new SocketOperationError("Error in reLogin ", "Unable to get relogin data. Please retry..");
		}
		else{
			try {
				if(json.has("JobIds"))
					jobIdString= json.getString("JobIds");
				
				Log.d(TAG,"ReLogin Comma seperated Job String : "+ jobIdString);
				
				// For example "12,15" yields [12, 15]. A missing JobIds leaves "", which splits to
				// one empty string that fails to parse, so syncJobs receives null. A value with
				// spaces, such as "12, 15", also ends in null.
				jobListStr= jobIdString.split(",");
				
				try {
					joblist = new int[jobListStr.length];
					for(int i=0 ; i<jobListStr.length; i++){
						joblist[i] = Integer.parseInt(jobListStr[i]);
					}
					Log.d(TAG,"ReLogin Job Found : "+ jobListStr.length);
				} catch (NumberFormatException e) {
					joblist= null;
					Log.d(TAG,"ReLogin No Job Found ");					
				}
				// Runs for both outcomes, so null tells ClientData that there are no current jobs.
				ClientData.syncJobs(joblist);
			} catch (JSONException e) {
				Log.e(TAG,e.getMessage());
			}
		}
		if (error != null)
			message.setError(error);
	}
	
	/**
	 * A missing "success" key throws and clears the zone info, the same as a malformed value.
	 * success false leaves the zone info unchanged.
	 */
	public static void driverQueuePositionCallback(JSONObject json, SocketOperationMessage message) {
		Log.v(TAG, "In DriverQueuePosition Callback");

		SocketOperationError error = null;
		if (json == null) {
			error = new SocketOperationError("Error in DriverQueuePosition ", "Unable to get zone. Please retry..");
		}
		else {
			ZoneInfo zoneInfo = ClientData.getZoneInfo();

			try {
				boolean success = json.getBoolean("success");
				if(success)	{
					boolean hasAll = false;
					// With T, N and Z all present, all three are updated. With only Z present,
					// just the zone name changes. Without Z, nothing is updated.
					if(json.has("T") && json.has("N") && json.has("Z")){
						hasAll = true;
					}
					if(hasAll){
						int T = json.has("T") ? json.getInt("T") : 0;
						int N = json.has("N") ? json.getInt("N") : 0;
						String Z =  json.has("Z") ? json.getString("Z") : null;
						
						zoneInfo.update(T, N, Z);
					}
					else{
						if(json.has("Z")){
							String Z =  json.has("Z") ? json.getString("Z") : null;
							zoneInfo.update(Z);
						}
					}	
				}
			} catch (JSONException e) {
				// The stored zone is dropped rather than left partly updated.
				zoneInfo.clear();
				Log.w(TAG, "driverQueuePositionCallback >> Error :" + e.getMessage() + " >> Json : " + json.toString());
			}
		}
		if (error != null)
			message.setError(error);
	}

	/**
	 * A missing "jobs" key is only logged, so the message carries no error and the job list is not
	 * reloaded.
	 */
	public static void getAllCurrentJobsCallback(JSONObject json, SocketOperationMessage message) {
		Log.d(TAG, "In getAllCurrentJobsCallback Callback");
		SocketOperationError error = null;
		if (json == null) {
			error = new SocketOperationError("Error in getAllCurrentJobsCallback ", "Unable to get jobs. Please retry..");
		}else{
			try {
				// The job list arrives as a string and is parsed by ClientData.loadJobs.
				String jobs = json.getString("jobs");
				ClientData.loadJobs(jobs, true);
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
			}
		}
		if (error != null)
			message.setError(error);
	}
	
	/**
	 * A non-null reply shuts down the application through the service binder, whatever it
	 * contains.
	 */
	public static void forceLogout(JSONObject json, SocketOperationMessage message) {
		Log.d(TAG, "In forceLogout Callback");
		SocketOperationError error = null;
		if (json == null) {
			error = new SocketOperationError("Error in forceLogout ", "Unable to logout forcefully.");
		}else{
			try{
				// Any failure, including a missing binder, is caught and logged so the callback
				// returns normally.
				ClientData.getBinder().exitApplication();
			}catch(Exception e){
				android.util.Log.e(TAG, e.getMessage());
			}
		}
		if (error != null)
			message.setError(error);
	}
	
	/**
	 * Never sets an error on the message, and does nothing without a binder.
	 */
	public static void heartBeat(JSONObject json, SocketOperationMessage message) {
		Log.d(TAG, "In heartBeat Callback");
		
		CMSServiceBinder central = ClientData.getBinder();
		if(central != null){
			// When the client started the heartbeat, this message counts as the server's reply and
			// only clears the flag.
			if(central.isHeartBeatStarted){
				Log.d(TAG, "HeartBeat Reply recieved from Server.");
				central.isHeartBeatStarted=false;
			}else if (json == null) { 
				Log.w(TAG, "HeartBeat Json Object is null.");
			}else{
				String type = null;
				try {
					if (json.has("t"))
						type = json.getString("t");
				} catch (JSONException e) {
					Log.e(TAG,e.getMessage());
				}
				
				// Any other server message counts as a heartbeat unless its "t" field equals "c",
				// ignoring case. A missing or unreadable "t" counts as a heartbeat.
				if(TextUtils.isEmpty(type) || !type.equalsIgnoreCase("c")){
					Log.d(TAG, "HeartBeat recieved from Server.");
					central.heartBeat();	
				}
			}
		}
	}
}
