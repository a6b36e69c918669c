/*
 * Checks four rules beneath the server connection. Incoming text is fed to a
 * MessageReceiverManager in arbitrary pieces, and a callback records field Z of each message it
 * dispatches. Messages queued by a MessageSenderManager that has no channel are read back by a
 * second one and sent over a loopback socket. A queue file cut short in its last entry must reopen
 * empty, and the login reply check is driven through refusal, which turns the error set on a
 * SocketOperationMessage into the text compared.
 */
package co.velrezo.mobile.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import co.velrezo.mobile.AppHost;
import co.velrezo.mobile.ISocketOperationCallback;
import co.velrezo.mobile.SocketOperationMessage;
import co.velrezo.mobile.SocketOperations;
import co.velrezo.mobile.SocketOperationsCallbacks;
import co.velrezo.mobile.data.CreditCardInfo;
import co.velrezo.mobile.data.JobStatus;
import co.velrezo.mobile.messages.MessageReceiverManager;
import co.velrezo.mobile.messages.MessageSenderManager;
import co.velrezo.mobile.socket.NBSocketChannel;

import com.dordanor.persistent.PersistentPriorityBlockingQueue;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the connection: frames, the resend queue, the login check. */
@RunWith(RobolectricTestRunner.class)
public class SocketRulesTest {

    @Test
    public void framesAreCutAtTheirEndsWhateverTheReadsAndJunkIsDropped() throws Exception {
        AppHost host = new AppHost();
        MessageReceiverManager receiver = new MessageReceiverManager(host.service(NetworkService.class));
        List<String> zones = Collections.synchronizedList(new ArrayList<>());
        // The callback asks only for DriverQueuePosition and stays active, so each dispatched
        // message of that operation appends its Z value; the list is synchronized because the test
        // polls it with waitUntil while messages are dispatched.
        receiver.addCallback(new ISocketOperationCallback<SocketOperationMessage>() {
            public ArrayList<SocketOperations> GetSocketOperations() {
                return new ArrayList<>(Collections.singletonList(SocketOperations.DriverQueuePosition));
            }

            public boolean isActive() {
                return true;
            }

            public void Callback(SocketOperationMessage message, SocketOperations operation) {
                zones.add(message.getJsonObject().optString("Z"));
            }

            public String getName() {
                return "test";
            }
        });

        // One read holds a whole frame from ~~ to ^^, then junk between two ^^ marks, then the
        // start of a second frame; only the whole frame may be dispatched, so exactly one Z, A, is
        // expected.
        receiver.addMessage("~~{\"MSG_OC\":\"28\",\"success\":true,\"Z\":\"A\"}^^junk^^~~{\"MSG_OC\":\"28\",\"succ");
        host.waitUntil(() -> zones.size() == 1, 2000);
        assertEquals(Collections.singletonList("A"), zones);
        receiver.addMessage("ess\":true,\"Z\":\"B\\u007e\"}^^");
        assertTrue(host.waitUntil(() -> zones.size() == 2, 2000));
        assertEquals("B~", zones.get(1));

        // a long read and a short one right after it are dispatched in the order they came
        receiver.addMessage("~~{\"MSG_OC\":\"28\",\"success\":true,\"Z\":\"C\"}^^".repeat(100));
        // After 2 earlier messages, 100 frames and then 1 more make 103 in all, so D, dispatched
        // last, must sit at index 102.
        receiver.addMessage("~~{\"MSG_OC\":\"28\",\"success\":true,\"Z\":\"D\"}^^");
        assertTrue(host.waitUntil(() -> zones.size() == 103, 5000));
        assertEquals("D", zones.get(102));
    }

