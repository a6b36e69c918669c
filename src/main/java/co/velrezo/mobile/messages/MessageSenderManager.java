/*
 * Builds the client's outgoing protocol messages and writes them over an NBSocketChannel. A
 * disk-backed priority queue holds failed sends for a later retry. Each public request method
 * formats a JSON body framed by ~~ and ^^, escapes caller text through jsonText, and wraps the
 * body in a MessageInfo. The MessageInfo carries a priority, a delivery mode, an expiry in seconds
 * and a timestamp, and is passed to sendToServer. When a write fails, sendToServer may put the
 * message on the persistent queue, and sendPendingMessages later drains that queue in comparator
 * order over the same channel. Nothing is written until setSocketChannel supplies a connected
 * channel.
 */
package co.velrezo.mobile.messages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import co.velrezo.cms_common.logcat.DataUsageLog;
import co.velrezo.cms_common.logcat.Log;
import co.velrezo.cms_common.util.DateUtil;
import co.velrezo.mobile.data.ClientData;
import co.velrezo.mobile.data.CreditCardInfo;
import co.velrezo.mobile.data.Job;
import co.velrezo.mobile.data.JobStatus;
import co.velrezo.mobile.data.PDASettings;
import co.velrezo.mobile.services.MessageDelivery;
import co.velrezo.mobile.services.MessageInfo;
import co.velrezo.mobile.services.MessagePriority;
import co.velrezo.mobile.socket.NBSocketChannel;

import com.dordanor.persistent.PersistentPriorityBlockingQueue;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Silences the lint check on String.format without a locale; every call that formats %f or %.2f
 * passes Locale.ROOT, so decimals always use a dot, e.g. 12.50 rather than 12,50 on a device set
 * to a comma locale.
 */
@SuppressLint("DefaultLocale")
public class MessageSenderManager {

	/**
	 * Disk-backed queue of messages waiting to be resent, ordered by the comparator built in the
	 * constructor; it stays null when the queue file could not be opened.
	 */
	private PersistentPriorityBlockingQueue<MessageInfo> pendingMessageQueue;
	/**
	 * Guards every add, remove and clear on the queue, so a message being enqueued by one thread
	 * cannot interleave with a drain on another.
	 */
	private Object pendingMessageQueueLock;
	/**
	 * Set only through setSocketChannel and may be null; each send path checks it for null and for
	 * a live connection before writing.
	 */
	private NBSocketChannel client;
	/**
	 * Stays false when opening the queue file failed; the queue methods then return early and
	 * sendPendingMessages reports success with nothing to do.
	 */
	private boolean pendingMessageQueueInitialized = false;
	private Context context;

	private final static String TAG = "MessageSenderManager";
	private MessageReceiverManager objMessageReceiverManager;

	/**
	 * Opening the queue can throw IOException; that is logged and the manager still sends
	 * messages, only without offline queuing.
	 */
	public MessageSenderManager(MessageReceiverManager objMessageReceiverManager, Context context) {
		this.objMessageReceiverManager = objMessageReceiverManager;
		this.pendingMessageQueueLock = new Object();
		this.context = context;

		// Orders lower MessagePriority ordinals ahead of higher ones; within one priority the sign
		// of DateUtil.getDifferenceInSecs between the two timestamps decides, and a difference of
		// zero makes the two messages compare equal.
		Comparator<MessageInfo> pendingMessageComparator = new Comparator<MessageInfo>() {
			@Override
			public int compare(MessageInfo lhs, MessageInfo rhs) {
				if (lhs.getPriority().ordinal() > rhs.getPriority().ordinal()) {
					return 1;
				} else if (lhs.getPriority().ordinal() < rhs.getPriority().ordinal()) {
					return -1;
				} else {
					int diff = DateUtil.getDifferenceInSecs(lhs.getTimeStamp(), rhs.getTimeStamp());
					if (diff > 0)
						return 1;
					if (diff < 0)
						return -1;
					return 0;
				}
			}
		};

		try {
			// getDir creates the app-private directory when it does not exist, so the queue file
			// is kept across process restarts under this app's data directory.
			File pendingMessageDirectory = this.context.getDir("PendingMessages", Context.MODE_PRIVATE);
			String pendingMessageQueuePath = pendingMessageDirectory.getAbsolutePath() + "/messages.queue";
			this.pendingMessageQueue = new PersistentPriorityBlockingQueue<MessageInfo>(pendingMessageQueuePath, pendingMessageComparator);
			this.pendingMessageQueueInitialized = true;
		} catch (IOException ex) {
			Log.e(TAG, "Constructor", ex);
		}
	}

	/**
	 * Drains the persistent queue head by head over the current channel and returns false when it
	 * stops with messages left. Being synchronized stops two drains overlapping. Holding the queue
	 * lock for the whole run makes a failed send on another thread wait to enqueue until the drain
	 * ends, including its one-second sleeps.
	 */
	public synchronized boolean sendPendingMessages() {
		if (!this.pendingMessageQueueInitialized)
			return true;

		boolean sent = true;
		int initialQueueSize = this.pendingMessageQueue.size();

		if (initialQueueSize > 0) {
			Log.d(TAG, "Pending Message queue size is " + initialQueueSize);

			synchronized (this.pendingMessageQueueLock) {
				try {
					// Each message is retried up to 10 times, one second apart, while the channel stays connected
					int counter = 0;
					MessageInfo messageInfoPeek = this.pendingMessageQueue.peek();

					while (messageInfoPeek != null) {
						// counter counts consecutive failed attempts on the current head and
						// resets whenever the head changes; with the check counter > 10, the
						// eleventh failure in a row ends the run after ten one-second sleeps.
						counter++;

						// A TryResend entry is dropped unsent once
						// DateUtil.getDifferenceInSecs(now, its timestamp) exceeds its expiry,
						// e.g. a sendWaitingSMS entry with 300 is discarded at a difference of
						// 301; other delivery modes are never expired here.
						if (messageInfoPeek.getDelivery() == MessageDelivery.TryResend && messageInfoPeek.getExpireAfterInSec() < DateUtil.getDifferenceInSecs(new Date(), messageInfoPeek.getTimeStamp())) {
							this.removePendingMessageFromQueue();
							messageInfoPeek = this.pendingMessageQueue.peek();
							counter = 0;
							continue;
						}
						// Passing false stops a failed resend from adding a second copy to the
						// queue; the original stays at the head until it is removed.
						boolean messageSend = this.sendToServer(messageInfoPeek, false);
						if (messageSend) {
							// The head removed is the one just peeked, because additions wait on
							// the lock held here and only this method removes entries.
							this.removePendingMessageFromQueue();
							messageInfoPeek = this.pendingMessageQueue.peek();
							counter = 0;
							continue;
						} else if (client != null && client.isConnected()) {
							if (counter > 10) {
								Log.w(TAG, "sendPendingMessages >> Quiting Pending Message queue, Unable to send Messages");
								sent = false;
								break;
							}

							Thread.sleep(1000);
						} else {
							Log.w(TAG, "sendPendingMessages >> Quiting Pending Message queue, remaining size is " + initialQueueSize);
							sent = false;
							break;
						}
					}

					// sent is still true here only when peek returned null, that is, once every
					// entry was sent or expired.
					if (sent) {
						Log.w(TAG, "sendPendingMessages >> send pending messages completed successfully.");
						this.clearQueue();
					}

				} catch (Exception ex) {
					// Any exception, including an interrupted sleep, is logged and the method
					// returns sent as it stood when the exception was thrown.
					Log.e(TAG, "sendPendingMessages >> Send Pending Message Error : ", ex);
				}
			}
		}

		return sent;
	}

