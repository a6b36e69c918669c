package co.velrezo.mobile.data;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import co.velrezo.cms_common.logcat.Log;
import co.velrezo.mobile.ICallback;
import co.velrezo.mobile.services.CMSServiceBinder;
import co.velrezo.mobile.util.XML;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * What the app knows about the driver's session, shared by the whole process: login, driver and
 * vehicle state, the last location and zone, the jobs (the first one is the current job), the
 * mileage discount bands, the chat with the operator and the signature of the job being
 * completed. reset() clears the session when the driver logs out.
 *
 * The job store tells the job on screen about changes it cannot apply itself through the job's
 * callback: "FCJ" (the current job was finished on the server), "GACJ" (ask the server for all
 * current jobs) and "REF" (show the jobs again). When no screen has set a callback, the store asks
 * the server for all current jobs itself, and the reply sorts the jobs out.
 */
public class ClientData {

    private static final String TAG = "ClientData";

    private static final String CALLBACK_FINISH_CURRENT_JOB = "FCJ";
    private static final String CALLBACK_GET_ALL_CURRENT_JOBS = "GACJ";
    private static final String CALLBACK_REFRESH = "REF";

    // Session
    private static volatile boolean isLogin = false;
    private static volatile String callNo;
    private static volatile String password;
    private static volatile int driverId;
    private static volatile boolean adminUser = false;
    private static volatile CMSServiceBinder binder;
    private static volatile int senderDesktopId;
    private static volatile String user;
    private static volatile Date lastMessageRecieved;
    private static volatile Date lastMessageSent;
    /**
     * When the server was last asked for update information. The epoch until then, so the first
     * check in a process is always due.
     */
    private static volatile Date lastUpdateCheck = new Date(0);

    // Driver
    private static volatile boolean isDriverAvailable = true;
    private static volatile boolean vehicleAssigned = false;
    private static volatile Calendar addNewPlaceTime = Calendar.getInstance();

    // Location
    private static volatile Location location;
    private static volatile Date locationSendingTime;
    private static volatile boolean positionChanged = false;
    private static final ZoneInfo zoneInfo = new ZoneInfo();

    // Jobs
    private static final Object jobsLock = new Object();
    private static final ArrayList<Job> jobs = new ArrayList<>();
    private static final ArrayList<DiscountItem> discountItems = new ArrayList<>();
    private static volatile byte[] signatureByteArray;

    // Messenger
    private static final ArrayList<MessageObject> messengerList = new ArrayList<>();

    private ClientData() {
    }

    // ---------------------------------------------------------------- session

    public static boolean getIsLogin() {
        return isLogin;
    }

    public static void setIsLogin(boolean isLogin) {
        ClientData.isLogin = isLogin;
    }

    public static String getCallNo() {
        return callNo;
    }

    public static void setCallNo(String callNo) {
        ClientData.callNo = callNo;
    }

    public static String getPassword() {
        return password;
    }

    public static void setPassword(String password) {
        ClientData.password = password;
    }

    public static int getDriverId() {
        return driverId;
    }

    public static void setDriverId(int driverId) {
        ClientData.driverId = driverId;
    }

    public static boolean isAdminUser() {
        return adminUser;
    }

    public static void setAdminUser(boolean adminUser) {
        ClientData.adminUser = adminUser;
    }

    public static CMSServiceBinder getBinder() {
        return binder;
    }

    public static void setBinder(CMSServiceBinder binder) {
        ClientData.binder = binder;
    }

    /**
     * The dispatcher's desktop that sent the last job offer; the answer goes back to it.
     */
    public static int getSenderDesktopId() {
        return senderDesktopId;
    }

    public static void setSenderDesktopId(int senderDesktopId) {
        ClientData.senderDesktopId = senderDesktopId;
    }

    /**
     * The dispatcher user who sent the last job offer.
     */
    public static String getUser() {
        return user;
    }

    public static void setUser(String user) {
        ClientData.user = user;
    }

    public static void setLastMessageRecieved(Date date) {
        lastMessageRecieved = date;
    }

    /**
     * Whole seconds since the last frame came from the server; 0 before the first one.
     */
    public static int getLastMessageRecievedTimeInSec() {
        Date last = lastMessageRecieved;
        if (last == null) {
            return 0;
        }
        return (int) ((new Date().getTime() - last.getTime()) / 1000);
    }

