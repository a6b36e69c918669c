/*
 * Stand-in for the company's dispatch server (a server that commands the drivers' devices, which
 * can't be had here). A plain program on 127.0.0.1 that speaks the app's protocol: frames of
 * "~~" + one JSON object + "^^", the op code in "MSG_OC". It keeps its drivers, vehicles (and their
 * rates), zones, jobs and places as data (dispatch-data.json beside this file) and answers from
 * that data and from what the drivers sent. A line on its standard input pushes a frame to a logged-in driver.
 *
 * Run: mvn -q compile exec:exec@dispatch [-Ddispatch.port=PORT]; as a plain program its arguments are PORT DATAFILE.
 */
package dispatch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DispatchServer {

    public static final String DEFAULT_DATA = "stubs/dispatch/dispatch-data.json";

    // Op codes of the app's protocol (co.velrezo.mobile.SocketOperations).
    static final int LOGIN = 0, LOGOUT = 1, JOB_STATUS = 3, SEND_MESSAGE = 5, UPDATE_STATUS = 42, SAVE_DESTINATION = 47, POSITION = 12, CARD_PAYMENT = 45, CARD_DETAILS = 48, HEARTBEAT = 25, QUEUE_POSITION = 28, UPDATE_INFO = 29,
            DRIVER_STATUS = 35, RELOGIN = 52, CURRENT_JOBS = 53, ALL_VEHICLES = 54, ASSIGN_VEHICLE = 55,
            VERIFY_VEHICLE = 56, FORCE_LOGOUT = 13, PANIC = 4, JOB_REQUEST = 7, JOB_ANSWER = 9, FORCE_STATUS = 10, JOB_UPDATE = 11,
            WAITING_SMS = 41, CALL_CUSTOMER = 46, SOON_TO_CLEAR = 57, NEAR_PICKUP = 58;
    static final int VEHICLE_RATES = 49, HACKNEY_JOB = 50;
    static final int COMPLETED_JOBS = 6, JOB_DETAILS = 15, ZONE_DRIVERS = 21, ZONE_JOBS = 30, BIDDING_JOBS = 31, BID = 32,
            BIDDING_ALERT = 33, ADD_PLACE = 51;
    static final int CHANGE_PASSWORD = 2;

    private final JSONObject data;
    private final ServerSocket serverSocket;
    private final Map<String, Connection> online = new ConcurrentHashMap<>();
    /** Where each driver was last seen: zone name and when the driver entered it. */
    private final Map<String, Object[]> whereabouts = new ConcurrentHashMap<>();
    private volatile boolean running = true;

    public DispatchServer(int port, JSONObject data) throws IOException {
        this.data = data;
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "dispatch-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        log("listening on 127.0.0.1:" + getPort());
    }

    public static JSONObject load(String path) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8111;
        DispatchServer server = new DispatchServer(port, load(args.length > 1 ? args[1] : DEFAULT_DATA));
        UpdateServer.startFor(server.data());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                server.command(line.trim());
            } catch (Exception e) {
                log("command failed: " + e.getMessage());
            }
        }
        // Standard input closed: keep serving until the process is stopped.
        Thread.currentThread().join();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** The data as it stands now (drivers, vehicles, zones, jobs, places). */
    public JSONObject data() {
        return data;
    }

    public boolean isOnline(String callNo) {
        return online.containsKey(callNo);
    }

    public void stop() throws IOException {
        running = false;
        serverSocket.close();
        for (Connection connection : online.values()) {
            connection.close();
        }
    }

    /**
     * A line of the operator's console: "logout CALLNO" forces a driver out; "data" prints the data;
     * "offer CALLNO JOBID" offers a job; "status CALLNO JOBID STATUS" changes a job's status
     * (R, Recall, Cancel, NPU, APU, OB); "update CALLNO JOBID KEY VALUE" changes a job's field.
     * "message CALLNO TEXT" sends the driver an operator message; "bidalert CALLNO" alerts the driver to bidding jobs.
     */
    public void command(String line) throws JSONException, IOException {
        String[] words = line.split("\\s+", 3);
        switch (words[0]) {
            case "logout":
                push(words[1], frame(FORCE_LOGOUT));
                break;
            case "message":
                data.getJSONArray("messages").put(new JSONObject().put("to", words[1]).put("message", words[2])
                        .put("time", System.currentTimeMillis()));
                push(words[1], frame(SEND_MESSAGE).put("message", words[2]));
                break;
            case "bidalert":
                push(words[1], frame(BIDDING_ALERT));
                break;
            case "data":
                synchronized (data) {
                    System.out.println(data.toString(2));
                }
                break;
            case "offer":
                offer(words[1], Integer.parseInt(words[2]));
                break;
            case "status":
                forceStatus(words[1], line.split("\\s+"));
                break;
            case "update":
                updateJob(words[1], line.split("\\s+", 5));
                break;
            case "":
                break;
            default:
                log("commands: logout CALLNO | data | offer CALLNO JOBID | status CALLNO JOBID STATUS | update CALLNO JOBID KEY VALUE"
                        + " | message CALLNO TEXT | bidalert CALLNO");
        }
    }

    /** Sends a frame to a logged-in driver; false when the driver is not connected. */
    public boolean push(String callNo, JSONObject frame) throws IOException {
        Connection connection = online.get(callNo);
        if (connection == null) {
            log("driver " + callNo + " is not connected");
            return false;
        }
        connection.send(frame);
        return true;
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket socket = serverSocket.accept();
                Thread reader = new Thread(new Connection(socket), "dispatch-" + socket.getPort());
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                if (running) {
                    log("accept failed: " + e.getMessage());
                }
            }
        }
    }

    static JSONObject frame(int op) throws JSONException {
        return new JSONObject().put("MSG_OC", String.valueOf(op));
    }

    static void log(String text) {
        System.out.println("[dispatch] " + text);
    }

    /** One driver device's connection: reads frames, answers each. */
    private class Connection implements Runnable {
        private final Socket socket;
        private final OutputStream out;
        private String callNo;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        @Override
        public void run() {
            StringBuilder buffer = new StringBuilder();
            byte[] chunk = new byte[4096];
            try (InputStream in = socket.getInputStream()) {
                java.nio.charset.CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
                java.nio.ByteBuffer bytes = java.nio.ByteBuffer.allocate(8192);
                for (int n; (n = in.read(chunk)) > 0; ) {
                    bytes.put(chunk, 0, n).flip();
                    java.nio.CharBuffer chars = java.nio.CharBuffer.allocate(bytes.remaining());
                    decoder.decode(bytes, chars, false);
                    buffer.append(chars.flip());
                    bytes.compact();
                    for (int start, end; (start = buffer.indexOf("~~")) >= 0 && (end = buffer.indexOf("^^", start)) >= 0; ) {
                        String text = buffer.substring(start + 2, end);
                        buffer.delete(0, end + 2);
                        handle(text);
                    }
                }
            } catch (IOException e) {
                // The device went away.
            } finally {
                if (callNo != null && online.get(callNo) == this) {
                    online.remove(callNo);
                    log("driver " + callNo + " disconnected");
                }
            }
        }

        private void handle(String text) {
            try {
                JSONObject request = new JSONObject(text);
                int op = Integer.parseInt(request.getString("MSG_OC"));
                JSONObject answer = answer(op, request);
                if (answer != null) {
                    send(answer);
                }
            } catch (JSONException | NumberFormatException | IOException e) {
                log("bad frame " + text + ": " + e.getMessage());
            }
        }

        synchronized void send(JSONObject frame) throws IOException {
            // "~" and "^" frame the messages, so they never appear raw inside one.
            String body = frame.toString().replace("~", "\\u007e").replace("^", "\\u005e");
            out.write(("~~" + body + "^^").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }

        private JSONObject answer(int op, JSONObject request) throws JSONException {
            synchronized (data) {
                switch (op) {
                    case LOGIN:
                        return login(request);
                    case RELOGIN:
                        callNo = request.optString("CallNo", request.optString("callNo"));
                        online.put(callNo, this);
                        log("driver " + callNo + " reconnected");
                        return frame(RELOGIN).put("JobIds", jobIds(callNo));
                    case HEARTBEAT:
                        // Only the device's own probe is answered; answering a reply would ping-pong.
                        return "c".equalsIgnoreCase(request.optString("t")) ? frame(HEARTBEAT).put("t", "c") : null;
                }
                if (callNo == null) {
                    log("op " + op + " from a device that is not logged in");
                    return null;
                }
                JSONObject driver = driver(callNo);
                switch (op) {
                    case LOGOUT:
                        online.remove(callNo);
                        whereabouts.remove(callNo);
                        driver.put("status", "OFF");
                        log("driver " + callNo + " logged out");
                        callNo = null;
                        return frame(LOGOUT);
                    case SEND_MESSAGE:
                        data.getJSONArray("messages").put(new JSONObject().put("from", callNo)
                                .put("message", request.getString("message")).put("time", System.currentTimeMillis()));
                        log("message from " + callNo + ": " + request.getString("message"));
                        return null;
                    case CARD_DETAILS:
                        JSONObject card = job(request.getInt("jobId")) == null ? null : job(request.getInt("jobId")).optJSONObject("card");
                        return card == null ? frame(CARD_DETAILS).put("success", false)
                                : new JSONObject(card.toString()).put("MSG_OC", String.valueOf(CARD_DETAILS)).put("success", true);
                    case CARD_PAYMENT:
                        return request.optString("PaymentMethodId").trim().isEmpty() ? cardPayment(request) : stripePayment(request);
                    case VEHICLE_RATES:
                        return vehicleRates(driver);
                    case HACKNEY_JOB:
                        return hackneyJob(callNo, request);
                    case JOB_STATUS:
                    case UPDATE_STATUS:
                    case SAVE_DESTINATION:
                        jobStatus(op, request);
                        return null;
                    case POSITION:
                    case QUEUE_POSITION:
                        return position(op, driver, request);
                    case DRIVER_STATUS:
                        driver.put("status", request.getString("status"));
                        log("driver " + callNo + " status " + request.getString("status"));
                        return frame(DRIVER_STATUS).put("status", request.getString("status"));
                    case JOB_ANSWER:
                        return jobAnswer(callNo, request);
                    case PANIC:
                    case WAITING_SMS:
                    case CALL_CUSTOMER:
                    case SOON_TO_CLEAR:
                    case NEAR_PICKUP:
                        alert(op, callNo, request);
                        return null;
                    case CHANGE_PASSWORD:
                        return changePassword(driver, request);
                    case CURRENT_JOBS:
                        return frame(CURRENT_JOBS).put("jobs", currentJobs(callNo));
                    case UPDATE_INFO:
                        JSONObject company = data.getJSONObject("company");
                        return frame(UPDATE_INFO).put("PDAUpdateUrl", company.getString("PDAUpdateUrl"))
                                .put("PDAOldVersionsCompatible", company.optBoolean("PDAOldVersionsCompatible", true));
                    case ALL_VEHICLES:
                        JSONArray vehicles = new JSONArray();
                        JSONArray all = data.getJSONArray("vehicles");
                        for (int i = 0; i < all.length(); i++) {
                            vehicles.put(new JSONObject().put("Id", all.getJSONObject(i).getInt("Id"))
                                    .put("Name", all.getJSONObject(i).getString("Name")));
                        }
                        return frame(ALL_VEHICLES).put("vehicles", vehicles);
                    case ASSIGN_VEHICLE:
                        return assignVehicle(driver, Integer.parseInt(request.getString("Id")));
                    case VERIFY_VEHICLE:
                        int vehicleId = driver.optInt("vehicleId");
                        return vehicleId == 0
                                ? frame(VERIFY_VEHICLE).put("success", false).put("message", "No vehicle is assigned to you.")
                                : assignVehicle(driver, vehicleId).put("MSG_OC", String.valueOf(VERIFY_VEHICLE));
                    case COMPLETED_JOBS:
                        return completedJobs(callNo, request);
                    case JOB_DETAILS:
                        return jobDetails(request.getInt("jobId"));
                    case ZONE_DRIVERS:
                        return zoneDrivers(callNo);
                    case ZONE_JOBS:
                        return zoneJobs();
                    case BIDDING_JOBS:
                        return biddingJobs();
                    case BID:
                        return bid(callNo, request.getInt("jobId"));
                    case ADD_PLACE:
                        data.getJSONArray("places").put(new JSONObject().put("name", request.getString("Place"))
                                .put("latitude", request.getDouble("Latitude")).put("longitude", request.getDouble("Longitude"))
                                .put("callNo", callNo));
                        log("place " + request.getString("Place") + " added by " + callNo);
                        return null;
                    default:
                        log("driver " + callNo + " sent op " + op + ": " + request);
                        return null;
                }
            }
        }

        /** Refusals carry the flags the app's login check reads; a wrong password gets driverId 0. */
        private JSONObject login(JSONObject request) throws JSONException {
            String number = request.getString("_callNo");
            JSONObject driver = driver(number);
            JSONObject reply = frame(LOGIN);
            if (driver == null || driver.optBoolean("unregistered")) {
                return reply.put("UnregisteredPDA", driver != null).put("driverId", 0);
            }
            if (driver.optBoolean("blocked")) {
                return reply.put("IsDriverBlocked", true).put("BlockReason", driver.optString("blockReason"));
            }
            if (driver.optBoolean("expired")) {
                return reply.put("isExpired", true).put("message", driver.optString("expiredMessage"));
            }
            if (!driver.getString("password").equals(request.getString("password"))) {
                log("driver " + number + " gave a wrong password");
                return reply.put("driverId", 0);
            }
            callNo = number;
            online.put(callNo, this);
            driver.put("status", "AVA");
            log("driver " + callNo + " logged in from " + request.optString("DeviceName"));
            JSONObject company = data.getJSONObject("company");
            for (java.util.Iterator<String> keys = company.keys(); keys.hasNext(); ) {
                String key = keys.next();
                reply.put(key, company.get(key));
            }
            return reply.put("driverId", driver.getInt("driverId"))
                    .put("driverName", driver.getString("name"))
                    .put("message", driver.optString("notice"))
                    .put("Balance", driver.optDouble("balance", 0))
                    .put("jobs", currentJobs(callNo));
        }

        /** Records the position; the zone and the queue place come from every driver's position. */
        private JSONObject position(int op, JSONObject driver, JSONObject request) throws JSONException {
            double latitude = Double.parseDouble(request.getString("latitude"));
            double longitude = Double.parseDouble(request.getString("longitude"));
            if (latitude == 0 && longitude == 0) {
                return frame(op).put("success", false);
            }
            driver.put("latitude", latitude).put("longitude", longitude);
            String zone = zoneOf(latitude, longitude);
            Object[] seen = whereabouts.get(callNo);
            if (seen == null || !seen[0].equals(zone)) {
                whereabouts.put(callNo, new Object[]{zone, System.nanoTime()});
            }
            List<String> queue = queue(zone);
            log("position of " + callNo + ": " + latitude + "," + longitude + " zone " + zone
                    + " place " + (queue.indexOf(callNo) + 1) + " of " + queue.size());
            return frame(op).put("success", true).put("Z", zone)
                    .put("N", queue.indexOf(callNo) + 1).put("T", queue.size());
        }
    }

    /**
     * There is no card processor behind this stand-in: every card payment is declined, and the
     * attempt is recorded on the job (the card's last four digits and its expiry only).
     */
    private JSONObject cardPayment(JSONObject request) throws JSONException {
        JSONObject job = job(request.getInt("JobId"));
        String number = request.optString("CreditCardNumber");
        if (job != null) {
            if (!job.has("payments")) {
                job.put("payments", new JSONArray());
            }
            job.getJSONArray("payments").put(new JSONObject().put("amount", request.optString("TotalFare"))
                    .put("card", number.length() > 4 ? number.substring(number.length() - 4) : number)
                    .put("expiry", request.optInt("ExpiryMonth") + "/" + request.optInt("ExpiryYear")).put("result", "declined"));
        }
        log("card payment of " + request.optString("TotalFare") + " for job " + request.getInt("JobId") + " (expiry "
                + request.optInt("ExpiryMonth") + "/" + request.optInt("ExpiryYear") + ") declined");
        return frame(CARD_PAYMENT).put("Success", false).put("Status", "requires_payment_method")
                .put("Error", "The card was declined.");
    }

    /**
     * Records a job's status (3), its current destination (42) and a saved destination (47) on the
     * job, with the completion's fare fields as the device sent them.
     */
    private void jobStatus(int op, JSONObject request) throws JSONException {
        int jobId = request.has("jobId") ? request.getInt("jobId") : request.getInt("JobId");
        JSONObject job = job(jobId);
        if (job == null) {
            log("op " + op + " for unknown job " + jobId + ": " + request);
            return;
        }
        if (op == UPDATE_STATUS) {
            job.put("currentDestination", request.getInt("currentDestination"));
        } else if (op == SAVE_DESTINATION) {
            job.put("savedDestination", new JSONObject().put("latitude", request.optString("latitude"))
                    .put("longitude", request.optString("longitude")).put("address", request.optString("V_SA"))
                    .put("street", request.optString("V_ST")).put("postcode", request.optString("V_PC")));
        } else {
            String status = request.getString("status");
            job.put("status", status).put("state", STATES.getOrDefault(status, status));
            if ("R".equals(status)) {
                job.put("completedAt", System.currentTimeMillis());
            }
            for (String key : new String[]{"totalMiles", "totalMileageCost", "totalWaitingTime", "totalWaitingCost",
                    "totalFare", "updatedFare", "watiPaymentMode", "extraCharges", "Surcharge", "Signature"}) {
                if (request.has(key)) {
                    job.put(key, request.get(key));
                }
            }
        }
        log("job " + jobId + " " + (op == JOB_STATUS ? "status " + job.getString("state") : "op " + op) + " from " + request.optString("callNo"));
    }

    private static final Map<String, String> STATES = Map.of("APU", "at pickup", "OB", "on board", "R", "completed", "NPU", "no show");

    /**
     * A Stripe payment method (45 with PaymentMethodId): there is no card processor to charge it,
     * so the payment intent asks for the customer's authentication, whose outcome the Stripe SDK
     * gives on the device. The attempt is recorded on the job.
     */
    private JSONObject stripePayment(JSONObject request) throws JSONException {
        JSONObject job = job(request.getInt("JobId"));
        String intentId = "pi_" + request.getInt("JobId") + "_" + Long.toHexString(System.nanoTime());
        if (job != null) {
            if (!job.has("payments")) {
                job.put("payments", new JSONArray());
            }
            job.getJSONArray("payments").put(new JSONObject().put("amount", request.optString("TotalFare"))
                    .put("paymentMethod", request.optString("PaymentMethodId")).put("intent", intentId)
                    .put("result", "requires_action"));
        }
        log("Stripe payment of " + request.optString("TotalFare") + " for job " + request.getInt("JobId") + " needs authentication");
        return frame(CARD_PAYMENT).put("Success", true).put("Status", "requires_action")
                .put("ClientSecret", intentId + "_secret_" + Long.toHexString(System.nanoTime()));
    }

    /** Offers a free job to a logged-in driver: the job's fields, with the dispatcher's desk and user. */
    private void offer(String callNo, int jobId) throws JSONException, IOException {
        JSONObject job = job(jobId);
        if (job == null || !job.optString("callNo").isEmpty()) {
            log("job " + jobId + (job == null ? " is unknown" : " is given to " + job.getString("callNo")));
            return;
        }
        JSONObject frame = new JSONObject(job.toString());
        for (String key : new String[]{"callNo", "state", "status", "offeredTo"}) {
            frame.remove(key);
        }
        frame.put("MSG_OC", String.valueOf(JOB_REQUEST)).put("SDID", 1).put("USER", "operator");
        synchronized (data) {
            job.put("offeredTo", callNo);
        }
        if (push(callNo, frame)) {
            log("job " + jobId + " offered to " + callNo);
        } else {
            job.remove("offeredTo");
        }
    }

    /** The driver's answer to an offer (9): an accepted job is given to the driver, a rejected one stays free. */
    private JSONObject jobAnswer(String callNo, JSONObject request) throws JSONException {
        int jobId = request.getInt("jobId");
        JSONObject job = job(jobId);
        boolean accepted = request.getBoolean("isJobAccepted");
        JSONObject ack = frame(JOB_ANSWER).put("jobId", jobId).put("isJobAccepted", false).put("error", "");
        if (job == null || !callNo.equals(job.optString("offeredTo"))) {
            return ack.put("error", "Job " + jobId + " is not offered to you.");
        }
        job.remove("offeredTo");
        if (accepted) {
            job.put("callNo", callNo).put("state", "assigned");
        }
        log("job " + jobId + (accepted ? " accepted by " : " rejected by ") + callNo);
        return ack.put("isJobAccepted", accepted);
    }

    /** The operator changes a job's status; the driver's device is told (10). */
    private void forceStatus(String callNo, String[] words) throws JSONException, IOException {
        int jobId = Integer.parseInt(words[2]);
        JSONObject job = job(jobId);
        if (job == null || !callNo.equals(job.optString("callNo"))) {
            log("job " + jobId + " is not given to " + callNo);
            return;
        }
        synchronized (data) {
            job.put("status", words[3]).put("state", FORCED.getOrDefault(words[3], STATES.getOrDefault(words[3], words[3])));
            if ("R".equals(words[3])) {
                job.put("completedAt", System.currentTimeMillis());
            }
            if ("Recall".equals(words[3])) {
                job.remove("callNo");
            }
        }
        push(callNo, frame(FORCE_STATUS).put("jobId", jobId).put("jobStatus", words[3]));
    }

    private static final Map<String, String> FORCED = Map.of("Recall", "free", "Cancel", "cancelled");

    /** The operator changes a field of a driver's job; the device gets the whole job again (11). */
    private void updateJob(String callNo, String[] words) throws JSONException, IOException {
        JSONObject job = job(Integer.parseInt(words[2]));
        if (job == null || !callNo.equals(job.optString("callNo"))) {
            log("job " + words[2] + " is not given to " + callNo);
            return;
        }
        JSONObject frame;
        synchronized (data) {
            job.put(words[3], words[4]);
            frame = new JSONObject(job.toString());
        }
        push(callNo, frame.put("MSG_OC", String.valueOf(JOB_UPDATE)));
    }

    /** Panic (4), waiting SMS (41), calls through the server (46), soon to clear (57) and near pickup (58) for the operator. */
    private void alert(int op, String callNo, JSONObject request) throws JSONException {
        JSONObject alert = new JSONObject(request.toString()).put("from", callNo).put("time", System.currentTimeMillis());
        if (!data.has("alerts")) {
            data.put("alerts", new JSONArray());
        }
        data.getJSONArray("alerts").put(alert);
        log("alert from " + callNo + ": " + request);
    }

    /**
     * The rates of the driver's vehicle from "rates" (keyed by vehicle Id): normal and peak rates
     * and peak windows as they are (none for a vehicle without rates), and the holiday charges of
     * the holiday falling on today's date ("MM-dd"), if any. A driver without a vehicle gets none.
     */
    private JSONObject vehicleRates(JSONObject driver) throws JSONException {
        if (driver.optInt("vehicleId") == 0) {
            log("driver " + driver.getString("callNo") + " has no vehicle");
            return frame(VEHICLE_RATES).put("success", false);
        }
        JSONObject all = data.optJSONObject("rates");
        JSONObject rates = all == null ? null : all.optJSONObject(String.valueOf(driver.optInt("vehicleId")));
        JSONObject reply = new JSONObject(rates == null ? "{}" : rates.toString());
        reply.remove("holidays");
        JSONArray holidays = rates == null ? null : rates.optJSONArray("holidays");
        String today = java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("MM-dd"));
        for (int i = 0; holidays != null && i < holidays.length(); i++) {
            JSONObject holiday = holidays.getJSONObject(i);
            if (today.equals(holiday.getString("date"))) {
                reply.put("Holiday_C_Price", holiday.getDouble("Holiday_C_Price")).put("Holiday_C_Type", holiday.getInt("Holiday_C_Type"))
                        .put("Holiday_C_IsIncreased", holiday.optBoolean("Holiday_C_IsIncreased", true));
            }
        }
        return reply.put("MSG_OC", String.valueOf(VEHICLE_RATES)).put("success", true);
    }

    /** A street-hail job: a new job in the data, on board at the place the device sent; answers its id. */
    private JSONObject hackneyJob(String callNo, JSONObject request) throws JSONException {
        JSONArray jobs = data.getJSONArray("jobs");
        int jobId = 1;
        for (int i = 0; i < jobs.length(); i++) {
            jobId = Math.max(jobId, jobs.getJSONObject(i).getInt("jobId") + 1);
        }
        jobs.put(new JSONObject().put("jobId", jobId).put("callNo", callNo).put("JT", "Hackney")
                .put("status", "OB").put("state", STATES.get("OB")).put("vehicle", request.optString("V_DEC"))
                .put("minFare", request.optDouble("V_DMF")).put("PA", request.optString("V_SA")).put("PS", request.optString("V_ST"))
                .put("PPC", request.optString("V_PC")).put("PLA", request.optDouble("V_LAT")).put("PLO", request.optDouble("V_LONG")));
        log("street-hail job " + jobId + " for " + callNo + " at " + request.optDouble("V_LAT") + "," + request.optDouble("V_LONG"));
        return frame(HACKNEY_JOB).put("JobId", jobId);
    }

    /**
    /** The driver's jobs completed between the request's start and end ("dd/MM/yy HH:mm:ss"), as a CJ data set. */
    private JSONObject completedJobs(String callNo, JSONObject request) throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy HH:mm:ss", Locale.ROOT);
        long start, end;
        try {
            start = format.parse(request.getString("strStartDate")).getTime();
            end = format.parse(request.getString("strEndDate")).getTime();
        } catch (ParseException e) {
            return frame(COMPLETED_JOBS).put("success", false);
        }
        StringBuilder set = new StringBuilder();
        JSONArray jobs = data.getJSONArray("jobs");
        for (int i = 0; i < jobs.length(); i++) {
            JSONObject job = jobs.getJSONObject(i);
            long at = job.optLong("completedAt");
            if (callNo.equals(job.optString("callNo")) && "completed".equals(job.optString("state")) && at >= start && at <= end) {
                set.append("<CJ>").append(xml("Id", job.getString("jobId"))).append(xml("CustomerName", job.optString("CN")))
                        .append(xml("Time", new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date(at))))
                        .append(xml("Source", job.optString("PA"))).append(xml("Destination", job.optString("DA")))
                        .append(xml("DriverEarning", String.format(Locale.ROOT, "%.2f", fare(job))))
                        .append(xml("Date", new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT).format(new Date(at)))).append("</CJ>");
            }
        }
        return frame(COMPLETED_JOBS).put("success", true).put("jobs", set.length() == 0 ? "<DS />" : "<DS>" + set + "</DS>");
    }

    /** A completed job's details; the fare is the one the device reported, else the job's own. */
    private JSONObject jobDetails(int jobId) throws JSONException {
        JSONObject job = job(jobId);
        if (job == null || !"completed".equals(job.optString("state"))) {
            return frame(JOB_DETAILS).put("success", false);
        }
        return frame(JOB_DETAILS).put("success", true).put("CustomerName", job.optString("CN"))
                .put("Source", job.optString("PA")).put("SourcePostCode", job.optString("PPC"))
                .put("Destination", job.optString("DA")).put("DestinationPostCode", job.optString("DPC"))
                .put("Status", "Completed").put("Fare", String.format(Locale.ROOT, "%.2f", fare(job)))
                .put("PaymentMode", job.optString("PT", "Cash"));
    }

    private static double fare(JSONObject job) {
        return job.has("totalFare") ? job.optDouble("totalFare", 0) : job.optDouble("F", 0);
    }

    /** The drivers in the zone of the asking driver, in queue order, with how long each has been there. */
    private JSONObject zoneDrivers(String callNo) throws JSONException {
        Object[] mine = whereabouts.get(callNo);
        if (mine == null) {
            return frame(ZONE_DRIVERS).put("success", false);
        }
        StringBuilder set = new StringBuilder();
        List<String> queue = queue((String) mine[0]);
        for (int i = 0; i < queue.size(); i++) {
            Object[] seen = whereabouts.get(queue.get(i));
            long seconds = (System.nanoTime() - (Long) seen[1]) / 1_000_000_000L;
            set.append("<ZD>").append(xml("N", String.valueOf(i + 1))).append(xml("CN", queue.get(i))).append(xml("ZN", (String) seen[0]))
                    .append(xml("T", String.format(Locale.ROOT, "%d.%02d:%02d:%02d", seconds / 86400, seconds / 3600 % 24, seconds / 60 % 60, seconds % 60)))
                    .append(xml("plotDate", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ROOT).format(new Date(System.currentTimeMillis() - seconds * 1000))))
                    .append("</ZD>");
        }
        return frame(ZONE_DRIVERS).put("success", true).put("CZD", "<DocumentElement>" + set + "</DocumentElement>");
    }

    /** For every zone: the jobs waiting for a driver whose pickup lies in it, and the drivers in it. */
    private JSONObject zoneJobs() throws JSONException {
        StringBuilder set = new StringBuilder();
        JSONArray zones = data.getJSONArray("zones");
        for (int i = 0; i < zones.length(); i++) {
            String zone = zones.getJSONObject(i).getString("name");
            int waiting = 0;
            for (String key : new String[]{"jobs", "biddingJobs"}) {
                JSONArray jobs = data.getJSONArray(key);
                for (int j = 0; j < jobs.length(); j++) {
                    JSONObject job = jobs.getJSONObject(j);
                    if (!job.has("callNo") && job.has("PLA") && zone.equals(zoneOf(job.getDouble("PLA"), job.getDouble("PLO")))) {
                        waiting++;
                    }
                }
            }
            set.append("<AJ>").append(xml("ZID", String.valueOf(i + 1))).append(xml("ZN", zone)).append(xml("J", String.valueOf(waiting)))
                    .append(xml("D", String.valueOf(queue(zone).size()))).append("</AJ>");
        }
        return frame(ZONE_JOBS).put("success", true).put("zones", "<DS>" + set + "</DS>");
    }

    /** The bidding jobs nobody has won yet. */
    private JSONObject biddingJobs() throws JSONException {
        StringBuilder set = new StringBuilder();
        JSONArray jobs = data.getJSONArray("biddingJobs");
        for (int i = 0; i < jobs.length(); i++) {
            JSONObject job = jobs.getJSONObject(i);
            set.append("<AJ>").append(xml("JID", job.getString("jobId"))).append(xml("PA", job.optString("PA")))
                    .append(xml("TD", job.optString("TD"))).append(xml("VT", job.optString("VT"))).append("</AJ>");
        }
        return frame(BIDDING_JOBS).put("success", true).put("jobs", set.length() == 0 ? "<DS />" : "<DS>" + set + "</DS>");
    }

    /** The first bidder gets the job: it moves from the bidding jobs to the driver's jobs; later bidders are refused. */
    private JSONObject bid(String callNo, int jobId) throws JSONException {
        JSONArray jobs = data.getJSONArray("biddingJobs");
        for (int i = 0; i < jobs.length(); i++) {
            JSONObject job = jobs.getJSONObject(i);
            if (job.getInt("jobId") == jobId) {
                jobs.remove(i);
                data.getJSONArray("jobs").put(job.put("callNo", callNo));
                log("driver " + callNo + " won bidding job " + jobId);
                return new JSONObject(job.toString()).put("MSG_OC", String.valueOf(BID)).put("success", true);
            }
        }
        log("driver " + callNo + " bid for job " + jobId + ", which is gone");
        return frame(BID).put("success", false);
    }

    private static String xml(String tag, String text) {
        return "<" + tag + ">" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + tag + ">";
    }

    /** Stores a driver's new password (2); a blank one, or one for another driver, is refused. */
    private JSONObject changePassword(JSONObject driver, JSONObject request) throws JSONException {
        String password = request.optString("newPassword");
        if (password.trim().isEmpty() || request.optInt("driverId") != driver.getInt("driverId")) {
            log("password change of " + driver.getString("callNo") + " refused");
            return frame(CHANGE_PASSWORD).put("success", false);
        }
        driver.put("password", password);
        log("driver " + driver.getString("callNo") + " changed the password");
        return frame(CHANGE_PASSWORD).put("success", true);
    }

    public JSONObject job(int jobId) throws JSONException {
        JSONArray jobs = data.getJSONArray("jobs");
        for (int i = 0; i < jobs.length(); i++) {
            if (jobs.getJSONObject(i).getInt("jobId") == jobId) {
                return jobs.getJSONObject(i);
            }
        }
        return null;
    }

    /** The drivers in a zone, in the order they came into it. */
    private List<String> queue(String zone) {
        List<Map.Entry<String, Object[]>> inZone = new ArrayList<>();
        for (Map.Entry<String, Object[]> entry : whereabouts.entrySet()) {
            if (entry.getValue()[0].equals(zone)) {
                inZone.add(entry);
            }
        }
        inZone.sort((a, b) -> Long.compare((Long) a.getValue()[1], (Long) b.getValue()[1]));
        List<String> queue = new ArrayList<>();
        for (Map.Entry<String, Object[]> entry : inZone) {
            queue.add(entry.getKey());
        }
        return queue;
    }

    /** The zone whose centre is nearest, among those whose radius holds the point. */
    String zoneOf(double latitude, double longitude) throws JSONException {
        JSONArray zones = data.getJSONArray("zones");
        String best = "Outside";
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < zones.length(); i++) {
            JSONObject zone = zones.getJSONObject(i);
            double distance = meters(latitude, longitude, zone.getDouble("latitude"), zone.getDouble("longitude"));
            if (distance <= zone.getDouble("radius") && distance < bestDistance) {
                best = zone.getString("name");
                bestDistance = distance;
            }
        }
        return best;
    }

    static double meters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    public JSONObject driver(String callNo) throws JSONException {
        JSONArray drivers = data.getJSONArray("drivers");
        for (int i = 0; i < drivers.length(); i++) {
            if (drivers.getJSONObject(i).getString("callNo").equals(callNo)) {
                return drivers.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject assignVehicle(JSONObject driver, int vehicleId) throws JSONException {
        JSONArray vehicles = data.getJSONArray("vehicles");
        for (int i = 0; i < vehicles.length(); i++) {
            JSONObject vehicle = vehicles.getJSONObject(i);
            if (vehicle.getInt("Id") == vehicleId) {
                if (vehicle.optBoolean("expired")) {
                    return frame(ASSIGN_VEHICLE).put("isExpired", true).put("message", vehicle.optString("expiredMessage"));
                }
                driver.put("vehicleId", vehicleId);
                log("driver " + driver.getString("callNo") + " drives vehicle " + vehicle.getString("Name"));
                return frame(ASSIGN_VEHICLE).put("success", true);
            }
        }
        return frame(ASSIGN_VEHICLE).put("success", false).put("message", "Unknown vehicle " + vehicleId);
    }

    /** The jobs given to this driver and not yet ended. */
    JSONArray currentJobs(String callNo) throws JSONException {
        JSONArray current = new JSONArray();
        JSONArray jobs = data.getJSONArray("jobs");
        for (int i = 0; i < jobs.length(); i++) {
            JSONObject job = jobs.getJSONObject(i);
            if (callNo.equals(job.optString("callNo")) && !job.optString("state").matches("completed|cancelled|no show|rejected")) {
                current.put(job);
            }
        }
        return current;
    }

    private String jobIds(String callNo) throws JSONException {
        JSONArray jobs = currentJobs(callNo);
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < jobs.length(); i++) {
            ids.append(i > 0 ? "," : "").append(jobs.getJSONObject(i).getString("jobId"));
        }
        return ids.toString();
    }
}
