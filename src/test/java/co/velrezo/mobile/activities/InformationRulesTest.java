/*
 * Checks three client-side rules behind the information screens. First, how XML.toJSONObject turns
 * an XML data set into JSON that a screen reads a second time as an object. Second, the day limits
 * that the job-history and earnings screens place on a search range. Third, the length and blank
 * checks on a new place's name. No DispatchServer is started in this class, so a request that
 * passes every check ends at the connection-error toast.
 */
package co.velrezo.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import co.velrezo.mobile.AppHost;
import co.velrezo.mobile.R;
import co.velrezo.mobile.data.ClientData;
import co.velrezo.mobile.util.XML;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The rules under the information screens: the server's XML data sets, date ranges, place names. */
@RunWith(RobolectricTestRunner.class)
public class InformationRulesTest {
    /**
     * A fresh AppHost for each test instance; every test starts its screens through it.
     */
    private final AppHost host = new AppHost();

    @Test
    public void xmlDataSetsTurnIntoTheJsonTheScreensRead() throws Exception {
        // The prolog and the XML comment go into the parser along with the row itself, and the
        // assertions below read only what comes out of the AJ element.
        JSONObject row = XML.toJSONObject("<?xml version=\"1.0\" encoding=\"UTF-8\"?><!-- one row --><AJ>\n"
                + "  <JID>012</JID><PA/><VT>Saloon</VT><VT>Estate &amp; MPV</VT></AJ>");
        // The screens take the row's text and read it again as an object.
        JSONObject aj = (JSONObject) new JSONTokener(row.getString("AJ")).nextValue();
        // getInt parses the text "012" to 12, while the next line shows that the leading zero is
        // still kept in the stored value.
        assertEquals(12, aj.getInt("JID"));
        assertEquals("012", aj.getString("JID"));
        // The empty element PA comes back as an empty string, not as a missing key.
        assertEquals("", aj.getString("PA"));
        // The two VT elements become a JSON array in document order, with the entity &amp; decoded
        // to a plain ampersand.
        assertEquals("Estate & MPV", aj.getJSONArray("VT").getString(1));
        // An element left unclosed makes the whole parse throw rather than return part of the
        // data.
        assertThrows(JSONException.class, () -> XML.toJSONObject("<AJ><JID>1</AJ>"));
    }

    @Test
    public void historyAllowsThirtyOneDaysAndEarningsTen() throws Exception {
        // Each row pairs a screen class with its largest allowed range in days: 31 for job history
        // and 10 for earnings.
        for (Object[] screen : new Object[][]{{JobHistoryActivity.class, 31}, {EarningsActivity.class, 10}}) {
            Activity activity = host.start(new Intent(host.app, (Class<?>) screen[0]));
            int days = (Integer) screen[1];
            // With a limit of 31, a start date 32 days back is rejected for being too long; a
            // start date of tomorrow then fails as an invalid range.
            pickStart(activity, -days - 1);
            assertEquals("Date range must be within " + days + " days.", search(activity));
            pickStart(activity, 1);
            assertEquals("Invalid date range!", search(activity));
            pickStart(activity, -days);
            // A start date exactly the limit back passes both checks, so the search goes out and
            // meets the connection error.
            assertEquals(host.app.getString(R.string.Unable_to_connect_server), search(activity));
        }
    }

    @Test
    public void aPlaceNeedsANameOfAtMostFiftyCharacters() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5080);
        here.setLongitude(-0.1280);
        here.setTime(System.currentTimeMillis());
        ClientData.setLocation(here);
        Activity place = host.start(new Intent(host.app, AddNewPlaceActivity.class));
        EditText name = place.findViewById(R.id.txtPlace);
        assertTrue(host.waitUntil(() -> place.findViewById(R.id.btnAddPlace).isEnabled(), 5000));
        // A single space counts as a missing name, and 51 characters is one over the limit; after
        // both refusals the button stays enabled.
        for (String[] tried : new String[][]{{" ", "Place Missing"}, {"x".repeat(51), "Please limit Place Name to 50 characters!"}}) {
            name.setText(tried[0]);
            place.findViewById(R.id.btnAddPlace).performClick();
            assertEquals(tried[1], ShadowToast.getTextOfLatestToast());
            assertTrue(place.findViewById(R.id.btnAddPlace).isEnabled());
        }
        // Exactly 50 characters passes, and the button is then disabled.
        name.setText("x".repeat(50));
        place.findViewById(R.id.btnAddPlace).performClick();
        assertFalse(place.findViewById(R.id.btnAddPlace).isEnabled());
    }

    private void pickStart(Activity activity, int daysFromToday) throws Exception {
        // The date button only counts as ready once the screen has given it a click listener.
        assertTrue(host.waitUntil(() -> activity.findViewById(R.id.btnStartDate).hasOnClickListeners(), 5000));
        activity.findViewById(R.id.btnStartDate).performClick();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        DatePickerDialog picker = (DatePickerDialog) AppHost.shownDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the main looper run the date-set callback before the caller goes on to search.
        host.idle();
    }

    /** Presses the search button; returns the toast it leads to. */
    private String search(Activity activity) throws Exception {
        // Clearing the toast record first keeps the previous search's toast from being returned.
        ShadowToast.reset();
        activity.findViewById(R.id.btnGetHistoryJobs).performClick();
        // The wait's result is ignored, so if no toast comes within 5 s this returns null and the
        // caller's assertEquals fails.
        host.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
        return ShadowToast.getTextOfLatestToast();
    }
}