    public static void setLastMessageSent(Date date) {
        lastMessageSent = date;
    }

    public static Date getLastUpdateCheck() {
        return lastUpdateCheck;
    }

    public static void setLastUpdateCheck(Date date) {
        lastUpdateCheck = date;
    }

    // ----------------------------------------------------------------- driver

    public static boolean getIsDriverAvailable() {
        return isDriverAvailable;
    }

    public static void setIsDriverAvailable(boolean available) {
        isDriverAvailable = available;
    }

    public static boolean isVehicleAssigned() {
        return vehicleAssigned;
    }

    public static void setVehicleAssigned(boolean assigned) {
        vehicleAssigned = assigned;
    }

    /**
     * The earliest time the driver may suggest another new place.
     */
    public static Calendar getAddNewPlaceTime() {
        return addNewPlaceTime;
    }

    public static void setAddNewPlaceTime(Calendar time) {
        addNewPlaceTime = time;
    }

    // --------------------------------------------------------------- location

    /**
     * The last location sent to the server, or null before the first one.
     */
    public static Location getLocation() {
        return location;
    }

    /**
     * Stores the location about to be sent and stamps the sending time.
     */
    public static void setLocation(Location newLocation) {
        location = newLocation;
        locationSendingTime = new Date();
    }

    public static Date getLocationSendingTime() {
        return locationSendingTime;
    }

    public static boolean isPositionChanged() {
        return positionChanged;
    }

    public static void setPositionChanged(boolean changed) {
        positionChanged = changed;
    }

    public static ZoneInfo getZoneInfo() {
        return zoneInfo;
    }

    /**
     * True while the zone is unknown, once the last zone answer is PDASettings.ZONE_EXPIRY_IN_SECS
     * old, or once the driver has moved PDASettings.getZoneUpdateThreshholdInMeters() or more
     * from where the zone was last asked for.
     */
    public static boolean isZoneUpdateRequired() {
        return zoneInfo.isUpdateRequired(location);
    }