	/**
	 * Stores any message whose delivery is not NotResend; add writes through to the queue file,
	 * and an IOException there is logged and the message is not kept.
	 */
	private void addPendingMessageToQueue(MessageInfo messageInfo) {
		if (!this.pendingMessageQueueInitialized)
			return;

		if (messageInfo.getDelivery() != MessageDelivery.NotResend) {
			synchronized (this.pendingMessageQueueLock) {
				try {
					this.pendingMessageQueue.add(messageInfo);
				} catch (IOException ex) {
					Log.e(TAG, ex.toString());
				}
			}
		}
	}

	/**
	 * Takes the queue head under the lock; its only caller is sendPendingMessages, right after
	 * peeking that head.
	 */
	private void removePendingMessageFromQueue() {
		if (!this.pendingMessageQueueInitialized)
			return;

		synchronized (this.pendingMessageQueueLock) {
			try {
				this.pendingMessageQueue.remove();
			} catch (IOException ex) {
				Log.e(TAG, ex.toString());
			}
		}
	}

	/**
	 * Has no initialized check of its own; its only caller has already checked the flag and holds
	 * the lock.
	 */
	private void clearQueue() {
		try {
			this.pendingMessageQueue.clear();
		} catch (IOException ex) {
			Log.e(TAG, ex.toString());
		}
	}

	/**
	 * Sends read this field on every call, so replacing the channel takes effect with the next
	 * message.
	 */
	public void setSocketChannel(NBSocketChannel socketChannel) {
		this.client = socketChannel;
	}

	/**
	 * Waits for the channel to connect before sending the login, and returns false at once when no
	 * channel was set. retryCount is decremented before each one-second sleep, so the 30th sleep
	 * brings it to 0 and returns false after about 30 seconds. An interrupted sleep is logged and
	 * still counts as an attempt.
	 */
	public boolean login(String clientNo, String password, String androidId, String appVersion, String modelNo, String androidVersionNo) {

		if (this.client == null)
			return false;

		int retryCount = 30;
		while ( this.client.isConnected() == false) {
			retryCount--;
			try {
				Log.v(TAG, "NBSocketChannel is not Connected. Sleeping Thread for 1 sec, Count : " + retryCount);
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
				Log.e(TAG, "RetryAttempt = " + retryCount + " , ", ex);
			}
			if (retryCount == 0) {
				Log.d(TAG, "Unable to conect to CMS Server.");
				return false;
			}
		}
		Log.d(TAG, "NBSocketChannel is Connected");


		// loadData and MSG_OC are fixed; every caller-supplied string goes through jsonText, so
		// quotes or the ~ and ^ frame characters cannot end the JSON or the frame early.
		String message = String.format("~~{\"_callNo\":\"%s\",\"password\":\"%s\",\"IMEINo\":\"%s\",\"MobileVersion\":\"%s\",\"DeviceName\":\"%s\",\"DeviceOS\":\"%s\",\"loadData\":1,\"MSG_OC\":\"0\"}^^", 
				jsonText(clientNo), jsonText(password), jsonText(androidId), jsonText(appVersion), jsonText(modelNo), jsonText(androidVersionNo));
		// MustResend at High priority: if the write fails and offline mode is on, the login is
		// stored in the queue file and sent again by sendPendingMessages.
		MessageInfo loginMessageInfo = new MessageInfo(MessagePriority.High, MessageDelivery.MustResend, 0, message, new Date());
		
		return this.sendToServer(loginMessageInfo, true);
	}

	/**
	 * Has no channel check of its own: sendToServer returns false for a null or disconnected
	 * channel, and NotResend keeps a failed logout out of the queue.
	 */
	public boolean logout(String clientNo) {
		String message = String.format("~~{\"deleteDriverLocation\":1,\"callNo\":\"%s\",\"MSG_OC\":\"1\"}^^", jsonText(clientNo));
		MessageInfo logoutMessageInfo = new MessageInfo(MessagePriority.High, MessageDelivery.NotResend, 0, message, new Date());

		return this.sendToServer(logoutMessageInfo, true);
	}
	/**
	 * Goes through the String overload, so a failed write is neither queued nor retried; driverId
	 * is formatted with %d as a bare number, and the other fields as escaped strings.
	 */
	public boolean changePassword(String password) {
		String message = null;
		message = String.format(Locale.ROOT, "~~{\"driverId\":%d,\"newPassword\":\"%s\",\"callNo\":\"%s\",\"MSG_OC\":\"2\"}^^",
				ClientData.getDriverId(), jsonText(password), jsonText(ClientData.getCallNo()));
		return this.sendToServer(message);
	}
	/**
	 * operatorId is always sent as an empty string; MustResend means a failed message is queued
	 * when offline mode is on.
	 */
	public boolean sendMessageToAgent(String messageText, String callNo) {
		String message = null;
		message = String.format("~~{\"operatorId\":\"\",\"message\":\"%s\",\"callNo\":\"%s\",\"MSG_OC\":\"5\"}^^", jsonText(messageText), jsonText(callNo));
		MessageInfo messageMessageInfo = new MessageInfo(MessagePriority.High, MessageDelivery.MustResend, 0, message, new Date());
		return sendToServer(messageMessageInfo, true);
	}

