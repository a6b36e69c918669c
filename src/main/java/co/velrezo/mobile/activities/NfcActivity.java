package co.velrezo.mobile.activities;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import co.velrezo.cms_common.logcat.Log;
import co.velrezo.mobile.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Reads the number and expiry of a contactless payment card held to the device (EMV over
 * ISO-DEP). They go back as String extras CARD_NUMBER, CARD_EXPIRY_MONTH (1-12) and
 * CARD_EXPIRY_YEAR (four digits), both as the activity result and as the app-internal broadcast
 * "com.cms.mobile.nfc.broadcast", since some screens start this one without waiting for a result.
 * On a device without NFC, or with NFC off, the screen says so.
 */
public class NfcActivity extends AppCompatActivity implements NfcAdapter.ReaderCallback {

    private static final String TAG = "NfcActivity";
    private static final String NFC_BROADCAST_ACTION = "com.cms.mobile.nfc.broadcast";

    private NfcAdapter nfcAdapter;
    private TextView tvNfcStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        setWindows();
        setContentView(R.layout.nfc_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_gradent_actionbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.ic_logo));
        tvNfcStatus = (TextView) findViewById(R.id.tvNfcStatus);

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null) {
            tvNfcStatus.setText(R.string.nfc_not_available);
        }
    }

    private void setWindows() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Listens for cards only while the screen is in front; NFC may have been switched on or off
     * meanwhile.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter == null) {
            return;
        }
        if (!nfcAdapter.isEnabled()) {
            tvNfcStatus.setText(R.string.nfc_disabled);
            return;
        }
        tvNfcStatus.setText(R.string.nfc_hold_card);
        nfcAdapter.enableReaderMode(this, this,
                NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
                null);
    }

    @Override
    protected void onPause() {
        if (nfcAdapter != null) {
            nfcAdapter.disableReaderMode(this);
        }
        super.onPause();
    }

    /**
     * Runs on an NFC binder thread, not on the UI thread.
     */
    @Override
    public void onTagDiscovered(Tag tag) {
        IsoDep isoDep = IsoDep.get(tag);
        if (isoDep == null) {
            showStatus(R.string.nfc_read_failed);
            return;
        }
        showStatus(R.string.nfc_reading_card);
        CardData card = null;
        try {
            isoDep.connect();
            isoDep.setTimeout(5000);
            card = readCard(isoDep);
        } catch (IOException ex) {
            Log.e(TAG, "Card read failed", ex);
        } finally {
            try {
                isoDep.close();
            } catch (IOException ignored) {
            }
        }
        if (card == null) {
            showStatus(R.string.nfc_read_failed);
            return;
        }
        final CardData readCard = card;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                returnCard(readCard);
            }
        });
    }

    private void showStatus(final int textId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvNfcStatus.setText(textId);
            }
        });
    }

    private void returnCard(CardData card) {
        Log.i(TAG, "Card read, expiry " + card.month + "/" + card.year);
        Intent result = new Intent();
        result.putExtra("CARD_NUMBER", card.number);
        result.putExtra("CARD_EXPIRY_MONTH", String.valueOf(card.month));
        result.putExtra("CARD_EXPIRY_YEAR", String.valueOf(card.year));
        setResult(RESULT_OK, result);

        // The receivers are not exported, so the broadcast stays inside this app.
        Intent broadcast = new Intent(NFC_BROADCAST_ACTION);
        broadcast.putExtras(result);
        broadcast.setPackage(getPackageName());
        sendBroadcast(broadcast);
        finish();
    }

    private static class CardData {
        final String number;
        final int month;
        final int year;

        CardData(String number, int month, int year) {
            this.number = number;
            this.month = month;
            this.year = year;
        }
    }

    // ---- EMV reading ----

    /** SELECT of the contactless payment directory "2PAY.SYS.DDF01". */
    private static final byte[] SELECT_PPSE = {
            0x00, (byte) 0xA4, 0x04, 0x00, 0x0E,
            '2', 'P', 'A', 'Y', '.', 'S', 'Y', 'S', '.', 'D', 'D', 'F', '0', '1', 0x00};

    /**
     * Lists the payment applications of the card and reads the first one that yields a number
     * and expiry. Null when none does.
     */
    private static CardData readCard(IsoDep isoDep) throws IOException {
        byte[] directory = transceive(isoDep, SELECT_PPSE);
        if (directory == null) {
            return null;
        }
        List<byte[]> aids = new ArrayList<>();
        collectTags(directory, 0, directory.length, 0x4F, aids);
        for (byte[] aid : aids) {
            ByteArrayOutputStream select = new ByteArrayOutputStream();
            select.write(new byte[]{0x00, (byte) 0xA4, 0x04, 0x00, (byte) aid.length}, 0, 5);
            select.write(aid, 0, aid.length);
            select.write(0x00);
            byte[] fci = transceive(isoDep, select.toByteArray());
            if (fci == null) {
                continue;
            }
            CardData card = readApplication(isoDep, fci);
            if (card != null) {
                return card;
            }
        }
        return null;
    }

    /**
     * GET PROCESSING OPTIONS, then the records its file locator names, until the card data is
     * found.
     */
    private static CardData readApplication(IsoDep isoDep, byte[] fci) throws IOException {
        byte[] pdolData = buildPdolData(findTag(fci, 0x9F38));
        ByteArrayOutputStream gpoCommand = new ByteArrayOutputStream();
        gpoCommand.write(new byte[]{(byte) 0x80, (byte) 0xA8, 0x00, 0x00,
                (byte) (pdolData.length + 2), (byte) 0x83, (byte) pdolData.length}, 0, 7);
        gpoCommand.write(pdolData, 0, pdolData.length);
        gpoCommand.write(0x00);
        byte[] gpo = transceive(isoDep, gpoCommand.toByteArray());
        if (gpo == null) {
            return null;
        }
        CardData card = parseCardData(gpo);
        if (card != null) {
            return card;
        }

        // Format 1 (tag 80) is the 2-byte AIP followed by the AFL; format 2 carries the AFL in tag
        // 94.
        byte[] afl;
        byte[] format1 = findTag(gpo, 0x80);
        if (format1 != null && format1.length > 2) {
            afl = Arrays.copyOfRange(format1, 2, format1.length);
        } else {
            afl = findTag(gpo, 0x94);
        }
        if (afl == null) {
            return null;
        }
        for (int i = 0; i + 4 <= afl.length; i += 4) {
            int sfi = (afl[i] & 0xFF) >> 3;
            int firstRecord = afl[i + 1] & 0xFF;
            int lastRecord = afl[i + 2] & 0xFF;
            for (int record = firstRecord; record <= lastRecord; record++) {
                byte[] readRecord = {0x00, (byte) 0xB2, (byte) record, (byte) ((sfi << 3) | 0x04), 0x00};
                byte[] data = transceive(isoDep, readRecord);
                if (data != null) {
                    card = parseCardData(data);
                    if (card != null) {
                        return card;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The terminal data the card asks for in its PDOL (a list of tag and length), in that order.
     * Amounts and results are zero; the app takes payment in the UK, in GBP.
     */
    private static byte[] buildPdolData(byte[] pdol) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (pdol == null) {
            return out.toByteArray();
        }
        int i = 0;
        while (i < pdol.length) {
            int tag = pdol[i++] & 0xFF;
            if ((tag & 0x1F) == 0x1F) {
                int b;
                do {
                    if (i >= pdol.length) {
                        return out.toByteArray();
                    }
                    b = pdol[i++] & 0xFF;
                    tag = (tag << 8) | b;
                } while ((b & 0x80) != 0);
            }
            if (i >= pdol.length) {
                break;
            }
            int length = pdol[i++] & 0xFF;
            byte[] value = new byte[length];
            byte[] known = terminalValue(tag);
            if (known != null) {
                // Numeric values are right-aligned in the requested length.
                int n = Math.min(known.length, length);
                System.arraycopy(known, known.length - n, value, length - n, n);
            }
            out.write(value, 0, length);
        }
        return out.toByteArray();
    }

    private static byte[] terminalValue(int tag) {
        switch (tag) {
            case 0x9F66:
                // Terminal transaction qualifiers: contactless EMV, contact chip, online PIN and
                // signature supported.
                return new byte[]{0x36, 0x00, 0x00, 0x00};
            case 0x9F1A:
                // Terminal country code: United Kingdom (826).
                return new byte[]{0x08, 0x26};
            case 0x5F2A:
                // Transaction currency code: pound sterling (826).
                return new byte[]{0x08, 0x26};
            case 0x9A: {
                Calendar now = Calendar.getInstance();
                return new byte[]{toBcd(now.get(Calendar.YEAR) % 100), toBcd(now.get(Calendar.MONTH) + 1),
                        toBcd(now.get(Calendar.DAY_OF_MONTH))};
            }
            case 0x9F37: {
                byte[] unpredictable = new byte[4];
                new SecureRandom().nextBytes(unpredictable);
                return unpredictable;
            }
            default:
                return null;
        }
    }

    /**
     * Number and expiry from the application PAN (5A) with its expiry date (5F24, YYMMDD), or else
     * from track 2 equivalent data (57, or 9F6B): PAN, separator D, YYMM.
     */
    private static CardData parseCardData(byte[] data) {
        byte[] pan = findTag(data, 0x5A);
        byte[] expiry = findTag(data, 0x5F24);
        if (pan != null && expiry != null && expiry.length >= 2) {
            String number = toHex(pan).replace("F", "");
            int year = 2000 + fromBcd(expiry[0]);
            int month = fromBcd(expiry[1]);
            if (isCard(number, month)) {
                return new CardData(number, month, year);
            }
        }
        byte[] track2 = findTag(data, 0x57);
        if (track2 == null) {
            track2 = findTag(data, 0x9F6B);
        }
        if (track2 != null) {
            String hex = toHex(track2);
            int separator = hex.indexOf('D');
            if (separator > 0 && hex.length() >= separator + 5) {
                String number = hex.substring(0, separator);
                try {
                    int year = 2000 + Integer.parseInt(hex.substring(separator + 1, separator + 3));
                    int month = Integer.parseInt(hex.substring(separator + 3, separator + 5));
                    if (isCard(number, month)) {
                        return new CardData(number, month, year);
                    }
                } catch (NumberFormatException ex) {
                    Log.w(TAG, "Track 2 data unreadable");
                }
            }
        }
        return null;
    }

    private static boolean isCard(String number, int month) {
        return number.matches("\\d{12,19}") && month >= 1 && month <= 12;
    }

    /**
     * Sends one APDU and returns the response data without its status word, or null when the
     * status is not success. Follows 61xx (more data) and 6Cxx (wrong length) answers.
     */
    private static byte[] transceive(IsoDep isoDep, byte[] command) throws IOException {
        byte[] response = isoDep.transceive(command);
        if (response == null || response.length < 2) {
            return null;
        }
        int sw1 = response[response.length - 2] & 0xFF;
        int sw2 = response[response.length - 1] & 0xFF;
        if (sw1 == 0x61) {
            return transceive(isoDep, new byte[]{0x00, (byte) 0xC0, 0x00, 0x00, (byte) sw2});
        }
        if (sw1 == 0x6C) {
            byte[] resend = Arrays.copyOf(command, command.length);
            resend[resend.length - 1] = (byte) sw2;
            return transceive(isoDep, resend);
        }
        if (sw1 != 0x90 || sw2 != 0x00) {
            return null;
        }
        return Arrays.copyOf(response, response.length - 2);
    }

    private static byte[] findTag(byte[] data, int tag) {
        List<byte[]> found = new ArrayList<>();
        collectTags(data, 0, data.length, tag, found);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Walks BER-TLV data between start and end, into constructed values, and adds the value of each
     * occurrence of tag to out, in order.
     */
    private static void collectTags(byte[] data, int start, int end, int tag, List<byte[]> out) {
        int i = start;
        while (i < end) {
            int first = data[i] & 0xFF;
            if (first == 0x00 || first == 0xFF) {
                // padding between objects
                i++;
                continue;
            }
            int currentTag = first;
            i++;
            if ((first & 0x1F) == 0x1F) {
                int b;
                do {
                    if (i >= end) {
                        return;
                    }
                    b = data[i++] & 0xFF;
                    currentTag = (currentTag << 8) | b;
                } while ((b & 0x80) != 0);
            }
            if (i >= end) {
                return;
            }
            int length = data[i++] & 0xFF;
            if (length == 0x81) {
                if (i >= end) {
                    return;
                }
                length = data[i++] & 0xFF;
            } else if (length == 0x82) {
                if (i + 1 >= end) {
                    return;
                }
                length = ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
                i += 2;
            } else if (length > 0x82) {
                return;
            }
            if (i + length > end) {
                return;
            }
            if (currentTag == tag) {
                out.add(Arrays.copyOfRange(data, i, i + length));
            }
            if ((first & 0x20) != 0) {
                collectTags(data, i, i + length, tag, out);
            }
            i += length;
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    private static int fromBcd(byte b) {
        return ((b >> 4) & 0x0F) * 10 + (b & 0x0F);
    }

    private static byte toBcd(int value) {
        return (byte) (((value / 10) << 4) | (value % 10));
    }
}
