/*
 * Shows the chat between the driver, drawn as "Me" bubbles, and the operator, and sends the
 * driver's typed messages through the bound NetworkService. Messages live in the shared ClientData
 * list: onCreate replays it, each sent message is appended to it before being drawn, and each
 * incoming operator message is drawn from the list's last entry. The nested MessengerState is two
 * things at once: the ServiceConnection bound in onStart and released in onStop, and the socket
 * callback that hands SendMessage responses to the activity. The send button and the scroll
 * listener are wired only once the service connects. Two flags remember who wrote the last bubble,
 * so that consecutive messages from one side share a bubble.
 */
package co.velrezo.mobile.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import co.velrezo.cms_common.NotificationHelper;
import co.velrezo.cms_common.logcat.Log;
import co.velrezo.mobile.AbstractSocketCallback;
import co.velrezo.mobile.CMSApplication;
import co.velrezo.mobile.R;
import co.velrezo.mobile.SocketOperationMessage;
import co.velrezo.mobile.SocketOperations;
import co.velrezo.mobile.data.ClientData;
import co.velrezo.mobile.data.MessageObject;
import co.velrezo.mobile.services.ChatHeadService;
import co.velrezo.mobile.services.NetworkService;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MessengerActivity extends AppCompatActivity {
    private static final String TAG = "MessengerActivity";

    /**
     * Together with isOperatorMessage, records the sender of the most recent bubble; both false
     * means nothing has been drawn yet. The set* methods read them to choose between a new bubble
     * and appending to the open one, and flip them when they start a new bubble.
     */
    boolean isDriverMessage = false;
    boolean isOperatorMessage = false;
    /**
     * True only while bindService reported success; doUnbind checks it so an unbind is never
     * attempted without a bind.
     */
    boolean isBinded = false;
    /**
     * The bubble currently being filled for each side; it is replaced by a fresh layout each time
     * that side starts a new group, and later messages from the same side are added into it.
     */
    LinearLayout leftChatBox, rightChatBox;
    private EditText etxtMessage;
    /**
     * Overwritten with new views for every rendered message, so they only hold the most recently
     * built ones.
     */
    private TextView txtOperator, txtMe, txtTime, txtMessage, txtSeprator, txtDate;
    private ScrollView scrollview1;
    private ViewGroup messengerLayout;
    private ArrayList<MessageObject> messengerList;
    /**
     * Text size of message bodies; LoadSettings replaces it with the stored preference before any
     * message is drawn.
     */
    public int fontSize = 20;
    private MessengerState messengerState;

    /**
     * Set in onPause and cleared in onResume.
     */
    public boolean inBackground;
    MediaPlayer mediaPlayer;
    Vibrator vibrator;
    String operatorMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this comes first;
        // the spinner it enables is shown while a message is being sent.
        this.requestWindowFeature(getWindow().FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messenger_activity);
        etxtMessage = this.findViewById(R.id.etxtMessage);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_gradent_actionbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.ic_logo));

        setSupportProgressBarIndeterminateVisibility(false);
        etxtMessage.setFocusable(true);
        scrollview1 = this.findViewById(R.id.scrollMessenger);
        // Placeholder bubbles so the set* methods always have a layout to style; the first message
        // from either side always replaces its placeholder with a new one.
        leftChatBox = new LinearLayout(this);
        rightChatBox = new LinearLayout(this);
        txtDate = this.findViewById(R.id.txtDate);


        messengerLayout = this.findViewById(R.id.messengerLayout);
        txtDate.setText(ClientData.getDate());
        // Created with the SendMessage operation and this activity; onStart passes it to doBind as
        // the connection, so it must exist by then.
        if (messengerState == null) {
            messengerState = new MessengerState(SocketOperations.SendMessage, this);
        }

        // Must run before showSavedMessages so that replayed messages use the stored font size.
        LoadSettings();

        messengerList = ClientData.getMessengerList();
        // When there are saved messages, the messenger notification is cleared and the history is
        // redrawn in list order.
        if (messengerList.size() > 0) {
            NotificationHelper.clearNotification(NotificationHelper.MESSENGER_NOTIFICATION, this);
            showSavedMessages();
        }
    }

    private void LoadSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The preference is stored as a string; a value that is not an integer makes
        // Integer.valueOf throw a NumberFormatException here, during onCreate.
        fontSize = Integer.valueOf(prefs.getString("pref.messenger.fontsize", "20"));
    }


    @Override
    protected void onDestroy() {
        // Releases the callback and drops the reference before the activity is torn down; onStop
        // has already unbound it from the service.
        messengerState.close();
        messengerState = null;
        CMSApplication.removeCurrentAcitvityName(this.getClass().getName());
        super.onDestroy();
    }

    /**
     * Draws an operator message on the right side. For example, the sequence operator, operator,
     * driver gives one "Operator" header whose bubble holds two messages split by a separator,
     * then a "Me" header with its own bubble.
     */
    private void setOperatorMessage(MessageObject currentMessageObject) {
        LinearLayout.LayoutParams txtOperatorParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams
                .MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        txtOperator = new TextView(this);
        txtMessage = new TextView(this);
        txtTime = new TextView(this);
        LinearLayout msgTime = new LinearLayout(this);
        txtSeprator = new TextView(this);

        txtSeprator.setBackgroundDrawable(getResources().getDrawable(R.drawable.seprator));
        txtOperator.setText("Operator");
        txtOperator.setGravity(Gravity.RIGHT);
        txtOperator.setTextColor(Color.parseColor("#FF4500"));
        txtOperator.setTypeface(null, Typeface.BOLD_ITALIC);

        txtMessage.setText(currentMessageObject.message);
        txtMessage.setTextColor(Color.BLACK);
        txtMessage.setPadding(0, 0, 5, 0);
        txtMessage.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        txtMessage.setTextSize(fontSize);


        txtTime.setText(currentMessageObject.time);
        txtTime.setTypeface(null, Typeface.ITALIC);
        txtTime.setTextColor(Color.parseColor("#808080"));
        txtTime.setGravity(Gravity.TOP | Gravity.LEFT);
        txtTime.setTextSize(10);
        txtTime.setSingleLine();

        rightChatBox.setBackgroundDrawable(getResources().getDrawable(R.drawable.chat_box_right));
        rightChatBox.setOrientation(LinearLayout.VERTICAL);

        msgTime.setOrientation(LinearLayout.HORIZONTAL);
        // A new group starts when nothing has been drawn yet or the driver spoke last; otherwise
        // the message is appended to the open right bubble under a one-pixel separator.
        if ((!(isOperatorMessage) && !(isDriverMessage)) || isDriverMessage) {
            messengerLayout.addView(txtOperator, txtOperatorParams);

            rightChatBox = new LinearLayout(this);
            rightChatBox.setBackgroundDrawable(getResources().getDrawable(R.drawable.chat_box_right));
            rightChatBox.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams timeparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams
                    .MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            // Operator rows place the time before the message body; driver rows use the reverse
            // order.
            msgTime.addView(txtTime, timeparam);
            LinearLayout.LayoutParams txtMessageParams = new LinearLayout.LayoutParams(LinearLayout
                    .LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, .2f);
            msgTime.addView(txtMessage, txtMessageParams);

            rightChatBox.addView(msgTime);
            messengerLayout.addView(rightChatBox);
            // Marks the operator as the last sender, so the next operator message joins this
            // bubble.
            isDriverMessage = false;
            isOperatorMessage = true;

        } else {
            LinearLayout.LayoutParams sepatorparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams
                    .MATCH_PARENT, 1);
            sepatorparams.setMargins(30, 10, 30, 10);
            rightChatBox.addView(txtSeprator, sepatorparams);
            LinearLayout.LayoutParams timeparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams
                    .MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            msgTime.addView(txtTime, timeparam);
            LinearLayout.LayoutParams txtMessageParams = new LinearLayout.LayoutParams(LinearLayout
                    .LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, .2f);
            msgTime.addView(txtMessage, txtMessageParams);
            rightChatBox.addView(msgTime);

        }
        updateScroll(messengerLayout);
    }


    /**
     * Mirror of setOperatorMessage for the driver side, grouping by the same flags with the roles
     * swapped. It returns the body TextView so that sendMessageToServer can recolor it once
     * delivery is confirmed.
     */
    private TextView setDriverMessage(MessageObject currentMessageObject) {
        LinearLayout.LayoutParams txtMeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams
                .WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        txtMe = new TextView(this);
        txtMessage = new TextView(this);
        txtTime = new TextView(this);
        LinearLayout msgTime = new LinearLayout(this);
        txtSeprator = new TextView(this);

        txtSeprator.setBackgroundDrawable(getResources().getDrawable(R.drawable.seprator));
        txtMe.setText("Me");
        txtMe.setGravity(Gravity.LEFT);
        txtMe.setTextColor(Color.parseColor("#FF4500"));
        txtMe.setTypeface(null, Typeface.BOLD_ITALIC);

        txtMessage.setText(currentMessageObject.message);
        // Light gray marks a message not yet confirmed as delivered, and dark gray one that was.
        if (currentMessageObject.isDelivered) {
            txtMessage.setTextColor(Color.DKGRAY);
        } else {
            txtMessage.setTextColor(Color.LTGRAY);
        }
        txtMessage.setPadding(0, 0, 5, 0);
        txtMessage.setTextSize(fontSize);

        txtTime.setText(currentMessageObject.time);
        txtTime.setTextColor(Color.parseColor("#808080"));
        txtTime.setGravity(Gravity.TOP | Gravity.RIGHT);
        txtTime.setTypeface(null, Typeface.ITALIC);
        txtTime.setTextSize(10);
        txtTime.setSingleLine();

        leftChatBox.setBackgroundDrawable(getResources().getDrawable(R.drawable.chat_box_left_over));
        leftChatBox.setOrientation(LinearLayout.VERTICAL);

        msgTime.setOrientation(LinearLayout.HORIZONTAL);
        // A new "Me" header and bubble start when nothing has been drawn yet or the operator spoke
        // last.
        if ((!(isOperatorMessage) && !(isDriverMessage)) || isOperatorMessage) {
            messengerLayout.addView(txtMe, txtMeParams);
            leftChatBox = new LinearLayout(this);
            leftChatBox.setBackgroundDrawable(getResources().getDrawable(R.drawable.chat_box_left_over));
            leftChatBox.setOrientation(LinearLayout.VERTICAL);

            LinearLayout.LayoutParams txtMessageParams = new LinearLayout.LayoutParams(LinearLayout
                    .LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, .2f);
            msgTime.addView(txtMessage, txtMessageParams);


            LinearLayout.LayoutParams timeparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams
                    .MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            msgTime.addView(txtTime, timeparam);

            leftChatBox.addView(msgTime);

            messengerLayout.addView(leftChatBox);
            isDriverMessage = true;
            isOperatorMessage = false;
        } else {
            LinearLayout.LayoutParams sepatorparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams
                    .MATCH_PARENT, 1);
            sepatorparams.setMargins(30, 10, 30, 10);
            leftChatBox.addView(txtSeprator, sepatorparams);

            LinearLayout.LayoutParams txtMessageParams = new LinearLayout.LayoutParams(LinearLayout
                    .LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, .2f);
            msgTime.addView(txtMessage, txtMessageParams);


            LinearLayout.LayoutParams timeparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams
                    .MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            msgTime.addView(txtTime, timeparam);

            leftChatBox.addView(msgTime);
        }


        updateScroll(messengerLayout);

        return txtMessage;

    }

    // Automatically scroll down when new message in shown.
    private void updateScroll(final View view) {
        // Posting defers the scroll to the UI queue until after the pending layout pass, so
        // getBottom already includes the views just added.
        scrollview1.post(new Runnable() {
            @Override
            public void run() {
                scrollview1.smoothScrollTo(0, view.getBottom());
            }
        });

    }

    private boolean validateText() {
        // Rejects empty or whitespace-only input, so the send button does nothing for blank text.
        if (((EditText) this.findViewById(R.id.etxtMessage)).getText() == null || (((EditText) this.findViewById(R.id.etxtMessage)).getText().toString().trim().length() < 1)) {
            return false;
        }
        return true;
    }

    private void showSavedMessages() {
        if (messengerList != null) {
            for (MessageObject message : messengerList) {
                if (message.isOperator)
                    setOperatorMessage(message);
                else
                    setDriverMessage(message);

            }
            // If the history ends with a driver message, the soft keyboard starts hidden.
            if (!isOperatorMessage) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams
                        .SOFT_INPUT_STATE_HIDDEN);
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.messenger_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each canned-message item only fills the input, and the driver still has to press send.
        // Every item, known or not, is reported as handled.
        switch (item.getItemId()) {
            case R.id.itemCarBrokenMessage:
                Log.v(TAG, "Item CarBrokenMessage");
                FillText(getString(R.string.Car_Broken_Message_String));
                return true;
            case R.id.itemExtraCarMessage:
                Log.v(TAG, "Item ExtraCarMessage");
                FillText(getString(R.string.Extra_Car_Message));
                return true;
            case R.id.itemGoingHomeMessage:
                Log.v(TAG, "Item CarBrokenMessage");
                FillText(getString(R.string.Going_Home_Message));
                return true;
            case R.id.itemHeadingOfficeMessage:
                Log.v(TAG, "Item HeadingOfficeMessage");
                FillText(getString(R.string.Heading_Office_Message));
                return true;
            case R.id.itemHeavyTrafficMessage:
                Log.v(TAG, "Item HeavyTrafficMessage");
                FillText(getString(R.string.Heavy_Traffic_Message));
                return true;
            case R.id.itemNoShowMessage:
                Log.v(TAG, "Item NoShowMessage");
                FillText(getString(R.string.No_Show_Message_String));
                return true;
            case R.id.itemPrefixedMessages:
                Log.v(TAG, "Item Chat");
                return true;

        }
        return true;
    }

    private void FillText(String text) {
        // The trailing space and the cursor placed at the end let the driver keep typing after the
        // canned text.
        etxtMessage.setText(text + " ");
        etxtMessage.requestFocus();
        etxtMessage.setSelection(etxtMessage.getText().length());
    }

    void doBind(final ServiceConnection connection) {
        // BIND_AUTO_CREATE starts NetworkService if needed; the returned flag is kept for
        // doUnbind.
        isBinded = bindService(new Intent(getApplicationContext(),
                        NetworkService.class), connection, Context.BIND_AUTO_CREATE);
        Log.v(TAG, "Service bind result = " + isBinded);
    }

    void doUnbind(final ServiceConnection connection) {
        if (isBinded) {
            // The socket callback is unregistered before the service is unbound; nothing happens
            // if no bind succeeded.
            messengerState.unregisterCallback();
            unbindService(connection);
            isBinded = false;
            Log.v(TAG, "Service unbind result = " + isBinded);

        }
    }

    /**
     * Starts an optional sound and vibration of the given type. Media errors are swallowed, so a
     * failed sound never keeps the incoming message from being drawn. Both objects are kept in
     * fields so that stopNotification can end them.
     */
    private void playNotification(int notificationType, boolean vibrate, boolean sound, int vibrationLevel, int repeat) {
        if (sound) {
            try {
                mediaPlayer = NotificationHelper.getMediaPlayer(getBaseContext(), notificationType, repeat);
                if (mediaPlayer != null) {
                    mediaPlayer.start();
                }
            } catch (IllegalArgumentException e) {
            } catch (SecurityException e) {
            } catch (IllegalStateException e) {
            } catch (IOException e) {
            }

        }
        if (vibrate) {
            vibrator = NotificationHelper.getVibrator(getBaseContext(), notificationType, repeat, vibrationLevel);
        }
    }

    private void stopNotification() {
        // Stops and releases the player, then drops the reference even if stopping failed, so a
        // later call does not touch a released player.
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                mediaPlayer.release();
            } catch (IllegalStateException e) {
                Log.e(TAG, e.getMessage());
            }
            mediaPlayer = null;
        }

        // The vibrator reference is cleared only when cancel succeeds.
        if (vibrator != null) {
            try {
                vibrator.cancel();
                vibrator = null;
            } catch (IllegalStateException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    @Override
    public void onPause() {
        inBackground = true;
        // Records this activity's name in CMSApplication while it is paused; onDestroy removes it
        // again.
        CMSApplication.setCurrentAcitvityName(this.getClass().getName());
        super.onPause();
    }


    @Override
    public void onResume() {
        inBackground = false;
        super.onResume();
        // Scrolls back to the newest message when the screen returns.
        updateScroll(messengerLayout);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // ChatHeadService is stopped each time this screen starts, then NetworkService is bound
        // with messengerState as the connection.
        stopService(new Intent(this, ChatHeadService.class));
        Log.v(TAG, "onStart");
        doBind(messengerState);
    }


    @Override
    protected void onStop() {
        super.onStop();
        Log.v(TAG, "onStop");
        // Unbinding and stopping any sound or vibration here pairs with the bind done in onStart.
        doUnbind(messengerState);
        stopNotification();

    }


    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent");
        // Each string extra of the new intent triggers one addAgentMessageToList call; an intent
        // with no extras does nothing.
        processBundle(intent.getExtras());
    }

    private void processBundle(Bundle bundle) {
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                addAgentMessageToList(bundle.getString(key));
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.v(TAG, "onRestoreInstanceState Started");
        super.onRestoreInstanceState(savedInstanceState);
        Log.v(TAG, "onRestoreInstanceState Completed");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState Completed");
    }

    /**
     * Called from MessengerState.onServiceConnected, so the send button has no listener until the
     * service is connected. The layout listener scrolls again on every layout pass while the
     * configuration reports the keyboard as hidden.
     */
    protected void registeredUIEventHandlers() {
        Button btnSend = (Button) findViewById(R.id.btnSend);
        btnSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (validateText())
                    addDriverMessageToList(view);
            }
        });
        findViewById(R.id.messengerLayout).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (getResources().getConfiguration().keyboardHidden == Configuration.KEYBOARDHIDDEN_YES) {
                    updateScroll(messengerLayout);
                }
            }
        });
        updateScroll(messengerLayout);
    }

    /**
     * Builds the driver's message as undelivered, appends it to the ClientData list, draws it and
     * starts the send. The input is cleared only after its text has been copied into the message.
     */
    public void addDriverMessageToList(View v) {
        MessageObject newMessageObject = new MessageObject();
        newMessageObject.isDelivered = false;

        newMessageObject.isOperator = false;
        newMessageObject.message = etxtMessage.getText().toString().trim();
        newMessageObject.time = ClientData.getCurrentTime();
        ClientData.addMessengerListItems(newMessageObject);

        TextView txtView = setDriverMessage(newMessageObject);
        sendMessageToServer(txtView, newMessageObject);
        etxtMessage.setText("");
    }

    /**
     * Shows the progress spinner, then calls the service on a worker thread so the network call
     * stays off the UI thread; the result is written back to messageObject.isDelivered.
     */
    private void sendMessageToServer(final TextView txtView, final MessageObject messageObject) {
        setSupportProgressBarIndeterminateVisibility(true);
        supportInvalidateOptionsMenu();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isDelivered = false;
                try {
                    isDelivered = messengerState.getServiceBinder().SendMessageToAgent(messageObject.message);
                    messageObject.isDelivered = isDelivered;
                } catch (Exception e) {
                    Log.e(TAG, "Send Message Error : ", e);
                } finally {
                    // The finally block always posts a UI update: the text turns dark gray only on
                    // delivery, while the spinner is hidden in every case.
                    final boolean delivered = isDelivered;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (delivered)
                                txtView.setTextColor(Color.DKGRAY);
                            setSupportProgressBarIndeterminateVisibility(false);
                            supportInvalidateOptionsMenu();
                        }
                    });
                }
            }
        }, "sendMessageToServer").start();
    }

    /**
     * Plays a short, non-repeating alert and draws the last entry of the ClientData list as an
     * operator message. The work goes through runOnUiThread because it touches views and is called
     * from the socket callback.
     */
    public void addAgentMessageToList(String message) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    playNotification(NotificationHelper.ALERT_OR_ERROR, true, true, NotificationHelper.VIBRATOR_SHORT, NotificationHelper.NOT_REPEAT);
                    ArrayList<MessageObject> listValues = ClientData.getMessengerList();
                    setOperatorMessage(listValues.get(ClientData.getmessengerListSize() - 1));
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * A static nested class, so it reaches the activity only through its field; attach can point
     * it at another instance.
     */
    static class MessengerState extends AbstractSocketCallback {
        MessengerActivity activity = null;

        public MessengerState(SocketOperations socketOperation, MessengerActivity activity) {
            super(socketOperation, activity, true);
            this.activity = activity;
        }

        void attach(MessengerActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder iservice) {
            super.onServiceConnected(className, iservice);
            // The base class handles the connection first, then the activity's UI handlers are
            // wired.
            activity.registeredUIEventHandlers();
        }


        @Override
        public void Callback(SocketOperationMessage response, SocketOperations socketOperation) {
            // For SendMessage, the response's "message" field is read; on a JSON error it stays an
            // empty string and the activity is still notified. Other operations are only logged.
            switch (socketOperation) {
                case SendMessage:
                    JSONObject jsonObject = response.getJsonObject();
                    String message = "";
                    try {
                        message = jsonObject.getString("message");
                    } catch (JSONException e) {
                        Log.e(TAG, "JSON Error : ", e);
                    }
                    activity.addAgentMessageToList(message);
                    break;
                default:
                    Log.d(TAG, "Not implemented Socket Operation : " + socketOperation);
                    break;
            }

        }

    }

}
