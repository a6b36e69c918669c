package co.velrezo.mobile;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for a contactless payment card (EMV over ISO-DEP) held to the device's NFC reader.
 * Robolectric's IsoDep has no card behind it, so this shadow of IsoDep (named in
 * robolectric.properties) answers what the app transceives as a payment card does: SELECT of the
 * payment directory (PPSE) and of the application, GET PROCESSING OPTIONS and READ RECORD, in
 * BER-TLV built from the card's number and expiry. A card taken away answers nothing.
 */
@Implements(IsoDep.class)
public class ContactlessCard extends ShadowIsoDep {
    private static final byte[] PPSE = "2PAY.SYS.DDF01".getBytes();
    /** Asks the terminal for its transaction qualifiers, amounts, country, results, currency, date, type and a random number. */
    private static final byte[] PDOL = hex("9F66049F02069F03069F1A0295055F2A029A039C019F3704");
    private static final Map<Tag, String[]> HELD = Collections.synchronizedMap(new HashMap<>());

    /** Number and expiry (YYMM) of the card behind this IsoDep; null when it was taken away. */
    private String[] card;
    private boolean selected;

    /**
     * The tag the reader finds for a card with this number and expiry (MMYY, as on its face), or
     * for one taken away before it answers (a null number).
     */
    public static Tag tag(String number, String expiry) {
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, new byte[]{0x08, 0x01, 0x02, 0x03}),
                ClassParameter.from(int[].class, new int[]{1, 3}), // NfcA, IsoDep
                ClassParameter.from(Bundle[].class, new Bundle[]{new Bundle(), new Bundle()}),
                ClassParameter.from(long.class, 0L));
        if (number != null) {
            if (!number.matches("\\d{12,19}") || !expiry.matches("(0[1-9]|1[0-2])\\d\\d")) {
                throw new IllegalArgumentException("nfc NUMBER MMYY, e.g. nfc 4000056655665556 1129");
            }
            HELD.put(tag, new String[]{number, expiry.substring(2) + expiry.substring(0, 2)});
        }
        return tag;
    }

    @Implementation
    protected void __constructor__(Tag tag) {
        card = HELD.get(tag);
    }

    @Implementation
    protected byte[] transceive(byte[] apdu) throws TagLostException {
        if (card == null) {
            throw new TagLostException("Tag was lost.");
        }
        String number = card[0];
        // a Visa application for a number starting 4, a Mastercard one for any other
        byte[] aid = hex(number.startsWith("4") ? "A0000000031010" : "A0000000041010");
        byte[] label = (number.startsWith("4") ? "VISA" : "MASTERCARD").getBytes();
        int ins = apdu[1] & 0xFF;
        if (apdu[0] == 0x00 && ins == 0xA4 && apdu[2] == 0x04 && apdu.length > 5) {
            byte[] name = Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF));
            selected = Arrays.equals(name, aid);
            if (Arrays.equals(name, PPSE)) {
                return ok(tlv(0x6F, tlv(0x84, name), tlv(0xA5, tlv(0xBF0C,
                        tlv(0x61, tlv(0x4F, aid), tlv(0x50, label), tlv(0x87, new byte[]{1}))))));
            }
            return selected ? ok(tlv(0x6F, tlv(0x84, aid), tlv(0xA5, tlv(0x50, label), tlv(0x9F38, PDOL)))) : status(0x6A82);
        }
        if (apdu[0] == (byte) 0x80 && ins == 0xA8) {
            if (!selected) {
                return status(0x6985);
            }
            // The command data is tag 83 holding the values the PDOL asks for, 33 bytes.
            if (apdu.length < 7 || apdu[5] != (byte) 0x83 || (apdu[6] & 0xFF) != 33 || (apdu[4] & 0xFF) != 35) {
                return status(0x6700);
            }
            // Format 2: application interchange profile, and the file locator: SFI 1, record 1.
            return ok(tlv(0x77, tlv(0x82, new byte[]{0x19, (byte) 0x80}), tlv(0x94, new byte[]{0x08, 0x01, 0x01, 0x00})));
        }
        if (apdu[0] == 0x00 && ins == 0xB2) {
            if (apdu[2] != 1 || apdu[3] != ((1 << 3) | 0x04)) {
                return status(0x6A83);
            }
            String yymm = card[1];
            Calendar end = Calendar.getInstance();
            end.set(2000 + Integer.parseInt(yymm.substring(0, 2)), Integer.parseInt(yymm.substring(2)) - 1, 1);
            String padded = number.length() % 2 == 0 ? number : number + "F";
            String track2 = number + "D" + yymm + "201" + "0000000";
            return ok(tlv(0x70, tlv(0x57, hex(track2.length() % 2 == 0 ? track2 : track2 + "F")), tlv(0x5A, hex(padded)),
                    tlv(0x5F24, hex(yymm + end.getActualMaximum(Calendar.DAY_OF_MONTH)))));
        }
        return status(0x6D00);
    }

    private static byte[] tlv(int tag, byte[]... values) {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        for (byte[] v : values) {
            value.write(v, 0, v.length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (tag > 0xFF) {
            out.write(tag >> 8);
        }
        out.write(tag & 0xFF);
        if (value.size() > 0x7F) {
            out.write(0x81);
        }
        out.write(value.size());
        out.write(value.toByteArray(), 0, value.size());
        return out.toByteArray();
    }

    private static byte[] ok(byte[] data) {
        byte[] response = Arrays.copyOf(data, data.length + 2);
        response[data.length] = (byte) 0x90;
        return response;
    }

    private static byte[] status(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    private static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