	/**
	 * Sends the same escaped call number under both the CallNo and callNo keys, through the String
	 * overload, so it is never queued.
	 */
	public boolean reLogin(String newCallno) {
		String message = null;
		message = String.format("~~{\"CallNo\":\"%s\",\"callNo\":\"%s\",\"MSG_OC\":\"52\"}^^", jsonText(newCallno), jsonText(newCallno));
		return this.sendToServer(message);
	}
	/**
	 * High priority with MustResend, so a failed call is stored and retried by the next drain when
	 * offline mode is on.
	 */
	public boolean activatePanicMode(String clientNo) {
		String message = String.format("~~{\"callNo\":\"%s\",\"MSG_OC\":\"4\"}^^", jsonText(clientNo));
		MessageInfo panicModeMessageInfo = new MessageInfo(MessagePriority.High, MessageDelivery.MustResend, 0, message, new Date());
		return sendToServer(panicModeMessageInfo,true);
	}
	/**
	 * Handles Completed, At_Pick_Up and OnBoard; any other JobStatus leaves message empty, so
	 * sendToServer writes nothing, queues nothing and returns false. The time field and the
	 * MessageInfo timestamp share one instant. If formatting throws, %s prints the literal null.
	 */
	public boolean  updateJobStatus(JobStatus jobStatus, int jobId, boolean noResend ) {
		String message =""; 
		String callNo = ClientData.getCallNo();
		Job currentJob = ClientData.getCurrentJob();
		String tmp_Str;
		Date now = new Date();
		try {
			tmp_Str = DateUtil.toStringFormattedDateTime(now, "dd/MM/yy HH:mm:ss");
		} catch (ParseException ex) {
			tmp_Str = null;
		}
		
		switch (jobStatus) {
		case Completed:			
			// Two fare sources: with a positive mobile credit card surcharge, totalFare comes from
			// getMobileTotalFare and Surcharge from getMobileCreditCardSurcharge; otherwise from
			// getFinalTotalFare and get_Surcharge. totalMileageCost is sent net of getMinFareRate,
			// and totalWaitingTime is whole minutes rounded up, e.g. 125 seconds gives ceil(2.083)
			// = 3.
			if (currentJob.getMobileCreditCardSurcharge()>0) {
				// A captured signature is added as unwrapped Base64 and then cleared, so it goes
				// with this one completion message only; with none, the same body is sent without
				// the Signature key.
				byte[] signature = ClientData.getSignatureByteArray();
				if (signature!=null)
				{
					String tmp_Signature = android.util.Base64.encodeToString(signature, android.util.Base64.NO_WRAP);
								
					message = String.format(Locale.ROOT, "~~{\"jobId\":%d,\"status\":\"R\",\"driverStatus\":\"AVA\",\"Signature\":\"%s\",\"totalMiles\":%.2f,\"totalMileageCost\":%.2f,\"totalWaitingTime\":%d,\"totalWaitingCost\":%.2f,\"totalFare\":%.2f,\"updatedFare\":%.2f,\"watiPaymentMode\":\"%s\",\"extraCharges\":%.2f,\"Surcharge\":%.2f,\"callNo\":\"%s\",\"time\":\"%s\",\"MSG_OC\":\"3\"}^^", jobId , tmp_Signature, currentJob.getTotalMiles(), (currentJob.getTotalMileageCost() - currentJob.getMinFareRate()), (int)Math.ceil((currentJob.getAdditionalWaitTimeInSec() /60.0)), currentJob.getAdditionalWaitingCost(), currentJob.getMobileTotalFare(),currentJob.get_updatedFare(), currentJob.getWaitPaymentMode(), currentJob.get_extraCharges(), currentJob.getMobileCreditCardSurcharge(), callNo, tmp_Str);
					ClientData.setSignatureByteArray(null);
				}
				else 
					message = String.format(Locale.ROOT, "~~{\"jobId\":%d,\"status\":\"R\",\"driverStatus\":\"AVA\",\"totalMiles\":%.2f,\"totalMileageCost\":%.2f,\"totalWaitingTime\":%d,\"totalWaitingCost\":%.2f,\"totalFare\":%.2f,\"updatedFare\":%.2f,\"watiPaymentMode\":\"%s\",\"extraCharges\":%.2f,\"Surcharge\":%.2f,\"callNo\":\"%s\",\"time\":\"%s\",\"MSG_OC\":\"3\"}^^", jobId , currentJob.getTotalMiles(), (currentJob.getTotalMileageCost() - currentJob.getMinFareRate()), (int)Math.ceil((currentJob.getAdditionalWaitTimeInSec() /60.0)), currentJob.getAdditionalWaitingCost(), currentJob.getMobileTotalFare(), currentJob.get_updatedFare(), currentJob.getWaitPaymentMode(), currentJob.get_extraCharges(), currentJob.getMobileCreditCardSurcharge(), callNo, tmp_Str );
					
			} else {
					// Same signature handling as the branch above, paired with the non-card fare
					// and surcharge getters.
					byte[] signature = ClientData.getSignatureByteArray();
					if (signature!=null)
					{
						String tmp_Signature = android.util.Base64.encodeToString(signature, android.util.Base64.NO_WRAP);
									
						message = String.format(Locale.ROOT, "~~{\"jobId\":%d,\"status\":\"R\",\"driverStatus\":\"AVA\",\"Signature\":\"%s\",\"totalMiles\":%.2f,\"totalMileageCost\":%.2f,\"totalWaitingTime\":%d,\"totalWaitingCost\":%.2f,\"totalFare\":%.2f,\"updatedFare\":%.2f,\"watiPaymentMode\":\"%s\",\"extraCharges\":%.2f,\"Surcharge\":%.2f,\"callNo\":\"%s\",\"time\":\"%s\",\"MSG_OC\":\"3\"}^^", jobId , tmp_Signature, currentJob.getTotalMiles(), (currentJob.getTotalMileageCost() - currentJob.getMinFareRate()), (int)Math.ceil((currentJob.getAdditionalWaitTimeInSec() /60.0)), currentJob.getAdditionalWaitingCost(), currentJob.getFinalTotalFare(),currentJob.get_updatedFare(), currentJob.getWaitPaymentMode(), currentJob.get_extraCharges(), currentJob.get_Surcharge(), callNo, tmp_Str);
						ClientData.setSignatureByteArray(null);
					}
					else 
						message = String.format(Locale.ROOT, "~~{\"jobId\":%d,\"status\":\"R\",\"driverStatus\":\"AVA\",\"totalMiles\":%.2f,\"totalMileageCost\":%.2f,\"totalWaitingTime\":%d,\"totalWaitingCost\":%.2f,\"totalFare\":%.2f,\"updatedFare\":%.2f,\"watiPaymentMode\":\"%s\",\"extraCharges\":%.2f,\"Surcharge\":%.2f,\"callNo\":\"%s\",\"time\":\"%s\",\"MSG_OC\":\"3\"}^^", jobId , currentJob.getTotalMiles(), (currentJob.getTotalMileageCost() - currentJob.getMinFareRate()), (int)Math.ceil((currentJob.getAdditionalWaitTimeInSec() /60.0)), currentJob.getAdditionalWaitingCost(), currentJob.getFinalTotalFare(), currentJob.get_updatedFare(), currentJob.getWaitPaymentMode(), currentJob.get_extraCharges(), currentJob.get_Surcharge(), callNo, tmp_Str );
						
				}
			break;
		case At_Pick_Up:
			message = String.format(Locale.ROOT, "~~{\"jobId\":%d,\"status\":\"APU\",\"driverStatus\":\"APUP\",\"callNo\":\"%s\",\"time\":\"%s\",\"MSG_OC\":\"3\"}^^", jobId, callNo, tmp_Str);
			break;		
		case OnBoard:
			message = String.format(Locale.ROOT, "~~{\"jobId\":%d,\"status\":\"OB\",\"driverStatus\":\"OB\",\"callNo\":\"%s\",\"time\":\"%s\",\"MSG_OC\":\"3\"}^^", jobId, callNo, tmp_Str);
			break;
		}
		// noResend picks NotResend, so a failed write is dropped; otherwise MustResend lets a
		// failed update be queued when offline mode is on.
		MessageDelivery tmpDelivery = MessageDelivery.MustResend;
		if (noResend) {
			tmpDelivery = MessageDelivery.NotResend;
		}
		MessageInfo updateJobStatusMessageInfo = new MessageInfo(MessagePriority.High, tmpDelivery, 0, message, now);
		return sendToServer(updateJobStatusMessageInfo,true);
	} 
	
	
	/**
	 * Builds the same body shape as the At_Pick_Up case with status NPU and driverStatus AVA; a
	 * formatting error is logged and the time field then prints as null.
	 */
	public boolean updateJobStatusNoShow(int jobId, boolean noResend ) {
		String message =""; 
		String callNo = ClientData.getCallNo();
		Date now = new Date();			
		String tmp_Str = null ;
		try {
			tmp_Str = DateUtil.toStringFormattedDateTime(now, "dd/MM/yy HH:mm:ss");
		} catch (ParseException ex) {
			Log.e(TAG, "updateJobStatusNoShow", ex);
		}
		message = String.format(Locale.ROOT, "~~{\"jobId\":%d,\"status\":\"NPU\",\"driverStatus\":\"AVA\",\"callNo\":\"%s\",\"time\":\"%s\",\"MSG_OC\":\"3\"}^^", jobId, callNo, tmp_Str);
		MessageDelivery tmpDelivery = MessageDelivery.MustResend;
		if (noResend) {
			tmpDelivery = MessageDelivery.NotResend;
		}
		MessageInfo updateJobStatusMessageInfo = new MessageInfo(MessagePriority.High, tmpDelivery, 0, message, now);
		return sendToServer(updateJobStatusMessageInfo,true);
	}

