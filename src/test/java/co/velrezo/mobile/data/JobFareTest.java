/*
 * Checks the fare sums of Job objects parsed from JSON by Job.parseJob. The job helper supplies
 * one set of base values and each test appends keys, so every expected figure is worked from the
 * same numbers. These are a fare of 20, a minimum of 10 covering 3 miles at 2 a mile, and an
 * account minimum of 12 covering 2 miles at 3 a mile. Booked waiting is 5 minutes costing 2, with
 * 0.5 for each further started minute.
 */
package co.velrezo.mobile.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job's fare rules (F8): mileage bands, minimum fare, waiting, extras, updated fare. */
@RunWith(RobolectricTestRunner.class)
public class JobFareTest {

    /**
     * The more string is appended inside the object and must begin with a comma.
     */
    private static Job job(String more) throws Exception {
        return Job.parseJob("{\"jobId\":7,\"F\":20,\"PT\":\"Cash\",\"VT\":\"Saloon\",\"V_DRT\":2,\"V_DMF\":10,\"V_DM\":3,"
                + "\"V_ART\":3,\"V_AMF\":12,\"V_AM\":2,\"WT\":5,\"V_DW\":0.5,\"WC\":2" + more + "}");
    }

    @Test
    public void milesArePricedInTheJobsBandsAboveTheMinimumFare() throws Exception {
        String bands = "<DS><MR><Milage>5</Milage><Rate>0.2</Rate></MR><MR><Milage>9</Milage><Rate>0.3</Rate></MR></DS>";
        // 3 miles at the minimum fare, then 5 at 2.00, 4 at 1.80 and 3 at 1.70
        assertEquals(32.3, job(",\"DAD\":true,\"PM\":15,\"MileageDiscountRates\":\"" + bands + "\"").getFinalTotalFare(), 1e-9);
        // At 2.5 miles, under the 3 included miles, the cost is the minimum 10. For the account
        // job below, 5 miles less the account's 2 leaves 3 at 3, added to 12.
        assertEquals(10, job(",\"DAD\":true,\"PM\":2.5").getTotalMileageCost(), 1e-9);
        // an account job takes the account's rates
        assertEquals(12 + 3 * 3, job(",\"DAD\":true,\"PM\":5,\"ACNO\":\"A12\"").getTotalMileageCost(), 1e-9);

        // Discounts loaded into ClientData are shared state, so finally clears them. With the
        // Saloon rate 0.5, each of the 12 miles above the minimum costs 1.5 instead of 2, and the
        // MPV row does not touch this Saloon job.
        ClientData.loadDiscounts("<DS><MR><Milage>0</Milage><Rate>0.5</Rate><VT>Saloon</VT></MR>"
                + "<MR><Milage>0</Milage><Rate>1</Rate><VT>MPV</VT></MR></DS>");
        try {
            assertEquals(10 + 12 * 1.5, job(",\"DAD\":true,\"PM\":15").getTotalMileageCost(), 1e-9);
        } finally {
            ClientData.loadDiscounts("<DS />");
        }
        assertEquals(10 + 12 * 2, job(",\"DAD\":true,\"PM\":15").getTotalMileageCost(), 1e-9);
    }

    @Test
    public void waitingBeyondTheBookedWaitIsChargedPerStartedMinute() throws Exception {
        Job job = job("");
        assertEquals(300, job.getTotalWaitingTimeInSec());
        assertEquals(2, job.getTotalWaitingCost(), 1e-9);

        // 430 seconds against the booked 300 leaves 130, which starts three minutes, so 3 × 0.5 =
        // 1.5. The final fare 21.5 is the fare 20 plus only that 1.5.
        job.set_extraWaiting(430);
        assertEquals(130, job.getAdditionalWaitTimeInSec());
        assertEquals(1.5, job.getAdditionalWaitingCost(), 1e-9);
        assertEquals(3.5, job.getTotalWaitingCost(), 1e-9);
        assertEquals(21.5, job.getFinalTotalFare(), 1e-9);

        job.set_extraWaiting(0);
        job.set_IsExtraWaitingTimeStarted(true);
        // With the timer started 330 seconds ago, 30 seconds exceed the booked 300, one started
        // minute, so 0.5.
        job.set_startExtraWaitingTime(System.currentTimeMillis() - 330000);
        assertEquals(0.5, job.getAdditionalWaitingCost(), 1e-9);
    }

    @Test
    public void extrasAddToTheFareAnUpdatedFareReplacesItAndACardJobIsPaidOnlyWithoutExtras() throws Exception {
        Job job = job(",\"PT\":\"Credit Card\",\"SRC\":1.5");
        assertTrue(job.isCreditCardCharged());
        // Extras of 4 raise 20 to 24, and with extras present the card job is no longer reported
        // as charged.
        job.set_extraCharges(4);
        assertEquals(24, job.getFinalTotalFare(), 1e-9);
        assertFalse(job.isCreditCardCharged());

        // An updated fare of 30 is the final fare as is, without the extras of 4 added.
        job.set_updatedFare(30);
        assertEquals(30, job.getFinalTotalFare(), 1e-9);
        // a job sent without a payment type is no card job
        assertFalse(Job.parseJob("{\"jobId\":8,\"F\":20}").isCreditCardCharged());
    }
}
