/*
 * Reassembles text arriving from the socket into frames of the form ~~json^^, parses each frame's
 * JSON and dispatches it by its MSG_OC code. Text flows from addMessage to a single-thread
 * executor. There splitMsg cuts it into frames, processMessages keeps those starting with "~~",
 * and executeMessage strips the markers, parses the JSON and resolves the SocketOperations value.
 * LaunchActivity then updates ClientData, calls SocketOperationsCallbacks helpers, forwards the
 * message to one registered callback, or opens an activity, dialog, notification or chat-head
 * service. Callback registration, removal and dispatch all share the callbacks map under
 * callbacksLock.
 */
package co.velrezo.mobile.messages;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import co.velrezo.cms_common.NotificationHelper;
import co.velrezo.cms_common.logcat.DataUsageLog;
import co.velrezo.cms_common.logcat.Log;
import co.velrezo.mobile.ISocketOperationCallback;
import co.velrezo.mobile.R;
import co.velrezo.mobile.SocketOperationMessage;
import co.velrezo.mobile.SocketOperations;
import co.velrezo.mobile.SocketOperationsCallbacks;
import co.velrezo.mobile.activities.BiddingJobAlertActivity;
import co.velrezo.mobile.activities.BiddingJobsActivity;
import co.velrezo.mobile.activities.CMSLoginActivity;
import co.velrezo.mobile.activities.HackneyActivity;
import co.velrezo.mobile.activities.JobOfferActivity;
import co.velrezo.mobile.activities.JobsActivity;
import co.velrezo.mobile.activities.MessageBoxActivity;
import co.velrezo.mobile.activities.MessengerActivity;
import co.velrezo.mobile.data.ClientData;
import co.velrezo.mobile.data.Job;
import co.velrezo.mobile.data.MessageBoxParameters;
import co.velrezo.mobile.data.MessageObject;
import co.velrezo.mobile.services.ChatHeadService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MessageReceiverManager {

    public static final String BROADCAST_FILTER = "MessageReceiverManager_broadcast_receiver_intent_filter";
    private static final String TAG = "MessageReceiverManager";
    private NotificationManager mNM;
    /**
     * Holds whatever text arrived after the last "^^" seen so far, so a frame split across socket
     * reads is completed by later addMessage calls; it is only touched inside the synchronized
     * addMessage.
     */
    StringBuilder msgBuilder;
    /**
     * Maps each operation to its callbacks in registration order; a callback listing several
     * operations appears in several lists, and removeCallback drops a key once its list empties,
     * so a present key means at least one callback.
     */
    HashMap<SocketOperations, List<ISocketOperationCallback<SocketOperationMessage>>> callbacks;
    Service service;
    /**
     * Guards callbacks; LaunchActivity holds it while callbacks run, and processCallback re-enters
     * it on the same thread (Java monitors are reentrant), so other threads registering or
     * removing callbacks wait until a dispatch finishes.
     */
    Object callbacksLock;
    /**
     * A single worker thread, so complete chunks are parsed and dispatched strictly one after
     * another, in the order addMessage produced them.
     */
    private final ExecutorService processor = Executors.newSingleThreadExecutor();

    /**
     * The service supplies the notification manager, the context for starting activities and
     * services, and the string resources used in dialogs.
     */
    public MessageReceiverManager(Service service) {
        this.service = service;
        msgBuilder = new StringBuilder();
        callbacks = new HashMap<SocketOperations, List<ISocketOperationCallback<SocketOperationMessage>>>();
        mNM = (NotificationManager) this.service.getSystemService(Context.NOTIFICATION_SERVICE);
        callbacksLock = new Object();
    }

    public void clearCallbacks() {
        if (callbacks == null)
            return;

        synchronized (callbacksLock) {
            callbacks.clear();
        }
    }

    /**
     * Registers the callback under every operation it reports; adding the same callback twice puts
     * it in each list twice, and false is returned only for a null callback.
     */
    public boolean addCallback(ISocketOperationCallback<SocketOperationMessage> callback) {
        if (callback == null) {
            return false;
        }
        ArrayList<SocketOperations> ops = callback.GetSocketOperations();

        synchronized (callbacksLock) {
            for (SocketOperations op : ops) {
                List<ISocketOperationCallback<SocketOperationMessage>> callbackList;
                if (callbacks.containsKey(op)) {
                    callbackList = callbacks.get(op);
                } else {
                    callbackList = new ArrayList<ISocketOperationCallback<SocketOperationMessage>>();
                    callbacks.put(op, callbackList);
                }
                callbackList.add(callback);
            }
        }

        return true;
    }

    /**
     * List.remove drops only the first occurrence, so a callback added twice stays registered
     * once; true is returned even when the callback was never registered.
     */
    public boolean removeCallback(ISocketOperationCallback<SocketOperationMessage> callback) {
        if (callback == null) {
            return false;
        }
        ArrayList<SocketOperations> ops = callback.GetSocketOperations();

        synchronized (callbacksLock) {
            for (SocketOperations op : ops) {
                if (callbacks.containsKey(op)) {
                    List<ISocketOperationCallback<SocketOperationMessage>> callbackList = callbacks.get(op);
                    if (callbackList != null && callbackList.contains(callback)) {
                        callbackList.remove(callback);
                        if (callbackList.size() == 0) {
                            callbacks.remove(op);
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Delivers the message to exactly one callback: the first active one in registration order, or
     * the first registered one if none is active; e.g. [A inactive, B active, C active] reaches
     * only B, [A inactive, B inactive] reaches only A. Returns false when nothing is registered
     * for the operation.
     */
    private boolean processCallback(SocketOperations operation, SocketOperationMessage message) {
        if (operation == null)
            return false;

        synchronized (callbacksLock) {
            if (callbacks.containsKey(operation)) {
                List<ISocketOperationCallback<SocketOperationMessage>> callbackList = callbacks.get(operation);
                if ((callbackList != null) && (callbackList.size() > 0)) {
                    int size = callbackList.size();
                    for (int i = 0; i < size; i++) {
                        ISocketOperationCallback<SocketOperationMessage> callback = callbackList.get(i);

                        if (callback.isActive()) {
                            callback.Callback(message, operation);
                            return true;
                        }
                    }
                    // Fallback when every registered callback reports inactive: the earliest
                    // registered callback still receives the message.
                    callbackList.get(0).Callback(message, operation);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * This function will print all Socket Operations which is registered and activities for each operations
     */
    private void printCallbackList() {
        // Called from the LogOFFUser case while callbacksLock is already held, which the reentrant
        // monitor allows.
        synchronized (callbacksLock) {
            if (callbacks == null)
                return;

            try {
                Log.d(TAG, "Total SocketOperation Registered : " + callbacks.size());
                for (Map.Entry<SocketOperations, List<ISocketOperationCallback<SocketOperationMessage>>> entry : callbacks.entrySet()) {
                    Log.d(TAG, "SocketOperation Name : " + entry.getKey() + " List Size : "
                            + entry.getValue().size());
                    // Print every activity registered for this SocketOperation
                    for (ISocketOperationCallback<SocketOperationMessage> callback : entry
                            .getValue()) {
                        Log.d(TAG, "Activity Name : " + callback.getName());
                    }

                }
            } catch (Exception e) {
                Log.e(TAG, "printCallbackList >> " + e);
            }
        }
    }

    /**
     * Synchronized on this instance so concurrent socket reads append in order. Everything up to
     * and including the last "^^" is flushed and the remainder kept; e.g. buffer "~~{a}^^~~{b"
     * gives pos 5+2=7, sending "~~{a}^^" on and keeping "~~{b". A payload must not contain "^^",
     * since any occurrence is taken as a frame end.
     */
    public synchronized void addMessage(String message) {
        Log.v(TAG, "Message from Socket : "
                + message);

        msgBuilder.append(message);

        int pos = msgBuilder.lastIndexOf("^^");
        if (pos > -1) {
            pos += 2;
            String str = msgBuilder.substring(0, pos);
            msgBuilder.delete(0, pos);
            processMessagesAsync(str);
        }
    }

    private void processMessagesAsync(final String msg) {
        // The complete chunks are processed off the socket thread, one after another on a single
        // thread, so the server's messages are dispatched in the order they arrived.
        processor.execute(new Runnable() {
            @Override
            public void run() {
                String[] messages = splitMsg(msg);
                processMessages(messages);
            }
        });
    }

    /**
     * Method for split the TCP string which is in form ~~jsonString^^~~jsonString^^ into String array of ~~jsonString^^
     * @param str : String which have multiple ~~jsonString^^
     * @return String array of ~~jsonString^^
     */
    private String[] splitMsg(String str) {
        // Two passes over the same string: the first counts "^^" markers to size the array, the
        // second cuts after each marker; e.g. "~~{a}^^~~{b}^^" yields "~~{a}^^" and "~~{b}^^".
        // Input from addMessage always ends in "^^", so no trailing text is lost here.
        int count = 0, fromIndex = 0;
        while ((fromIndex = str.indexOf("^^", fromIndex)) != -1) {
            count++;
            fromIndex += 2;
        }

        String[] messages = new String[count];

        count = 0;
        int to = 0;
        fromIndex = 0;
        while((fromIndex = str.indexOf("^^", fromIndex)) != -1) {
            fromIndex += 2;
            messages[count++] = str.substring(to, fromIndex);
            to = fromIndex;
        }

        return messages;
    }

    /**
     * Frames not starting with "~~" are dropped silently. Each accepted frame updates the
     * last-received time and the data-usage log before parsing, so a frame with malformed JSON
     * still counts as received.
     */
    public void processMessages(String[] messageList) {
        String currentPorcessingMsg;
        for(int i = 0; i < messageList.length; i++) {
            currentPorcessingMsg = messageList[i];
            if(currentPorcessingMsg.startsWith("~~")) {
                ClientData.setLastMessageRecieved(new Date());
                DataUsageLog.saveReceiveDataUsageLog(currentPorcessingMsg);
                executeMessage(currentPorcessingMsg);
            }
        }
    }

    /**
     * Method for execute the jsonString which is coming in the form ~~jsonString^^
     * @param msg : jsonString which is coming from Server
     */
    private void executeMessage(String msg) {
        // Removes the two-character marker at each end, e.g. "~~{a}^^" becomes "{a}".
        String jsonString = msg.substring(2, msg.length() - 2);

        JSONObject jsonObject;

        try {
            JSONTokener tokener = new JSONTokener(jsonString);
            // nextValue can return an array or a plain value; the cast then throws
            // ClassCastException, which the outer catch logs, and the frame is dropped.
            Object jsonObj = tokener.nextValue();
            jsonObject = (JSONObject) jsonObj;
            Log.d(TAG, "JSON String : " + jsonString);
            Log.d(TAG, "Length : " + jsonObject.length());
            // MSG_OC must be present and parse as an integer; a missing key or non-numeric value
            // throws and the frame is ignored after logging.
            int operationId = Integer.parseInt(jsonObject.getString("MSG_OC"));

            try {
                // getting the operation corresponds to the given id.
                SocketOperations operations = SocketOperations.fromInt(operationId);

                if (operations != null) {
                    // launch an activity corresponds to the operation and pass the JSONObject content to the activity.
                    LaunchActivity(operations, jsonString, jsonObject);
                }
            } catch (Exception e) {
                // Socket Operation not found in SocketOperation list
                Log.e(TAG, e.toString());
                // Any non-JSON exception thrown while dispatching in LaunchActivity also ends up
                // in this catch.
                Log.e(TAG, "SocketOperations not found. msg is " + msg);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in reading JSON : " + e.getMessage());
            Log.e(TAG, "JSON String : " + msg);
        }
    }

    /**
     * This function opens the activity for given operation (operationId).
     *
     * @param operations the operation to open the activity for
     * @param msg        json string of the incoming message
     */
    private void LaunchActivity(SocketOperations operations, String msg, JSONObject jsonObject) {
        try {
            SocketOperationMessage message = new SocketOperationMessage(msg, jsonObject);
            switch (operations) {
                // The helper always runs first; with no registered callback the login activity is
                // opened with an empty bundle.
                case AuthenticateUser:
                    synchronized (callbacksLock) {
                        SocketOperationsCallbacks.authenticateUserCallback(jsonObject, message);
                        if (callbacks.containsKey(operations)) {
                            processCallback(operations, message);
                        } else {
                            StartActivity(CMSLoginActivity.class, new Bundle());
                        }
                    }
                    break;
                case CreateHackneyJob:
                    synchronized (callbacksLock) {
                        if (callbacks.containsKey(operations)) {
                            processCallback(operations, message);
                        }
                    }
                    break;

                case UpdateDriverStatus:
                    synchronized (callbacksLock) {
                        boolean isAvailable = false;
                        // Any status containing "AVA", such as "AVAILABLE", marks the driver
                        // available, any other value unavailable; a missing "status" throws before
                        // ClientData or callbacks are touched.
                        if(jsonObject.getString("status").contains("AVA"))
                            isAvailable = true;
                        ClientData.setIsDriverAvailable(isAvailable);
                        if (callbacks.containsKey(operations)) {
                            processCallback(operations, message);
                        }
                    }
                    break;

                case GetAllAvailableBiddingJobs:
                    synchronized (callbacksLock) {
                        if (callbacks.containsKey(operations)) {
                            processCallback(operations, message);
                        }
                    }
                    break;

                case GetAvailableBiddingJobsByZone:
                    synchronized (callbacksLock) {
                        if (callbacks.containsKey(operations)) {
                            processCallback(operations, message);
                        }
                    }
                    break;

                // cancelAll removes every notification this app has posted. A registered callback
                // handles the logoff; otherwise a forced logout runs instead.
                case LogOFFUser:
                    synchronized (callbacksLock) {
                        printCallbackList();

                        SocketOperationsCallbacks.logOFFUserCallback(jsonObject, message);

                        mNM.cancelAll();

                        if (callbacks.containsKey(operations)) {
                            processCallback(operations, message);
                        } else {
                            SocketOperationsCallbacks.forceLogout(jsonObject, message);
                        }
                    }
                    break;

                // Registered callbacks are never consulted here; the alert opens only while a
                // vehicle is assigned.
                case BiddingJobAlert:
                    synchronized (callbacksLock) {
                        if (ClientData.isVehicleAssigned()) {
                            StartActivity(BiddingJobAlertActivity.class, msg);
                        }
                    }
                    break;

                case ChangePassword:
                    synchronized (callbacksLock) {
                        // success is read before the helper runs, so a missing key skips the
                        // helper as well; callbacks are notified only when success is true.
                        boolean result = jsonObject.getBoolean("success");
                        SocketOperationsCallbacks.changePasswordCallback(jsonObject, message);
                        if (callbacks.containsKey(operations)) {
                            if (result) {
                                processCallback(operations, message);
                            }
                        }
                    }
                    break;

                case SendMessage:
                    synchronized (callbacksLock) {
                        // The incoming operator message is stored in the messenger list first,
                        // whether or not anyone is registered to show it.
                        MessageObject messageObject = new MessageObject();
                        messageObject.isDelivered = true;
                        messageObject.isOperator = true;
                        messageObject.message = jsonObject.getString("message");
                        messageObject.time = ClientData.getCurrentTime();
                        ClientData.addMessengerListItems(messageObject);
                        if (callbacks.containsKey(operations)) {
                            processCallback(operations, message);
                        } else {
                            if(ClientData.isVehicleAssigned()) {
                                Bundle bundle = new Bundle();
                                // The counter makes each bundle key unique, e.g. the first message
                                // uses key "MessageReceiverManager1".
                                messageId = messageId + 1;
                                bundle.putString(TAG + messageId, jsonObject.getString("message"));
                                // The preference defaults to "1". Only "0" posts a notification;
                                // any other number starts the chat-head service, and a non-numeric
                                // value throws NumberFormatException, caught in executeMessage.
                                int whichMessageDisplay = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(service.getApplication().getBaseContext()).getString("pref.messenger.message.display", "1"));
                                if(whichMessageDisplay == 0) {
                                    NotificationHelper.startNotificationActivity(MessengerActivity.class, service, bundle, jsonObject.getString("message"), "Messages", NotificationHelper.MESSENGER_NOTIFICATION);
                                } else {
                                    service.startService(new Intent(service, ChatHeadService.class));
                                }
                            }
                        }
                    }
                    break;

                // Both operations share one handler that updates queue-position data before
                // notifying callbacks.
                case SendPosition:
                case DriverQueuePosition:
                    synchronized (callbacksLock) {
                        Log.e(TAG, jsonObject.toString());
                        SocketOperationsCallbacks.driverQueuePositionCallback(jsonObject, message);
                        if (callbacks.containsKey(operations)) {
                            processCallback(operations, message);
                        }
                    }
                    break;

                case SendJobRequest:
                    synchronized (callbacksLock) {
                        // Sender id and user are stored before anything else, so a missing SDID or
                        // USER aborts the whole branch.
                        ClientData.setSenderDesktopId(jsonObject.getInt("SDID"));
                        ClientData.setUser(jsonObject.getString("USER"));
                        if (callbacks.containsKey(operations)) {
                            // With a registered callback, the offer activity is opened and the
                            // callback is notified too; without one, the activity opens only while
                            // a vehicle is assigned.
                            StartActivity(JobOfferActivity.class, msg);
                            processCallback(operations, message);

                        } else {
                            if (ClientData.isVehicleAssigned()) {
                                StartActivity(JobOfferActivity.class, msg);
                            }
                        }

                        try {
                            // Sleeping while holding callbacksLock on the single processor thread
                            // delays every following frame, and any callback registration from
                            // other threads, by at least half a second.
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    break;

                case SendJobResponseAcknowledgement:
                    synchronized (callbacksLock) {
                        if (callbacks.containsKey(operations)) {
                            processCallback(operations, message);
                        } else {
                            // With no callback registered, the offer screen opens without the
                            // vehicle check used for SendJobRequest.
                            StartActivity(JobOfferActivity.class, msg);
                        }
                    }
                    break;

                case GetVehicleDetails:
                    synchronized (callbacksLock) {
                        if (callbacks.containsKey(operations)) {
                            processCallback(operations, message);
                        }
                    }
                    break;

                case GetCurrentZoneDrivers:
                    synchronized (callbacksLock) {
                        if (callbacks.containsKey(operations)) {
                            processCallback(operations, message);
                        }
                    }
                    break;

                case BidForJob:
                    synchronized (callbacksLock) {
                        if (callbacks.containsKey(operations)) {
                            processCallback(operations, message);
                        } else {
                            // Without a callback, the bidding jobs screen opens only while a
                            // vehicle is assigned.
                            if (ClientData.isVehicleAssigned()) {
                                StartActivity(BiddingJobsActivity.class, msg);
                            }
                        }
                    }
                    break;

                case GetCCDetailsToShow:
                    synchronized (callbacksLock) {
                        if (callbacks.containsKey(operations)) {
                            processCallback(operations, message);
                        }
                    }
                    break;

                case HeartBeat:
                    synchronized (callbacksLock) {
                        // Heartbeats are handled only by the helper; registered callbacks are
                        // never invoked.
                        SocketOperationsCallbacks.heartBeat(jsonObject, message);
                    }
                    break;

                case ForceLogout:
                    synchronized (callbacksLock) {
                        SocketOperationsCallbacks.forceLogout(jsonObject, message);
                    }
                    break;

                case ForceStatusChange:
                    synchronized (callbacksLock) {
                        // Nothing happens unless a current job exists.
                        if(ClientData.getCurrentJob() != null) {
                            boolean isEventPerformedOnHackneyJob = false;
                            boolean isEventHackneyJob = false;
                            // This flag describes the current job, while isEventHackneyJob
                            // describes the event's JT field; a missing JT counts as not hackney.
                            if(ClientData.getCurrentJob().get_jobType() != null && ClientData.getCurrentJob().get_jobType().trim().equalsIgnoreCase("hackney")) {
                                isEventPerformedOnHackneyJob = true;
                            }

                            if(jsonObject.has("JT")) {
                                if(jsonObject.getString("JT").trim().equalsIgnoreCase("hackney")) {
                                    isEventHackneyJob = true;
                                }
                            }

                            // The hackney screen opens whenever a vehicle is assigned and the
                            // current job is hackney, whatever job type the event carries.
                            if (ClientData.isVehicleAssigned() && isEventPerformedOnHackneyJob) {
                                StartActivity(HackneyActivity.class, msg);
                            }

                            if (jsonObject.has("jobStatus") && ClientData.getCurrentJobsCount() > 0) {
                                String jobStatus = "";
                                int jobId = 0;
                                if (jsonObject.has("jobStatus")) {
                                    jobStatus = jsonObject.getString("jobStatus");
                                }

                                // The callback is used only when one is registered and the event's
                                // hackney-ness matches the current job's. Otherwise the job is
                                // closed locally for Recall or Cancel, with jobId 0 when the event
                                // lacks it. E.g. current job hackney, event without JT: flags
                                // differ, so the local path runs.
                                if (callbacks.containsKey(operations) && isEventPerformedOnHackneyJob == isEventHackneyJob) {
                                    processCallback(operations, message);
                                } else {

                                    if (jsonObject.has("jobId")) {
                                        jobId = jsonObject.getInt("jobId");
                                    }

                                    if (jobStatus.equalsIgnoreCase("Recall") || jobStatus.equalsIgnoreCase("Cancel")) {
                                        ClientData.finishPendingJob(jobId);
                                    }
                                }
                                // The status dialog is shown on both paths; an unrecognised
                                // jobStatus leaves the text ending in a trailing space.
                                showCustomAlertDialog(service.getString(R.string.status), service.getString(R.string.status_message) + " " + getStatusMessage(jobStatus));
                            }
                        }
                    }
                    break;

                case CreditCardPayment:
                    synchronized (callbacksLock) {
                        if (callbacks.containsKey(operations)) {
                            processCallback(operations, message);
                        }
                    }
                    break;

                case GetAllCompletedJobs:
                    synchronized (callbacksLock) {
                        if (callbacks.containsKey(operations)) {
                            processCallback(operations, message);
                        }
                    }
                    break;

                case GetAllCurrentJobs:
                    synchronized (callbacksLock) {
                        boolean showDialog = false;
                        // Job state is sampled before the helper replaces it from the server data,
                        // so the old and new snapshots can be compared.
                        Job oldJob = ClientData.getCurrentJob();
                        int oldJobCount = ClientData.getCurrentJobsCount();
                        SocketOperationsCallbacks.getAllCurrentJobsCallback(jsonObject, message);
                        Job newJob = ClientData.getCurrentJob();
                        int newJobCount = ClientData.getCurrentJobsCount();

                        if (oldJob != null && newJob == null) {
                            // When the server reports no job but one was held locally,
                            // finishCurrentJob is called once per previously held job.
                            for (int i = 0; i < oldJobCount; i++) {
                                ClientData.finishCurrentJob();
                            }

                            showDialog = true;
                        } else if (oldJob != null && newJob != null) {
                            // A false result from compareTo is treated as a changed job.
                            boolean result = oldJob.compareTo(newJob);

                            if (!result) {
                                showDialog = true;
                            }

                            // Counts that differ also trigger the dialog, e.g. 2 old jobs and 3
                            // new with compareTo true shows the dialog but adds no "updated" key.
                            if (!result || oldJobCount != newJobCount) {
                                showDialog = true;
                            }


                            if(!result) {
                                // The "updated" flag, always true here, is added only when
                                // compareTo reports a change, so callbacks can distinguish a
                                // changed job from a count-only change.
                                message.getJsonObject().put("updated", showDialog);
                            }
                            
                            // Called without a containsKey check; processCallback returns false
                            // when no one is registered. When neither snapshot holds a job, this
                            // branch does nothing.
                            processCallback(operations, message);

                        } else if (oldJob == null && newJob != null) {
                            StartActivity(JobsActivity.class, msg);
                            showDialog = true;
                        }

                        if (showDialog) {
                            showCustomAlertDialog(service.getString(R.string.status), service.getString(R.string.jobs_updated_disconnection));
                        }
                    }
                    break;

                case GetAllVehicles:
                    synchronized (callbacksLock) {

                        if (callbacks.containsKey(operations)) {
                            processCallback(operations, message);
                        }
                    }
                    break;

                case GetJobDetailsToShow:
                    synchronized (callbacksLock) {
                        if (callbacks.containsKey(operations)) {
                            processCallback(operations, message);
                        }
                    }
                    break;

                case ReLogin:
                    synchronized (callbacksLock) {
                        // The service is passed so the helper can act on it during re-login.
                        SocketOperationsCallbacks.reLogin(jsonObject, message, service);
                        if (callbacks.containsKey(operations)) {
                            processCallback(operations, message);
                        }
                    }
                    break;

                case VerifyAssignedVehicle:
                    synchronized (callbacksLock) {
                        // VerifyAssignedVehicle and AssignVehicle run the same helper before
                        // notifying callbacks.
                        SocketOperationsCallbacks.vehicleAssignmentCallback(jsonObject, message);
                        if (callbacks.containsKey(operations)) {
                            processCallback(operations, message);
                        }
                    }
                    break;

                case AssignVehicle:
                    synchronized (callbacksLock) {
                        SocketOperationsCallbacks.vehicleAssignmentCallback(jsonObject, message);
                        if (callbacks.containsKey(operations)) {
                            processCallback(operations, message);
                        }
                    }
                    break;

                case PDAUpdateInformation:
                    synchronized (callbacksLock) {
                        if (callbacks.containsKey(operations)) {
                            processCallback(operations, message);
                        }
                    }
                    break;

                case UpdateJobDetails:
                    synchronized (callbacksLock) {
                        // The raw JSON string is stored before callbacks run, and the change
                        // dialog appears every time, even when a callback handles the message.
                        ClientData.updateJobDetails(msg);

                        if (callbacks.containsKey(operations)) {
                            processCallback(operations, message);
                        }

                        showCustomAlertDialog(service.getString(R.string.status), service.getString(R.string.job_status_changed));
                    }
                    break;

                // Operations without a case are ignored.
                default:
                    break;

            }
        } catch (JSONException e) {
            Log.e(TAG, "Error in reading JSON : " + e.getMessage());
        }
    }

    private <T> void StartActivity(Class<T> destClass, String message) {
        Log.v(TAG, "Entered StartActivity of " + destClass.getSimpleName());
        Intent i = new Intent(service.getBaseContext(), destClass);
        // NEW_TASK is required because the activity is started from the Application context, not
        // from an activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        if (message != null) {
            // The frame's JSON travels as a String under "Message"; the Bundle overload uses the
            // same key with a Bundle, so the receiver must read the type matching the overload
            // used.
            i.putExtra("Message", message);
        }
        service.getApplication()
                .startActivity(i);
    }

    private <T> void StartActivity(Class<T> destClass, Bundle data) {
        Log.v(TAG, "Entered StartActivity of " + destClass.getSimpleName());
        Intent i = new Intent(service.getBaseContext(), destClass);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (data != null) {
            i.putExtra("Message", data);
        }
        service.getApplication()
                .startActivity(i);
    }

    private void showCustomAlertDialog(String title, String msg) {
        MessageBoxParameters parameters = new MessageBoxParameters();
        parameters.setMessageId(MessageBoxActivity.MESSAGE_BOX);
        parameters.setTitle(title);
        parameters.setMessage(msg);
        Intent intent = new Intent(service.getBaseContext(), MessageBoxActivity.class);
        // REORDER_TO_FRONT brings an already running MessageBoxActivity to the front instead of
        // creating another instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtras(parameters.getBundle());
        service.getApplication().startActivity(intent);
    }

    /**
     * The trimmed code is matched ignoring case against fixed codes, e.g. "recall " gives
     * status_recalled; unknown codes return an empty string.
     */
    private String getStatusMessage(String status) {
        String jobStatus = status.trim();
        String msg = "";

        if(jobStatus.compareToIgnoreCase("R") == 0) {
            msg = service.getString(R.string.status_completed);
        } else if(jobStatus.compareToIgnoreCase("Recall") == 0) {
            msg = service.getString(R.string.status_recalled);
        } else if(jobStatus.compareToIgnoreCase("Cancel") == 0) {
            msg = service.getString(R.string.status_canceled);
        } else if(jobStatus.compareToIgnoreCase("NPU") == 0) {
            msg = service.getString(R.string.status_no_show);
        } else if(jobStatus.compareToIgnoreCase("APU") == 0) {
            msg = service.getString(R.string.status_on_route);
        } else if(jobStatus.compareToIgnoreCase("OB") == 0) {
            msg = service.getString(R.string.status_on_board);
        }


        return msg;
    }

    /**
     * Only increments, and only on the processor thread under callbacksLock, so each SendMessage
     * bundle key differs from the previous ones.
     */
    private int messageId = 0;
}