	/**
	 * NotResend: a bid that fails to write is not stored for later, and the caller sees false.
	 */
	public boolean bidForJob(int jobId) {
		String message = null;
		String tmp_Str;
		Date now = new Date();
		try {
			tmp_Str = DateUtil.toStringFormattedDateTime(now, "dd/MM/yy HH:mm:ss");
		} catch (ParseException ex) {
			tmp_Str = null;
		}
		message = String.format(Locale.ROOT, "~~{\"driverId\":%d,\"jobId\":%d,\"callNo\":\"%s\",\"time\":\"%s\",\"MSG_OC\":\"32\"}^^", ClientData.getDriverId(), jobId, ClientData.getCallNo(), tmp_Str);
		MessageInfo bidForJobMessageInfo = new MessageInfo(MessagePriority.High, MessageDelivery.NotResend, 0, message, now);
		return sendToServer(bidForJobMessageInfo,true);
	}
	/**
	 * Only %s fields are formatted, so no locale is passed; status is escaped, while the time text
	 * is inserted as formatted.
	 */
	public boolean driverStatus (String status) { 
		String message = null; 
		String tmp_Str;
		Date now = new Date(); 
		try {
			tmp_Str = DateUtil.toStringFormattedDateTime(now, "dd/MM/yy HH:mm:ss");
		} catch (ParseException ex) {
			tmp_Str = null;
		}
		message = String.format("~~{\"callNo\":\"%s\",\"status\":\"%s\",\"time\":\"%s\",\"MSG_OC\":\"35\"}^^", jsonText(ClientData.getCallNo()), jsonText(status), tmp_Str);
		MessageInfo driverStatusMessageInfo = new MessageInfo(MessagePriority.High, MessageDelivery.MustResend, 0, message, now);
		return sendToServer(driverStatusMessageInfo,true);
	}
	/**
	 * Low priority with MustResend, so a failed request is queued and sorted by the comparator
	 * behind or ahead of others by its priority ordinal.
	 */
	public boolean getJobDetailsToShow(int jobId) { 
		String message = null;
			message = String.format(Locale.ROOT, "~~{\"jobId\":%d,\"callNo\":\"%s\",\"MSG_OC\":\"15\"}^^", jobId, ClientData.getCallNo());
		MessageInfo jobDetailsMessageInfo = new MessageInfo(MessagePriority.Low, MessageDelivery.MustResend, 0, message, new Date());
		return sendToServer(jobDetailsMessageInfo,true);
	}