    /**
     * The address at the last location, looked up with the platform geocoder; null without a
     * location or when nothing is found.
     */
    public static Address getAddress(Context context) {
        Location current = location;
        if (current == null) {
            return null;
        }
        try {
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(current.getLatitude(), current.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                return addresses.get(0);
            }
        } catch (IOException e) {
            Log.e(TAG, "getAddress >> " + e.getMessage());
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "getAddress >> " + e.getMessage());
        }
        return null;
    }

    /**
     * The address lines of getAddress joined with ", " (the locality when it has no lines), or ""
     * when there is no address.
     */
    public static String getAddressDetails(Context context) {
        Address address = getAddress(context);
        if (address == null) {
            return "";
        }
        StringBuilder details = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            String line = address.getAddressLine(i);
            if (line != null && line.trim().length() > 0) {
                if (details.length() > 0) {
                    details.append(", ");
                }
                details.append(line.trim());
            }
        }
        if (details.length() == 0 && address.getLocality() != null) {
            details.append(address.getLocality());
        }
        return details.toString();
    }

    // ------------------------------------------------------------------- jobs

    /**
     * The job being worked on, or null when there is none.
     */
    public static Job getCurrentJob() {
        synchronized (jobsLock) {
            return jobs.isEmpty() ? null : jobs.get(0);
        }
    }

    public static int getCurrentJobsCount() {
        synchronized (jobsLock) {
            return jobs.size();
        }
    }

    /**
     * Adds a job from its JSON (an accepted offer or bid) behind the jobs already held. A job
     * already held, or one without a job id, is not added again.
     */
    public static void addJob(String json) {
        try {
            addJob(Job.parseJob(json));
        } catch (JSONException e) {
            Log.e(TAG, "addJob >> " + e.getMessage());
        } catch (ClassCastException e) {
            Log.e(TAG, "addJob >> not a JSON object : " + json);
        }
    }

    public static void addJob(Job job) {
        if (job == null || job.get_Id() <= 0) {
            Log.w(TAG, "addJob >> job without id ignored.");
            return;
        }
        synchronized (jobsLock) {
            if (indexOf(job.get_Id()) >= 0) {
                Log.w(TAG, "addJob >> job " + job.get_Id() + " is already held.");
                return;
            }
            jobs.add(job);
        }
        Log.d(TAG, "Job " + job.get_Id() + " added, jobs : " + getCurrentJobsCount());
    }

    /**
     * Drops the current job; the next one becomes current.
     */
    public static void finishCurrentJob() {
        synchronized (jobsLock) {
            if (!jobs.isEmpty()) {
                Job job = jobs.remove(0);
                Log.d(TAG, "finishCurrentJob >> job " + job.get_Id());
            }
        }
    }

    /**
     * Drops the job with this id wherever it is in the list; nothing happens for an unknown id.
     */
    public static void finishPendingJob(int jobId) {
        synchronized (jobsLock) {
            int index = indexOf(jobId);
            if (index >= 0) {
                jobs.remove(index);
                Log.d(TAG, "finishPendingJob >> job " + jobId);
            }
        }
    }

    /**
     * Replaces the jobs with those in json, a JSON array of jobs (an empty text holds none).
     * At login (fromRefresh false) the list is taken as it is. On a refresh, a job that is held
     * already and has not changed stays the same object, so its progress on this device is kept;
     * a changed job comes in as a new object that carries over the waiting time, extras and
     * distance recorded here. The job being worked on stays first while the server still lists it.
     */
    public static void loadJobs(String json, boolean fromRefresh) {
        ArrayList<Job> loaded = new ArrayList<>();
        try {
            for (Job job : parseJobs(json)) {
                if (job.get_Id() > 0) {
                    loaded.add(job);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "loadJobs >> " + e.getMessage());
            return;
        }

        synchronized (jobsLock) {
            if (fromRefresh) {
                Job current = jobs.isEmpty() ? null : jobs.get(0);
                for (int i = 0; i < loaded.size(); i++) {
                    Job job = loaded.get(i);
                    int index = indexOf(job.get_Id());
                    if (index >= 0) {
                        Job held = jobs.get(index);
                        if (held.compareTo(job)) {
                            loaded.set(i, held);
                        } else {
                            keepTripState(held, job);
                        }
                    }
                }
                if (current != null) {
                    for (int i = 1; i < loaded.size(); i++) {
                        if (loaded.get(i).get_Id() == current.get_Id()) {
                            loaded.add(0, loaded.remove(i));
                            break;
                        }
                    }
                }
            }
            jobs.clear();
            jobs.addAll(loaded);
        }
        Log.d(TAG, "loadJobs >> jobs : " + getCurrentJobsCount() + (fromRefresh ? " (refresh)" : ""));
    }

    /**
     * Brings the jobs in line with the job ids the server holds for this driver (sent after a
     * reconnect). Null means the server's list could not be read, so all current jobs are asked
     * for. Jobs waiting behind the current one that the server no longer lists are dropped. A
     * current job the server no longer lists is left to the job screen ("FCJ"), which finishes it
     * and tells the driver. Ids not held here are fetched ("GACJ"). When only waiting jobs were
     * dropped, the screen shows the jobs again ("REF").
     */
    public static void syncJobs(int[] jobIds) {
        if (jobIds == null) {
            Log.d(TAG, "syncJobs >> no job list, asking for all current jobs.");
            notifyJob(getCurrentJob(), CALLBACK_GET_ALL_CURRENT_JOBS);
            return;
        }

        Job current;
        boolean currentGone = false;
        boolean pendingDropped = false;
        boolean unknownJobs = false;

        synchronized (jobsLock) {
            current = jobs.isEmpty() ? null : jobs.get(0);
            if (current != null && !contains(jobIds, current.get_Id())) {
                currentGone = true;
            }
            for (int i = jobs.size() - 1; i >= 1; i--) {
                if (!contains(jobIds, jobs.get(i).get_Id())) {
                    Log.d(TAG, "syncJobs >> job " + jobs.get(i).get_Id() + " dropped.");
                    jobs.remove(i);
                    pendingDropped = true;
                }
            }
            for (int jobId : jobIds) {
                if (jobId > 0 && indexOf(jobId) < 0) {
                    unknownJobs = true;
                }
            }
        }

        if (currentGone) {
            notifyJob(current, CALLBACK_FINISH_CURRENT_JOB);
        }
        if (unknownJobs) {
            notifyJob(getCurrentJob(), CALLBACK_GET_ALL_CURRENT_JOBS);
        } else if (pendingDropped && !currentGone) {
            notifyJob(current, CALLBACK_REFRESH);
        }
    }

    /**
     * Applies a job's new details pushed by the server to the job held with the same id. The
     * waiting time, extras and distance recorded on this device are kept.
     */
    public static void updateJobDetails(String json) {
        Job updated;
        try {
            updated = Job.parseJob(json);
        } catch (JSONException e) {
            Log.e(TAG, "updateJobDetails >> " + e.getMessage());
            return;
        } catch (ClassCastException e) {
            Log.e(TAG, "updateJobDetails >> not a JSON object : " + json);
            return;
        }

        synchronized (jobsLock) {
            int index = indexOf(updated.get_Id());
            if (index < 0) {
                Log.w(TAG, "updateJobDetails >> job " + updated.get_Id() + " is not held.");
                return;
            }
            Job held = jobs.get(index);
            int destination = held.getCurrentJobDestination();
            keepTripState(held, updated);
            // updateJob takes the local fields from its argument and starts the destinations
            // again from the pickup, so the driver's place in the trip is put back afterwards.
            held.updateJob(updated);
            held.setCurrentJobDestination(destination);
            held.setcurrentJobPoint(pointAt(held, destination));
        }
    }

    /**
     * Loads the mileage discount bands sent at login: an XML data set of MR rows with Milage,
     * Rate and the vehicle type VT they apply to. An empty set ("&lt;DS /&gt;") clears them.
     */
    public static void loadDiscounts(String rsDataSetXml) {
        ArrayList<DiscountItem> items = new ArrayList<>();
        if (rsDataSetXml != null && rsDataSetXml.trim().length() > 0) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                try {
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignored) {
                    // parser does not support this feature
                }
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document document = builder.parse(new InputSource(new StringReader(rsDataSetXml)));
                NodeList nodes = document.getElementsByTagName("MR");

                for (int i = 0; i < nodes.getLength(); i++) {
                    StringWriter writer = new StringWriter();
                    TransformerFactory.newInstance().newTransformer()
                            .transform(new DOMSource(nodes.item(i)), new StreamResult(writer));
                    JSONObject row = XML.toJSONObject(writer.toString()).optJSONObject("MR");
                    if (row == null) {
                        continue;
                    }
                    DiscountItem item = new DiscountItem();
                    item.setMiles(row.has("Milage") ? row.getInt("Milage") : 0);
                    item.setPrice(row.has("Rate") ? row.getDouble("Rate") : 0);
                    item.setVehicleName(row.optString("VT", ""));
                    items.add(item);
                }
            } catch (ParserConfigurationException | SAXException | IOException | TransformerException e) {
                Log.e(TAG, "loadDiscounts >> " + e.getMessage());
                return;
            } catch (JSONException e) {
                Log.e(TAG, "loadDiscounts >> " + e.getMessage());
                return;
            }
        }
        synchronized (discountItems) {
            discountItems.clear();
            discountItems.addAll(items);
        }
    }

    public static ArrayList<DiscountItem> getDiscountItems() {
        return discountItems;
    }

    /**
     * The customer's signature for the job being completed (PNG bytes), sent with the completion.
     */
    public static byte[] getSignatureByteArray() {
        return signatureByteArray;
    }

    public static void setSignatureByteArray(byte[] signature) {
        signatureByteArray = signature;
    }

    private static ArrayList<Job> parseJobs(String json) throws JSONException {
        ArrayList<Job> parsed = new ArrayList<>();
        if (json == null || json.trim().length() == 0) {
            return parsed;
        }
        Object value = new JSONTokener(json).nextValue();
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                parsed.add(Job.parseJob(array.get(i).toString()));
            }
        } else if (value instanceof JSONObject) {
            parsed.add(Job.parseJob(json));
        } else {
            throw new JSONException("Jobs are not a JSON array : " + json);
        }
        return parsed;
    }

    /**
     * Must be called holding jobsLock.
     */
    private static int indexOf(int jobId) {
        for (int i = 0; i < jobs.size(); i++) {
            if (jobs.get(i).get_Id() == jobId) {
                return i;
            }
        }
        return -1;
    }

    private static boolean contains(int[] jobIds, int jobId) {
        for (int id : jobIds) {
            if (id == jobId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies what this device recorded on a job (waiting, extras, distance, card amounts and the
     * destination reached) onto the same job freshly parsed from the server.
     */
    private static void keepTripState(Job from, Job to) {
        to.set_extraWaiting(from.get_extraWaiting());
        to.set_IsExtraWaitingTimeStarted(from.is_IsExtraWaitingTimeStarted());
        to.set_startExtraWaitingTime(from.get_startExtraWaitingTime());
        to.set_extraCharges(from.get_extraCharges());
        to.setTotalMobileDistance(from.getTotalMobileDistance());
        to.setMobileTotalFare(from.getMobileTotalFare());
        to.setMobileCreditCardSurcharge(from.getMobileCreditCardSurcharge());
        to.setCurrentJobDestination(from.getCurrentJobDestination());
        to.setcurrentJobPoint(pointAt(to, from.getCurrentJobDestination()));
    }

    /**
     * The job's point for a destination index as the jobs screen counts them: 0 the pickup, 1 to
     * 4 the drops, an index past the last drop the last drop.
     */
    private static JobPointInfo pointAt(Job job, int destination) {
        if (destination <= 0 || job.getdestinationPoint1() == null) {
            return job.getpickUpPoint();
        }
        int last = job.DestinationsCount();
        switch (Math.min(destination, last)) {
            case 1:
                return job.getdestinationPoint1();
            case 2:
                return job.getdestinationPoint2();
            case 3:
                return job.getdestinationPoint3();
            default:
                return job.getdestinationPoint4();
        }
    }

    /**
     * Hands a code to the screen working on the job. Without one, all current jobs are asked for,
     * since the reply to that request finishes, adds and announces jobs by itself.
     */
    private static void notifyJob(Job job, String code) {
        ICallback<Object, String> callback = (job == null) ? null : job.getCallback();
        if (callback != null) {
            try {
                callback.Callback(job, code);
            } catch (Exception e) {
                Log.e(TAG, "notifyJob " + code + " >> " + e.getMessage());
            }
            return;
        }
        if (CALLBACK_REFRESH.equals(code)) {
            return;
        }
        final CMSServiceBinder current = binder;
        if (current == null) {
            Log.w(TAG, "notifyJob " + code + " >> no screen and no service to ask.");
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                current.getAllCurrentJobs();
            }
        }, "getAllCurrentJobs").start();
    }

    // -------------------------------------------------------------- messenger

    /**
     * The chat with the operator, oldest first (the live list).
     */
    public static ArrayList<MessageObject> getMessengerList() {
        return messengerList;
    }

    public static int getmessengerListSize() {
        synchronized (messengerList) {
            return messengerList.size();
        }
    }

    public static void addMessengerListItems(MessageObject messageObject) {
        synchronized (messengerList) {
            messengerList.add(messageObject);
        }
    }

    /**
     * The time stamp shown on a chat line, e.g. "14:05".
     */
    public static String getCurrentTime() {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
    }

    /**
     * Today's date for the chat header, e.g. "Monday, 03 June 2024".
     */
    public static String getDate() {
        return new SimpleDateFormat("EEEE, dd MMMM yyyy", Locale.getDefault()).format(new Date());
    }

    // ------------------------------------------------------------------ utils

    /**
     * Rounds half up to the given number of decimal places, e.g. round(2.345, 2) is 2.35.
     */
    public static double round(double value, int places) {
        if (places < 0) {
            throw new IllegalArgumentException("places cannot be negative.");
        }
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Parses a message's JSON text.
     *
     * @throws JSONException when the text is not a JSON object
     */
    public static JSONObject createJSONObject(String jsonText) throws JSONException {
        Object value = new JSONTokener(jsonText).nextValue();
        if (!(value instanceof JSONObject)) {
            throw new JSONException("JSON string is not valid.");
        }
        return (JSONObject) value;
    }

    /**
     * Forgets the session when the driver logs out. The admin flag, the service binder and the
     * time of the last update check belong to the device and the process, so they stay.
     */
    public static void reset() {
        isLogin = false;
        callNo = null;
        password = null;
        driverId = 0;
        senderDesktopId = 0;
        user = null;
        lastMessageRecieved = null;
        lastMessageSent = null;
        isDriverAvailable = true;
        vehicleAssigned = false;
        addNewPlaceTime = Calendar.getInstance();
        location = null;
        locationSendingTime = null;
        positionChanged = false;
        zoneInfo.clear();
        synchronized (jobsLock) {
            jobs.clear();
        }
        synchronized (discountItems) {
            discountItems.clear();
        }
        signatureByteArray = null;
        synchronized (messengerList) {
            messengerList.clear();
        }
    }
}