    @Test
    public void queuedMessagesSurviveAReopenAndLeaveHighPriorityFirst() throws Exception {
        AppHost host = new AppHost();
        // With a null channel nothing can go out, so each call below either goes to the persistent
        // queue or is dropped, as the trailing notes say.
        MessageSenderManager offline = new MessageSenderManager(null, host.app);
        offline.updateStatus(7, 1, "101");            // High, must resend
        offline.getAllAvailableBiddingJobs();          // Low, not resent: never queued
        offline.addNewPlace("Stand", 51.5, -0.12);     // Low, must resend
        offline.activatePanicMode("101");              // High, must resend
        offline.updateJobStatus(JobStatus.Assigned, 7, false); // no text to send: never queued
        CreditCardInfo card = new CreditCardInfo();
        card.CreditCardNumber = "4000056655665556";
        offline.creditCardPayment(card);               // card data: never queued

        // Port 0 lets the system pick a free loopback port, and a backlog of one is enough for the
        // single device connection.
        try (ServerSocket office = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // A second manager on the same app stands for a restart: it holds only what the first
            // one left in the queue.
            MessageSenderManager reopened = new MessageSenderManager(null, host.app);
            NBSocketChannel channel = NBSocketChannel.getInstance("127.0.0.1", office.getLocalPort());
            new Thread(channel).start();
            Socket device = office.accept();
            device.setSoTimeout(5000);
            assertTrue(host.waitUntil(channel::isConnected, 5000));
            reopened.setSocketChannel(channel);
            assertTrue(reopened.sendPendingMessages());

            StringBuilder received = new StringBuilder();
            InputStream in = device.getInputStream();
            byte[] buffer = new byte[4096];
            // Reads until splitting on ^^ gives three pieces; split drops the trailing empty
            // piece, so three complete frames give exactly three.
            while (received.toString().split("\\^\\^").length < 3) {
                received.append(new String(buffer, 0, in.read(buffer), StandardCharsets.UTF_8));
            }
            String[] frames = received.toString().split("\\^\\^");
            List<String> codes = new ArrayList<>();
            for (String frame : frames) {
                // substring(2) strips the leading ~~ of each frame before its JSON is parsed.
                codes.add(new JSONObject(frame.substring(2)).getString("MSG_OC"));
            }
            // Both High messages (queued within the same second: no order between them), then the Low one.
            assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("42", "4")), new java.util.HashSet<>(codes.subList(0, 2)));
            assertEquals(3, codes.size());
            assertEquals("51", codes.get(2));
            // Closes the shared channel that getInstance returned before the server socket is
            // closed.
            NBSocketChannel.closeInstance();
        }
    }

    @Test
    public void aQueueFileCutShortInItsLastEntryStartsOverEmptyInMemoryAsOnDisk() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "messages.queue");
        PersistentPriorityBlockingQueue<String> queue = new PersistentPriorityBlockingQueue<>(file.getPath(), null);
        queue.add("first");
        queue.add("second");
        try (RandomAccessFile cut = new RandomAccessFile(file, "rw")) {
            // Dropping the last three bytes leaves the second entry incomplete.
            cut.setLength(file.length() - 3); // the device stopped while the last entry was written
        }
        // Reopening must drop both entries, not just the broken one, and also truncate the file to
        // zero bytes.
        assertEquals(0, new PersistentPriorityBlockingQueue<String>(file.getPath(), null).size());
        assertEquals(0, file.length());
    }

    @Test
    public void theLoginCheckRefusesUnregisteredBlockedExpiredAndBadCredentialsInThatOrder() throws Exception {
        // Each reply also sets the flag of a later refusal, so each line proves the earlier check
        // wins: unregistered over blocked, blocked over expired, expired over a zero driverId.
        assertEquals("Unregistered PDA!", refusal("{\"UnregisteredPDA\":true,\"IsDriverBlocked\":true,\"driverId\":0}"));
        assertEquals("The call no. entered is blocked due to unpaid rent",
                refusal("{\"IsDriverBlocked\":true,\"BlockReason\":\"unpaid rent\",\"isExpired\":true}"));
        assertEquals("Licence expired", refusal("{\"isExpired\":true,\"message\":\"Licence expired\",\"driverId\":0}"));
        assertEquals("Invalid call no. and/or password.", refusal("{\"driverId\":0}"));
        // A non-zero driverId with no flags is accepted, so no error is set.
        assertNull(refusal("{\"driverId\":12}"));
    }

    private static String refusal(String reply) throws Exception {
        JSONObject json = new JSONObject(reply);
        SocketOperationMessage message = new SocketOperationMessage(reply, json);
        SocketOperationsCallbacks.authenticateUserCallback(json, message);
        if (message.getError() == null) {
            return null;
        }
        // An error whose message starts with This PDA is identified by its title; any other error
        // is identified by its message.
        return message.getError().Message.startsWith("This PDA") ? message.getError().Title : message.getError().Message;
    }
}