	/**
	 * The range is sent twice, as the two numeric values and as the caller's formatted strings,
	 * both exactly as given.
	 */
	public boolean getAllCompletedJobs(long startDate, long endDate, String strStartDate, String strEndDate) {
		String message = null;
		message = String.format(Locale.ROOT, "~~{\"driverId\":%d,\"startDate\":%d,\"endDate\":%d,\"strStartDate\":\"%s\",\"strEndDate\":\"%s\",\"callNo\":\"%s\",\"MSG_OC\":\"6\"}^^", ClientData.getDriverId(), startDate, endDate, jsonText(strStartDate), jsonText(strEndDate), jsonText(ClientData.getCallNo()));
		MessageInfo completedJobMessageInfo = new MessageInfo(MessagePriority.Low, MessageDelivery.NotResend, 0, message, new Date());
		return sendToServer(completedJobMessageInfo,true);
	}

	/**
	 * Low priority NotResend query: a failed write returns false and is not queued.
	 */
	public boolean getAllAvailableBiddingJobs(){
		String message = null;
			message = String.format(Locale.ROOT, "~~{\"driverId\":%d,\"callNo\":\"%s\",\"MSG_OC\":\"31\"}^^", ClientData.getDriverId(), ClientData.getCallNo());
		MessageInfo allBiddingJobsMessageInfo = new MessageInfo(MessagePriority.Low, MessageDelivery.NotResend, 0, message, new Date());
		return sendToServer(allBiddingJobsMessageInfo,true);
	}
	
	/**
	 * Low priority NotResend query for the driver's current zone; nothing is queued on failure.
	 */
	public boolean getCurrentZoneDrivers() {
		String message = null;
		
		message = String.format(Locale.ROOT, "~~{\"driverId\":%d,\"callNo\":\"%s\",\"MSG_OC\":\"21\"}^^", ClientData.getDriverId(), ClientData.getCallNo());
		MessageInfo driverLocationMessageInfo = new MessageInfo(MessagePriority.Low, MessageDelivery.NotResend, 0, message, new Date());
		return sendToServer(driverLocationMessageInfo,true);
	}
	/**
	 * TryResend with a 300-second expiry: a failed request is queued but discarded by a drain once
	 * its age passes that limit.
	 */
	public boolean sendWaitingSMS(String mobileNo){
		String message = null;
		message = String.format("~~{\"mobileNumber\":\"%s\",\"callNo\":\"%s\",\"MSG_OC\":\"41\"}^^", jsonText(mobileNo), jsonText(ClientData.getCallNo()));
		MessageInfo waitingSMSMessageInfo = new MessageInfo(MessagePriority.High, MessageDelivery.TryResend, 300, message, new Date());
		return sendToServer(waitingSMSMessageInfo,true);
	}

	/**
	 * Carries no call number; TryResend with 300 seconds, so a queued copy expires like
	 * sendWaitingSMS.
	 */
	public boolean sendCallServerMsg(int jobId, String number, String type){
		String message = null;
		message = String.format(Locale.ROOT, "~~{\"jobId\":%d,\"Number\":\"%s\",\"Type\":\"%s\",\"MSG_OC\":\"46\"}^^", jobId, jsonText(number), jsonText(type));
		MessageInfo callServerMessageInfo = new MessageInfo(MessagePriority.High, MessageDelivery.TryResend, 300, message, new Date());
		return sendToServer(callServerMessageInfo,true);
	}
	
	/**
	 * Low priority NotResend query with the same body shape as getCurrentZoneDrivers but a
	 * different MSG_OC.
	 */
	public boolean getAvailableBiddingJobsByZone() {
		String message = null;
			message = String.format(Locale.ROOT, "~~{\"driverId\":%d,\"callNo\":\"%s\",\"MSG_OC\":\"30\"}^^", ClientData.getDriverId(), ClientData.getCallNo());
		MessageInfo availableBiddingJobsMessageInfo = new MessageInfo(MessagePriority.Low, MessageDelivery.NotResend, 0, message, new Date());
		return sendToServer(availableBiddingJobsMessageInfo,true);
	}

	/**
	 * The body is fixed, with no caller data or call number.
	 */
	public boolean getAllVehicles(){
		String message = null;
		message = String.format("~~{\"MSG_OC\":\"54\"}^^");
		MessageInfo getAllVehiclesMessageInfo = new MessageInfo(MessagePriority.High, MessageDelivery.NotResend, 0, message, new Date());
		return sendToServer(getAllVehiclesMessageInfo,true);
	}
	/**
	 * NotResend: a missed heartbeat is not stored, since the next one replaces it.
	 */
	public boolean heartBeat(String callNo) {
		String message = null;
		message = String.format("~~{\"_callNo\":\"%s\",\"MSG_OC\":\"25\"}^^", jsonText(callNo));
		MessageInfo heartbeatMessageInfo = new MessageInfo(MessagePriority.High, MessageDelivery.NotResend, 0, message, new Date());
		return sendToServer(heartbeatMessageInfo,true);
	}
	/**
	 * Adds the escaped type under key t; otherwise identical to the one-argument heartbeat.
	 */
	public boolean heartBeat(String callNo, String type) {
		String message = null;
		message = String.format("~~{\"_callNo\":\"%s\",\"t\":\"%s\",\"MSG_OC\":\"25\"}^^", jsonText(callNo), jsonText(type));
		MessageInfo heartbeatMessageInfo = new MessageInfo(MessagePriority.High, MessageDelivery.NotResend, 0, message, new Date());
		return sendToServer(heartbeatMessageInfo,true);
	}
	
	/**
	 * currentDestination is sent as a bare number; MustResend lets a failed update be queued.
	 */
	public boolean updateStatus(int jobId, int currentDestination, String newCallNo) {
		String message = null;
		message = String.format(Locale.ROOT, "~~{\"jobId\":%d,\"currentDestination\":%d,\"callNo\":\"%s\",\"MSG_OC\":\"42\"}^^", jobId, currentDestination, jsonText(newCallNo));
		MessageInfo updateStatusMessageInfo = new MessageInfo(MessagePriority.High, MessageDelivery.MustResend, 0, message, new Date());
		return sendToServer(updateStatusMessageInfo,true);
	}
	
	/**
	 * senderDesktopId, driverId and user come from ClientData; isJobAccepted is written unquoted
	 * as a JSON boolean. If formatting throws, message stays empty and sendToServer sends nothing
	 * and returns false.
	 */
	public boolean sendDriversResponseToJobOffer(boolean isJobAccepted, String callNo, int jobId) {
		int driverId = ClientData.getDriverId();
		int senderDesktopId = ClientData.getSenderDesktopId();
		String user = ClientData.getUser();
		Date now = new Date();
		
		String tmp_Str;
		try {
			tmp_Str = DateUtil.toStringFormattedDateTime(now, "dd/MM/yy HH:mm:ss");
		} catch (ParseException ex) {
			tmp_Str = null;
		}

		String isAccept = isJobAccepted ? "true" : "false";
		String message = "";
		try {			
			message = String.format(Locale.ROOT, "~~{\"senderDesktopId\":%d,\"driverId\":%d,\"jobId\":%d,\"user\":\"%s\",\"isJobAccepted\":%s,\"callNo\":\"%s\",\"time\":\"%s\",\"MSG_OC\":\"9\"}^^", 
					senderDesktopId, driverId, jobId, jsonText(user), isAccept, jsonText(callNo), tmp_Str);
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage());
		}
		MessageInfo driverResponseMessageInfo = new MessageInfo(MessagePriority.High, MessageDelivery.NotResend, 0, message, now);
		return sendToServer(driverResponseMessageInfo,true);
	}
	/**
	 * TryResend with 300 seconds; if formatting throws, the empty body is neither written nor
	 * queued.
	 */
	public boolean getCCDetailsToShow(int jobId) { 
		String message = "";
		try {
			message = String.format(Locale.ROOT, "~~{\"jobId\":%d,\"callNo\":\"%s\",\"MSG_OC\":\"48\"}^^", jobId, ClientData.getCallNo());			
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}
		MessageInfo jobCCMessageInfo = new MessageInfo(MessagePriority.High, MessageDelivery.TryResend, 300, message, new Date());

		return sendToServer(jobCCMessageInfo,true);
	}

	/**
	 * HouseNo is sent under the Address key; month and year go as bare integers and the three
	 * amounts with two decimals.
	 */
	public boolean creditCardPayment(CreditCardInfo creditCardInfo){
		String message = null;			
		message = String.format(Locale.ROOT, "~~{\"JobId\":%d,\"FirstName\":\"%s\",\"LastName\":\"%s\",\"Address\":\"%s\",\"Street\":\"%s\",\"City\":\"%s\",\"PostCode\":\"%s\",\"Country\":\"%s\"," +
				"\"CreditCardNumber\":\"%s\",\"SecurityCode\":\"%s\",\"ExpiryMonth\":%d,\"ExpiryYear\":%d,\"Fare\":%.2f,\"Surcharge\":%.2f,\"TotalFare\":%.2f,\"callNo\":\"%s\",\"PaymentMethodId\":\"%s\",\"PaymentIntentId\":\"%s\",\"CustomerEmail\":\"%s\",\"MSG_OC\":\"45\"}^^", 
				creditCardInfo.JobId, jsonText(creditCardInfo.FirstName), jsonText(creditCardInfo.LastName), jsonText(creditCardInfo.HouseNo), jsonText(creditCardInfo.Street), jsonText(creditCardInfo.City), jsonText(creditCardInfo.Postcode), jsonText(creditCardInfo.Country),
				jsonText(creditCardInfo.CreditCardNumber),jsonText(creditCardInfo.SecuirtyCode), creditCardInfo.Month, creditCardInfo.Year, creditCardInfo.Fare, creditCardInfo.Surcharge, creditCardInfo.TotalFare, jsonText(ClientData.getCallNo()), jsonText(creditCardInfo.PaymentMethodId), jsonText(creditCardInfo.PaymentIntentId), jsonText(creditCardInfo.CustomerEmail));
		// NotResend keeps the card fields out of the pending-queue file: a payment that cannot be
		// sent fails here, and the driver is told so.
		MessageInfo ccInfoMessageInfo = new MessageInfo(MessagePriority.High, MessageDelivery.NotResend, 0, message, new Date());

		return sendToServer(ccInfoMessageInfo, true);
	}

  
	/**
	 * A null location returns false without sending or queuing. The time field uses the caller's
	 * now, while the queue timestamp is the moment of this call, so the 900-second expiry counts
	 * from here.
	 */
	public boolean sendPosition (int driverId , Location location, Date now  ) {
		if (location == null){
			return false;
		}
		String tmp_Str;
		try {
			tmp_Str = DateUtil.toStringFormattedDateTime(now, "dd/MM/yy HH:mm:ss");
			String message = String.format(Locale.ROOT, "~~{\"driverId\":%d,\"latitude\":%f,\"longitude\":%f,\"speed\":%f,\"accuracy\":%f,\"altitude\":%f,\"heading\":%f,\"time\":\"%s\",\"MSG_OC\":\"12\"}^^", 
					driverId, location.getLatitude(), location.getLongitude(), location.getSpeed(),location.getAccuracy(), location.getAltitude(), location.getBearing(), tmp_Str);
			MessageInfo sendPositionMessageInfo = new MessageInfo(MessagePriority.Low, MessageDelivery.TryResend, 900, message, new Date()) ;
			Log.e(TAG, "position sent "+message);	
			return sendToServer(sendPositionMessageInfo, true);
			
		} catch (ParseException ex) {
			Log.e(TAG, ex.getMessage());
			return false;
		}		
	}

	/**
	 * With location or time missing, zeros and the current time are sent so the request still goes
	 * out. refresh is written unquoted as 1 or 0. The message is TryResend with a 15000-second
	 * expiry, and a formatting exception returns false.
	 */
	public boolean driverQueuePosition(int driverId, Location location, Date time, boolean refresh, String clientNo) {
		try {
			String isRefresh = refresh ? "1" : "0";
			String message;
			String tmp_Str;
			
			if (location!= null && time != null){				
				tmp_Str = DateUtil.toStringFormattedDateTime(time, "dd/MM/yy HH:mm:ss");
				message = String.format(Locale.ROOT, "~~{\"driverId\":%d,\"refresh\":%s,\"latitude\":%f,\"longitude\":%f,\"speed\":%f,\"accuracy\":%f,\"altitude\":%f,\"heading\":%f,\"time\":\"%s\",\"callNo\":\"%s\",\"MSG_OC\":\"28\"}^^", 
					driverId, isRefresh, location.getLatitude(), location.getLongitude(), location.getSpeed(), location.getAccuracy(), location.getAltitude(), location.getBearing(), tmp_Str, jsonText(clientNo));
			} else {				
				tmp_Str = DateUtil.toStringFormattedDateTime(new Date(), "dd/MM/yy HH:mm:ss");
				message = String.format(Locale.ROOT, "~~{\"driverId\":%d,\"refresh\":%s,\"latitude\":%f,\"longitude\":%f,\"speed\":%f,\"accuracy\":%f,\"altitude\":%f,\"heading\":%f,\"time\":\"%s\",\"callNo\":\"%s\",\"MSG_OC\":\"28\"}^^", 
						driverId, isRefresh, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, tmp_Str, jsonText(clientNo));
			}
			MessageInfo driverQueuePositionMessageInfo = new MessageInfo(MessagePriority.High, MessageDelivery.TryResend, 15000,message,new Date());
			return sendToServer(driverQueuePositionMessageInfo,true);
		} catch (ParseException e) {
			Log.e(TAG, e.getMessage());
		}
		return false;
	}
	
	/**
	 * TryResend with 300 seconds; a formatting exception is logged and leaves the empty body,
	 * which is not sent.
	 */
	public boolean getVehicleDetails(){
		String message = "";
		try
		{
			message = String.format("~~{\"CallNo\":\"%s\",\"MSG_OC\":\"49\"}^^", ClientData.getCallNo());
		}
		catch(Exception ex)
		{
			Log.d(TAG,ex.getMessage());
		}
		MessageInfo vehicleDetailsMessageInfo = new MessageInfo(MessagePriority.High, MessageDelivery.TryResend, 300, message, new Date());
		return sendToServer(vehicleDetailsMessageInfo,true);
	}
	
	/**
	 * Any text containing null becomes empty, e.g. "null" or "12 null Road" are both sent as "".
	 * Fare and coordinates use %f, so six decimals with a dot.
	 */
	public boolean createHackneyJob(String vehicleDescription,double fare,double lat, double lon, String address,String suburb,String postCode) {
		String message ="";
		
		if(address == null || address.contains("null")){
			address = "";}
		
		if(suburb == null || suburb.contains("null")){
				suburb = "";}
		
		if( postCode == null || postCode.contains("null")){
				postCode = "";}
		
		try{
			message = String.format(Locale.ROOT, "~~{\"V_DEC\":\"%s\",\"V_DMF\":%f,\"CallNo\":\"%s\",\"V_LAT\":%f,\"V_LONG\":%f,\"V_SA\":\"%s\",\"V_ST\":\"%s\",\"V_PC\":\"%s\",\"MSG_OC\":\"50\"}^^", 
					jsonText(vehicleDescription), fare, jsonText(ClientData.getCallNo()), lat, lon,jsonText(address),jsonText(suburb),jsonText(postCode) );
		} catch (Exception ex) {
			Log.d(TAG,ex.getMessage());
		}
		MessageInfo hackneyJobMessageInfo = new MessageInfo(MessagePriority.High, MessageDelivery.NotResend, 0, message, new Date());
		return sendToServer(hackneyJobMessageInfo,true);
	}
	 
	/**
	 * Low priority MustResend, so a place that fails to send is queued when offline mode is on.
	 */
	public boolean addNewPlace (String placeName,double lat, double lon ) {
		String message = "";
		try {
			message = String.format(Locale.ROOT, "~~{\"CallNo\":\"%s\",\"Place\":\"%s\",\"Latitude\":%f,\"Longitude\":%f,\"MSG_OC\":\"51\"}^^" ,
					jsonText(ClientData.getCallNo()), jsonText(placeName), lat, lon);
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage());
		}
		MessageInfo addNewPlaceMessageInfo = new MessageInfo(MessagePriority.Low, MessageDelivery.MustResend, 0, message, new Date());
		return sendToServer(addNewPlaceMessageInfo,true);
	}
	/**
	 * DestinationNo is always 1. Address parts get the same null cleanup as createHackneyJob
	 * before escaping.
	 */
	public boolean saveDestination(int jobId, double latitude, double longitude, String address, String sub, String pc) {
		String message = "";
		
		if(address == null || address.contains("null")){
			address = "";}
		
		if(sub == null || sub.contains("null")){
			sub = "";}
		
		if( pc == null || pc.contains("null")){
			pc = "";}
		
		try {
			message = String.format(Locale.ROOT, "~~{\"JobId\":%d,\"latitude\":%f,\"longitude\":%f,\"DestinationNo\":1,\"V_SA\":\"%s\",\"V_ST\":\"%s\",\"V_PC\":\"%s\",\"MSG_OC\":\"47\"}^^", 
					jobId, latitude, longitude,jsonText(address),jsonText(sub),jsonText(pc));
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage());
		}
		MessageInfo saveDestinationMessageInfo = new MessageInfo(MessagePriority.High, MessageDelivery.MustResend, 0, message, new Date());
		return sendToServer(saveDestinationMessageInfo,true);
	}
	/**
	 * Sends the escaped call number under both CallNo and callNo; TryResend with 300 seconds.
	 */
	public boolean getAllCurrentJobs(String clientNo) {
		String message = null;
		message = String.format("~~{\"CallNo\":\"%s\",\"callNo\":\"%s\",\"MSG_OC\":\"53\"}^^", jsonText(clientNo), jsonText(clientNo));
		MessageInfo allCurrentJobsMessageInfo = new MessageInfo(MessagePriority.High, MessageDelivery.TryResend, 300, message, new Date());
		return sendToServer(allCurrentJobsMessageInfo,true);
	}

	/**
	 * The Id is written inside quotes, so it reaches the server as a JSON string, e.g. 7 becomes
	 * "7".
	 */
	public boolean assignVehicle(int vehicleId){
		String message = null;
		message = String.format(Locale.ROOT, "~~{\"Id\":\"%d\",\"MSG_OC\":\"55\"}^^", vehicleId);
		MessageInfo assignVehicleMessageInfo = new MessageInfo(MessagePriority.High, MessageDelivery.MustResend, 0, message, new Date());
		return sendToServer(assignVehicleMessageInfo,true);
	}

	/**
	 * MustResend, so a failed check is queued when offline mode is on.
	 */
	public boolean verifyAssignedVehicle(String clientNo){
		String message = null;
		message = String.format("~~{\"callNo\":\"%s\",\"MSG_OC\":\"56\"}^^", jsonText(clientNo));
		MessageInfo verifyAssignedVehicleMessageInfo = new MessageInfo(MessagePriority.High, MessageDelivery.MustResend, 0, message, new Date());
		return sendToServer(verifyAssignedVehicleMessageInfo, true);
	}

	/**
	 * STC is sent as the quoted string "true" or "false"; the MessageInfo timestamp is the same
	 * now used for the time text.
	 */
	public boolean soonToClear (boolean isSoonToClear) {
		String message= null;
		Date now = new Date();
		String tmp_Str;
		try {
			tmp_Str = DateUtil.toStringFormattedDateTime(now, "dd/MM/yy HH:mm:ss");
		}catch (ParseException ex){
			tmp_Str = null;
		}
		String isClosing = isSoonToClear ? "true" : "false";
		try{
			message = String.format(Locale.ROOT, "~~{\"driverId\":%d,\"STC\":\"%s\",\"callNo\":\"%s\",\"MSG_OC\":\"57\"}^^",ClientData.getDriverId(), isClosing, ClientData.getCallNo());
		}catch (NullPointerException ex){
			Log.e(TAG, ex.getMessage());
		}catch (Exception ex) {
			Log.e(TAG, ex.getMessage());
		}
		MessageInfo soonToClearMessageInfo = new MessageInfo(MessagePriority.High, MessageDelivery.NotResend,0,message,now);
		return sendToServer(soonToClearMessageInfo, true);
	}
	
	/**
	 * The body is a fixed string with no caller data; NotResend, so a failure is not queued.
	 */
	public boolean NearToPickup (){
		String message= null;
		Date now = new Date();
		try{
			message = "~~{\"MSG_OC\":\"58\"}^^";
		}catch (NullPointerException ex){
			Log.e(TAG, ex.getMessage());
		}catch (Exception ex) {
			Log.e(TAG, ex.getMessage());
		}
		MessageInfo nearToPickupMessageInfo = new MessageInfo(MessagePriority.High, MessageDelivery.NotResend,0,message,now);
		return sendToServer(nearToPickupMessageInfo, true);
	}
	
	/**
	 * Low priority NotResend; the call number is inserted as returned by ClientData.
	 */
	public boolean pdaUpdateInformation () {
		String message = "";
		try {
			message = String.format("~~{\"MSG_OC\":\"29\",\"callNo\":\"%s\"}^^", ClientData.getCallNo()) ;			
		} catch (Exception ex) {
			Log.d(TAG,ex.getMessage());
		}
		MessageInfo pdaUpdateInformationMessageInfo = new MessageInfo(MessagePriority.Low, MessageDelivery.NotResend, 0, message, new Date());
		return sendToServer(pdaUpdateInformationMessageInfo,true);
	}

	
	private static String jsonText(Object value) {
		if (value == null)
			return null;
		String text = value.toString();
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c == '~' || c == '^') {
				sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Stamps the last-sent time before writing, and only when a write is attempted. It is never
	 * queued. Data usage is logged only when Write reports success.
	 */
	private boolean sendToServer(String textMessage) {
		boolean messageSend = false;

		if (this.client != null && this.client.isConnected() && TextUtils.isEmpty(textMessage) == false) {
			
			ClientData.setLastMessageSent(new Date());
			// Message bodies may carry passwords or card data, so only their size is logged
			Log.v(TAG, "Sending message, length " + textMessage.length());
			// getBytes uses the platform default charset, which is UTF-8 on Android.
			messageSend = this.client.Write(textMessage.getBytes());
			if (messageSend)
				DataUsageLog.saveSendDataUsageLog(textMessage);
			
		}
		return messageSend;
	}

	/**
	 * Same send conditions as the string overload. On failure the message is queued only when the
	 * caller asks, offline mode is on and there is text to send, and addPendingMessageToQueue still
	 * skips NotResend. Data usage is logged only for successful writes.
	 */
	private boolean sendToServer(MessageInfo messageInfo, boolean saveMessageInPendingQueueOnFail) {
		boolean messageSend = false;
		String textMessage = messageInfo.getMessage();

		// Unlike the String overload, the last-sent time is stamped after the write attempt,
		// whether or not it succeeded.
		if (this.client != null && this.client.isConnected() && TextUtils.isEmpty(textMessage) == false) {
			// Message bodies may carry passwords or card data, so only their size is logged
			Log.v(TAG, "Sending message, length " + textMessage.length());
			try {
				messageSend = this.client.Write(textMessage.getBytes());
				if (messageSend)
					DataUsageLog.saveSendDataUsageLog(textMessage);
			}
			catch (NullPointerException e){
				Log.v(TAG, "NullPointerException " + e.getStackTrace());
			}
			Log.v(TAG, "send= " + messageSend);

			ClientData.setLastMessageSent(new Date());
		}

		if (messageSend == false && saveMessageInPendingQueueOnFail && PDASettings.isEnableOffline() && TextUtils.isEmpty(textMessage) == false) {
			this.addPendingMessageToQueue(messageInfo);
		}

		return messageSend;
	}
}
