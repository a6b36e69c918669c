/*
 * Keeps the app's runtime settings as one process-wide set of static fields that the rest of the
 * app reads through static getters. Values arrive by three paths: loadSettings(Context) copies
 * three options from the default shared preferences, loadSettings(JSONObject) copies company
 * details, timings and feature switches from a JSON object, and the setters change single values.
 * reset() puts most JSON-fed fields back to their starting values, so it has to run before a JSON
 * load when values from an earlier load should not carry over into keys the new object omits. The
 * two distance thresholds are taken in miles and held in meters, converted through METERS_IN_MILE.
 */
package co.velrezo.mobile.data;

import android.content.Context;
import android.preference.PreferenceManager;

import co.velrezo.mobile.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and the class holds no instance state, so every caller in the process
 * shares the one set of values; fields are read and written directly, with no locking.
 */
public class PDASettings {

    public static final int ZONE_EXPIRY_IN_SECS = 60;
    /**
     * U+00A3, the pound sign, as lay_currency shows it. No setter or loader assigns this field, so
     * getPriceSymble() always returns it.
     */
    private static String _priceSymbol = "\u00a3";
    /**
     * No setter or loader assigns this field, so getDistanceUnit() always returns "Miles"; the
     * threshold setters likewise treat their input as miles.
     */
    private static String _distanceUnit = "Miles";
    /**
     * Filled from the JSON "message" key or by setNotificationMessage(); reset() leaves it as it
     * is, so the text outlives a reset.
     */
    private static String _notificationMessage;
    public static final int DRIVER_QUEUE_REFRESH_INTERVAL = 15000;
    /**
     * The exact length of the international mile in meters; both threshold setters and both
     * threshold initializers multiply a miles figure by it.
     */
    public static final float METERS_IN_MILE = 1609.344f;
    private static boolean _BluetoothPrinter = false;
    /**
     * Starts at 15, and reset() restores 15; the JSON loader replaces it only when LTSI is
     * present.
     */
    private static int _LocationTransmitSecondsInterval = 15;
    /**
     * In meters: 0.05 miles, about 80.47 m, as the setter stores it.
     */
    private static double _PositionTransmitThreshold = 0.05 * METERS_IN_MILE;
    /**
     * _RefreshInterval and _JobRejectTimeout start at 60000 and 30000, values that reset()
     * repeats; the JSON keys RI and JRT replace them only when present.
     */
    private static int _RefreshInterval = 60000;
    private static int _JobRejectTimeout = 30000;
    /**
     * In meters, like _PositionTransmitThreshold: 0.07 × 1609.344 = 112.654 m.
     */
    private static double _DistanceChangedThreshold = 0.07 * METERS_IN_MILE;
    private static boolean _DriverDistanceCheckingForNoShow = true;
    /**
     * Milliseconds: the JSON loader stores LTSI × 1000 here, so LTSI 15 gives 15000, while with no
     * LTSI the 2000 default or the last loaded value stays.
     */
    private static int _WaitingCheckTimerInterval = 2000;
    /**
     * The four view flags start true here and in reset(), yet loadSettings(JSONObject) sets each
     * to false when its key (VJAD, VDL, VJH, VBJ) is missing, so after any JSON load an absent key
     * means off.
     */
    private static boolean _ViewJobsAndDrivers = true;
    private static boolean _ViewDriversList = true;
    private static boolean _ViewJobsHistory = true;
    private static boolean _ViewBiddingJobs = true;
    private static boolean _ShowAccountFare = false;
    /**
     * These five start with values that reset() repeats one for one; the JSON loader replaces each
     * only when its key is present, so otherwise the current value stays.
     */
    private static int _GPSCheckTimeInterval = 120;
    private static int _ReconnectionRetries = 10;
    private static int _ReconnectionRetriesInterval = 5000;
    private static int _IntervalBetweenServiceCalls = 2000;
    private static int _RequestTimeout = 5000;
    /**
     * reset() sets the two card flags to false and the charge rate to 0.0; before any load or
     * reset all three hold Java's defaults, false and 0.0.
     */
    private static boolean _CreditCardChargeType;
    private static boolean _ValidateCreditCardDetails;
    private static double _CreditCardChargeRate;
    /**
     * These switches start false, are forced false by the JSON loader whenever their keys are
     * absent, and are cleared again by reset().
     */
    private static boolean _PreferredSearching = false;
    private static boolean _CreditCardonPDAAllowed = false;
    private static boolean _HackneyJobs = false;
    private static boolean _WaitTimeonPDAAllowed = false;
    private static boolean _SuggestPlaceAllowed = false;
    private static boolean _TomTomEnabled = false;
    private static boolean _VehicleSelectiononPDAAllowed = false;
    private static boolean _ShowAtPickupMessageToOperator = false;
    /**
     * Starts as "Paypal"; a JSON object without PaymentServiceType keeps whatever is current, and
     * reset() puts "Paypal" back.
     */
    private static String _PaymentServiceType = "Paypal";
    /**
     * The JSON loader makes this true only when autoFareOnPDA is present and equals 1;
     * set_autoFareOnPDA() does not update it, so the two can drift apart when set by hand.
     */
    private static boolean _bAutoFareCalculation;
    /**
     * Starts true, but reset() sets it to false and the JSON loader never touches it, so after a
     * reset it stays false until set_sendCellId(true) runs.
     */
    private static boolean _sendCellId = true;
    /**
     * The driver and company strings are read with getString without a has() check, so an object
     * lacking any of those keys makes loadSettings(JSONObject) throw; reset() sets them all to
     * null, so their getters return null until the next load.
     */
    private static String msDriverName;
    private static String msCompanyPostcode;
    private static String msCompanyAddress;
    private static String msCompanyName;
    private static String msCompanyCounty;
    private static String msCompanyCountry;
    private static String msCompanyTelephoneNo;
    private static String msCompanyAddress2;
    /**
     * True only when the JSON manualPlotFromPDA value is exactly 1; 0, 2 or a missing key all give
     * false.
     */
    private static boolean mbManualPlotFromPDA;
    /**
     * Neither loader reads or writes this flag; only its setter and reset(), which clears it,
     * change it.
     */
    private static boolean mbExit;
    /**
     * Taken from the CompanyLatitude and CompanyLongitude keys; 0D stands for a missing or
     * JSON-null value, so a real 0 cannot be told apart from no position.
     */
    private static double msCompanyLatitude;
    private static double msCompanyLongitude;
    /**
     * The SMS and call-server switches are forced false when their JSON keys are absent, and
     * reset() clears them too.
     */
    private static boolean _SendSMSEnabled;
    private static boolean _SendInternationalSMSEnabled;
    private static boolean _SendCallServerEnabled;
    /**
     * _MaxDigitsInPhone and _MobileNumberPrefix start as 0 and null, keep their last values when
     * the JSON keys are absent, and reset() makes them 0 and an empty string.
     */
    private static int _MaxDigitsInPhone;
    private static String _MobileNumberPrefix;
    private static double _dBalance;
    /**
     * The raw autoFareOnPDA integer, 0 when the key is absent.
     */
    private static int _autoFareOnPDA;
    /**
     * _PeakTimingEnabled and _IsSoonToClearFullPostcode fall back to false when their keys are
     * absent; _SoonToClearLastCharacters and _ExtraChargeLimitForDriver keep their current values
     * instead, and reset() zeroes all four.
     */
    private static boolean _PeakTimingEnabled;
    private static boolean _IsSoonToClearFullPostcode;
    private static int _SoonToClearLastCharacters;
    private static int _ExtraChargeLimitForDriver;
    /**
     * The pickup fields keep their current values when the JSON keys are absent; reset() sets the
     * flags to false and the distance back to 100.
     */
    private static boolean _AutoPickupEnable;
    private static int _PickupDistanceThresholdMeters = 100;
    private static boolean _ShowPickupOnly;
    private static boolean _ValidateAtPickup;

    private static boolean _OnBoardNotificationEnable;
    /**
     * Starts at 5; the JSON loader takes it from the OBIIntervalMinutes key only when that key is
     * present, and reset() restores 5.
     */
    private static int _OnBoardNotificationDisplayTimeInterval = 5;

    /**
     * _driverCanUpdatePrice starts false and _showCallNoPriority true; both keep their values when
     * their JSON keys are absent, and reset() restores those two starting values.
     */
    private static boolean _driverCanUpdatePrice;
    private static boolean _showCallNoPriority = true;

    /**
     * The auto-waiting pair is set only by the JSON loader, and only when its keys are present;
     * reset() does not clear them, so values from an earlier load survive a reset.
     */
    private static boolean _isAutoWaitingEnabled;
    private static int _waitingStartTime;

    public static boolean is_OnBoardNotificationEnable() {
        return _OnBoardNotificationEnable;
    }

    public static int get_OnBoardNotificationDisplayTimeInterval() {
        return _OnBoardNotificationDisplayTimeInterval;
    }

    public static boolean is_ValidateAtPickup() {
        return _ValidateAtPickup;
    }

    public static boolean DriverCanUpdatePrice(){
        return _driverCanUpdatePrice;
    }

    public static boolean ShowCallNoPriority(){
        return _showCallNoPriority;
    }

    public static boolean is_AutoPickupEnable() {
        return _AutoPickupEnable;
    }

    public static int get_PickupDistanceThresholdMeters() {
        return _PickupDistanceThresholdMeters;
    }

    public static boolean is_ShowPickupOnly() {
        return _ShowPickupOnly;
    }

    public static int getExtraChargeLimitForDriver() {
        return _ExtraChargeLimitForDriver;
    }

    public static void setExtraChargeLimitForDriver(int _ExtraChargeLimitForDriver) {
        PDASettings._ExtraChargeLimitForDriver = _ExtraChargeLimitForDriver;
    }

    public static boolean isSoonToClearFullPostcode() {
        return _IsSoonToClearFullPostcode;
    }

    public static void set_IsSoonToClearFullPostcode(boolean _IsSoonToClearFullPostcode) {
        PDASettings._IsSoonToClearFullPostcode = _IsSoonToClearFullPostcode;
    }

    public static int get_SoonToClearLastCharacters() {
        return _SoonToClearLastCharacters;
    }

    public static void set_SoonToClearLastCharacters(int _SoonToClearLastCharacters) {
        PDASettings._SoonToClearLastCharacters = _SoonToClearLastCharacters;
    }

    public static boolean is_PeakTimingEnabled() {
        return _PeakTimingEnabled;
    }

    public static void set_PeakTimingEnabled(boolean _PeakTimingEnabled) {
        PDASettings._PeakTimingEnabled = _PeakTimingEnabled;
    }

    /**
     * These three are fed only by loadSettings(Context) and their own setters; neither the JSON
     * loader nor reset() touches them.
     */
    private static boolean enableOffline = true;
    private static boolean enableLocationAccuracy = true;
    /**
     * Starts at 100; after loadSettings(Context) it holds a whole number, because the stored
     * preference text is parsed as an int before widening to float.
     */
    private static float zoneUpdateThreshholdInMeters = 100;

    /**
     * Reads three values from the default shared preferences, looking up each key name in string
     * resources first; both booleans fall back to true when unset. The zone threshold is kept as a
     * string preference and parsed with Integer.parseInt, so "150" gives 150.0f, while text such
     * as "150.5" throws NumberFormatException after the two booleans were already written.
     */
    public static void loadSettings(final Context context){
        String enableOfflineKey = context.getString(R.string.pref_general_offline_mode_key);
        enableOffline = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(enableOfflineKey, true);

        String enableLocationKey = context.getString(R.string.pref_general_gps_smart_key);
        enableLocationAccuracy = PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean(enableLocationKey, true);

        String zoneUpdateThreshholdKey = context.getString(R.string.pref_general_zone_threshhold_key);

        zoneUpdateThreshholdInMeters = Integer.parseInt(PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString(zoneUpdateThreshholdKey, "100"));
    }

    public static String getNotificationMessage() {
        return _notificationMessage;
    }

    public static void setNotificationMessage(String message){
        _notificationMessage = message;
    }

    public static String getPriceSymble() {
        return _priceSymbol;
    }

    public static String getDistanceUnit() {
        return _distanceUnit;
    }

    public static boolean is_BluetoothPrinter() {
        return _BluetoothPrinter;
    }

    public static void set_BluetoothPrinter(boolean _BluetoothPrinter) {
        PDASettings._BluetoothPrinter = _BluetoothPrinter;
    }

    public static boolean isEnableOffline() {
        return enableOffline;
    }

    public static void setEnableOffline(boolean enableOffline) {
        PDASettings.enableOffline = enableOffline;
    }

    public static boolean isEnableLocationAccuracy() {
        return enableLocationAccuracy;
    }

    public static void setEnableLocationAccuracy(boolean enableLocationAccuracy) {
        PDASettings.enableLocationAccuracy = enableLocationAccuracy;
    }

    public static float getZoneUpdateThreshholdInMeters() {
        return zoneUpdateThreshholdInMeters;
    }

    public static void setZoneUpdateThreshholdInMeters(float zoneUpdateThreshholdInMeters) {
        PDASettings.zoneUpdateThreshholdInMeters = zoneUpdateThreshholdInMeters;
    }


    public static int get_LocationTransmitSecondsInterval() {
        return _LocationTransmitSecondsInterval;
    }

    public static void set_LocationTransmitSecondsInterval(
            int _LocationTransmitSecondsInterval) {
        PDASettings._LocationTransmitSecondsInterval = _LocationTransmitSecondsInterval;
    }

    public static double get_PositionTransmitThreshold() {
        return _PositionTransmitThreshold;
    }

    /**
     * Takes miles and stores meters, so passing get_PositionTransmitThreshold() back in would
     * multiply a second time; for example 0.1 is stored as 160.9344 m.
     */
    public static void set_PositionTransmitThreshold(
            double _PositionTransmitThreshold) {
        PDASettings._PositionTransmitThreshold = _PositionTransmitThreshold * METERS_IN_MILE;
    }

    public static int get_RefreshInterval() {
        return _RefreshInterval;
    }

    public static void set_RefreshInterval(int _RefreshInterval) {
        PDASettings._RefreshInterval = _RefreshInterval;
    }

    public static int get_JobRejectTimeout() {
        return _JobRejectTimeout;
    }

    public static void set_JobRejectTimeout(int _JobRejectTimeout) {
        PDASettings._JobRejectTimeout = _JobRejectTimeout;
    }

    public static double get_DistanceChangedThreshold() {
        return _DistanceChangedThreshold;
    }

    /**
     * Uses the same miles-to-meters rule as set_PositionTransmitThreshold: 0.07 is stored as
     * 112.65408 m.
     */
    public static void set_DistanceChangedThreshold(
            double _DistanceChangedThreshold) {
        PDASettings._DistanceChangedThreshold = _DistanceChangedThreshold * METERS_IN_MILE;
    }

    public static boolean is_DriverDistanceCheckingForNoShow() {
        return _DriverDistanceCheckingForNoShow;
    }

    public static void set_DriverDistanceCheckingForNoShow(
            boolean _DriverDistanceCheckingForNoShow) {
        PDASettings._DriverDistanceCheckingForNoShow = _DriverDistanceCheckingForNoShow;
    }

    public static int get_WaitingCheckTimerInterval() {
        return _WaitingCheckTimerInterval;
    }

    public static void set_WaitingCheckTimerInterval(
            int _WaitingCheckTimerInterval) {
        PDASettings._WaitingCheckTimerInterval = _WaitingCheckTimerInterval;
    }

    public static boolean is_ViewJobsAndDrivers() {
        return _ViewJobsAndDrivers;
    }

    public static void set_ViewJobsAndDrivers(boolean _ViewJobsAndDrivers) {
        PDASettings._ViewJobsAndDrivers = _ViewJobsAndDrivers;
    }

    public static boolean is_ViewDriversList() {
        return _ViewDriversList;
    }

    public static void set_ViewDriversList(boolean _ViewDriversList) {
        PDASettings._ViewDriversList = _ViewDriversList;
    }

    public static boolean is_ViewJobsHistory() {
        return _ViewJobsHistory;
    }

    public static void set_ViewJobsHistory(boolean _ViewJobsHistory) {
        PDASettings._ViewJobsHistory = _ViewJobsHistory;
    }

    public static boolean is_ViewBiddingJobs() {
        return _ViewBiddingJobs;
    }

    public static void set_ViewBiddingJobs(boolean _ViewBiddingJobs) {
        PDASettings._ViewBiddingJobs = _ViewBiddingJobs;
    }

    public static boolean is_ShowAccountFare() {
        return _ShowAccountFare;
    }

    public static void set_ShowAccountFare(boolean _ShowAccountFare) {
        PDASettings._ShowAccountFare = _ShowAccountFare;
    }

    public static int get_GPSCheckTimeInterval() {
        return _GPSCheckTimeInterval;
    }

    public static void set_GPSCheckTimeInterval(int _GPSCheckTimeInterval) {
        PDASettings._GPSCheckTimeInterval = _GPSCheckTimeInterval;
    }

    public static int get_ReconnectionRetries() {
        return _ReconnectionRetries;
    }

    public static void set_ReconnectionRetries(int _ReconnectionRetries) {
        PDASettings._ReconnectionRetries = _ReconnectionRetries;
    }

    public static int get_ReconnectionRetriesInterval() {
        return _ReconnectionRetriesInterval;
    }

    public static void set_ReconnectionRetriesInterval(
            int _ReconnectionRetriesInterval) {
        PDASettings._ReconnectionRetriesInterval = _ReconnectionRetriesInterval;
    }

    public static int get_IntervalBetweenServiceCalls() {
        return _IntervalBetweenServiceCalls;
    }

    public static void set_IntervalBetweenServiceCalls(
            int _IntervalBetweenServiceCalls) {
        PDASettings._IntervalBetweenServiceCalls = _IntervalBetweenServiceCalls;
    }

    public static int get_RequestTimeout() {
        return _RequestTimeout;
    }

    public static void set_RequestTimeout(int _RequestTimeout) {
        PDASettings._RequestTimeout = _RequestTimeout;
    }

    public static boolean is_CreditCardChargeType() {
        return _CreditCardChargeType;
    }

    public static void set_CreditCardChargeType(boolean _CreditCardChargeType) {
        PDASettings._CreditCardChargeType = _CreditCardChargeType;
    }

    public static boolean is_ValidateCreditCardDetails() {
        return _ValidateCreditCardDetails;
    }

    public static void set_ValidateCreditCardDetails(
            boolean _ValidateCreditCardDetails) {
        PDASettings._ValidateCreditCardDetails = _ValidateCreditCardDetails;
    }

    public static double get_CreditCardChargeRate() {
        return _CreditCardChargeRate;
    }

    public static void set_CreditCardChargeRate(double _CreditCardChargeRate) {
        PDASettings._CreditCardChargeRate = _CreditCardChargeRate;
    }

    public static boolean is_PreferredSearching() {
        return _PreferredSearching;
    }

    public static void set_PreferredSearching(boolean _PreferredSearching) {
        PDASettings._PreferredSearching = _PreferredSearching;
    }

    public static boolean is_CreditCardonPDAAllowed() {
        return _CreditCardonPDAAllowed;
    }

    public static void set_CreditCardonPDAAllowed(boolean _CreditCardonPDAAllowed) {
        PDASettings._CreditCardonPDAAllowed = _CreditCardonPDAAllowed;
    }

    public static boolean is_HackneyJobs() {
        return _HackneyJobs;
    }

    public static void set_HackneyJobs(boolean _HackneyJobs) {
        PDASettings._HackneyJobs = _HackneyJobs;
    }

    public static boolean is_WaitTimeonPDAAllowed() {
        return _WaitTimeonPDAAllowed;
    }

    public static void set_WaitTimeonPDAAllowed(boolean _WaitTimeonPDAAllowed) {
        PDASettings._WaitTimeonPDAAllowed = _WaitTimeonPDAAllowed;
    }

    public static boolean is_SuggestPlaceAllowed() {
        return _SuggestPlaceAllowed;
    }

    public static void set_SuggestPlaceAllowed(boolean _SuggestPlaceAllowed) {
        PDASettings._SuggestPlaceAllowed = _SuggestPlaceAllowed;
    }

    public static boolean is_TomTomEnabled() {
        return _TomTomEnabled;
    }

    public static void set_TomTomEnabled(boolean _TomTomEnabled) {
        PDASettings._TomTomEnabled = _TomTomEnabled;
    }

    public static boolean is_VehicleSelectiononPDAAllowed() {
        return _VehicleSelectiononPDAAllowed;
    }

    public static void set_VehicleSelectiononPDAAllowed(
            boolean _VehicleSelectiononPDAAllowed) {
        PDASettings._VehicleSelectiononPDAAllowed = _VehicleSelectiononPDAAllowed;
    }

    public static boolean is_ShowAtPickupMessageToOperator() {
        return _ShowAtPickupMessageToOperator;
    }

    public static void set_ShowAtPickupMessageToOperator(
            boolean _ShowAtPickupMessageToOperator) {
        PDASettings._ShowAtPickupMessageToOperator = _ShowAtPickupMessageToOperator;
    }

    public static String get_PaymentServiceType() {
        return _PaymentServiceType;
    }

    public static void set_PaymentServiceType(String _PaymentServiceType) {
        PDASettings._PaymentServiceType = _PaymentServiceType;
    }

    public static boolean is_bAutoFareCalculation() {
        return _bAutoFareCalculation;
    }

    public static void set_bAutoFareCalculation(boolean _bAutoFareCalculation) {
        PDASettings._bAutoFareCalculation = _bAutoFareCalculation;
    }

    public static String getMsDriverName() {
        return msDriverName;
    }

    public static void setMsDriverName(String msDriverName) {
        PDASettings.msDriverName = msDriverName;
    }

    public static String getMsCompanyPostcode() {
        return msCompanyPostcode;
    }

    public static void setMsCompanyPostcode(String msCompanyPostcode) {
        PDASettings.msCompanyPostcode = msCompanyPostcode;
    }

    public static String getMsCompanyAddress() {
        return msCompanyAddress;
    }

    public static void setMsCompanyAddress(String msCompanyAddress) {
        PDASettings.msCompanyAddress = msCompanyAddress;
    }

    public static String getMsCompanyName() {
        return msCompanyName;
    }

    public static void setMsCompanyName(String msCompanyName) {
        PDASettings.msCompanyName = msCompanyName;
    }

    public static String getMsCompanyCounty() {
        return msCompanyCounty;
    }

    public static void setMsCompanyCounty(String msCompanyCounty) {
        PDASettings.msCompanyCounty = msCompanyCounty;
    }

    public static String getMsCompanyCountry() {
        return msCompanyCountry;
    }

    public static void setMsCompanyCountry(String msCompanyCountry) {
        PDASettings.msCompanyCountry = msCompanyCountry;
    }

    public static String getMsCompanyTelephoneNo() {
        return msCompanyTelephoneNo;
    }

    public static void setMsCompanyTelephoneNo(String msCompanyTelephoneNo) {
        PDASettings.msCompanyTelephoneNo = msCompanyTelephoneNo;
    }

    public static String getMsCompanyAddress2() {
        return msCompanyAddress2;
    }

    public static void setMsCompanyAddress2(String msCompanyAddress2) {
        PDASettings.msCompanyAddress2 = msCompanyAddress2;
    }

    public static boolean isMbManualPlotFromPDA() {
        return mbManualPlotFromPDA;
    }

    public static void setMbManualPlotFromPDA(boolean mbManualPlotFromPDA) {
        PDASettings.mbManualPlotFromPDA = mbManualPlotFromPDA;
    }

    public static boolean isMbExit() {
        return mbExit;
    }

    public static void setMbExit(boolean mbExit) {
        PDASettings.mbExit = mbExit;
    }

    public static double getMsCompanyLatitude() {
        return msCompanyLatitude;
    }

    public static void setMsCompanyLatitude(double msCompanyLatitude) {
        PDASettings.msCompanyLatitude = msCompanyLatitude;
    }

    public static double getMsCompanyLongitude() {
        return msCompanyLongitude;
    }

    public static void setMsCompanyLongitude(double msCompanyLongitude) {
        PDASettings.msCompanyLongitude = msCompanyLongitude;
    }

    public static boolean is_sendCellId() {
        return _sendCellId;
    }

    public static void set_sendCellId(boolean _sendCellId) {
        PDASettings._sendCellId = _sendCellId;
    }

    public static boolean is_SendSMSEnabled() {
        return _SendSMSEnabled;
    }

    public static void set_SendSMSEnabled(boolean _SendSMSEnabled) {
        PDASettings._SendSMSEnabled = _SendSMSEnabled;
    }

    public static boolean is_SendInternationalSMSEnabled() {
        return _SendInternationalSMSEnabled;
    }

    public static void set_SendInternationalSMSEnabled(
            boolean _SendInternationalSMSEnabled) {
        PDASettings._SendInternationalSMSEnabled = _SendInternationalSMSEnabled;
    }

    public static boolean is_SendCallServerEnabled() {
        return _SendCallServerEnabled;
    }

    public static void set_SendCallServerEnabled(boolean _SendCallServerEnabled) {
        PDASettings._SendCallServerEnabled = _SendCallServerEnabled;
    }

    public static int get_MaxDigitsInPhone() {
        return _MaxDigitsInPhone;
    }

    public static void set_MaxDigitsInPhone(int _MaxDigitsInPhone) {
        PDASettings._MaxDigitsInPhone = _MaxDigitsInPhone;
    }

    public static String get_MobileNumberPrefix() {
        return _MobileNumberPrefix;
    }

    public static void set_MobileNumberPrefix(String _MobileNumberPrefix) {
        PDASettings._MobileNumberPrefix = _MobileNumberPrefix;
    }

    public static double get_dBalance() {
        return _dBalance;
    }

    public static void set_dBalance(double _dBalance) {
        PDASettings._dBalance = _dBalance;
    }

    public static int get_autoFareOnPDA() {
        return _autoFareOnPDA;
    }

    /**
     * Changes only the raw integer; _bAutoFareCalculation keeps whatever the last JSON load or its
     * own setter gave.
     */
    public static void set_autoFareOnPDA(int _autoFareOnPDA) {
        PDASettings._autoFareOnPDA = _autoFareOnPDA;
    }

    public static boolean isDriverOnJob() throws Exception {
        throw new Exception("Unimplemented");
    }

    public static boolean isAutoWaitingEnabled(){
        return _isAutoWaitingEnabled;
    }

    public static int WaitingStartTime(){
        return _waitingStartTime;
    }

    /**
     * Copies settings out of the given object in a fixed order. Driver and company strings come
     * first and are required; Balance and autoFareOnPDA fall back to 0; other keys either keep the
     * current value or, for feature switches, fall back to false when absent. Fields are assigned
     * one by one, so a JSONException part way through leaves the earlier fields updated and the
     * later ones unchanged.
     */
    public static void loadSettings(JSONObject jsonObject) throws JSONException {
        msDriverName = jsonObject.getString("driverName");
        _notificationMessage = jsonObject.getString("message");
        msCompanyAddress = jsonObject.getString("CompanyAddress");

        msCompanyPostcode = jsonObject.getString("CompanyPostcode") == null ? "" : jsonObject.getString("CompanyPostcode");
        msCompanyName = jsonObject.getString("CompanyName");
        msCompanyCounty = jsonObject.getString("CompanyCounty");
        msCompanyCountry = jsonObject.getString("CompanyCountry");
        // Only the telephone number has surrounding whitespace trimmed; the other strings are
        // stored exactly as read.
        msCompanyTelephoneNo = jsonObject.getString("CompanyTelephoneNo").trim();
        msCompanyAddress2 = jsonObject.getString("CompanyAddress2");
        // Read as an int into a local and turned into mbManualPlotFromPDA further down, after the
        // coordinate reads.
        int manualPlotFromPDA = !jsonObject.has("manualPlotFromPDA") ? 0 : jsonObject.getInt("manualPlotFromPDA");
        _autoFareOnPDA = !jsonObject.has("autoFareOnPDA") ? 0 : jsonObject.getInt("autoFareOnPDA");
        // Balance is read as a double and becomes 0D when absent, so unlike the timing keys an
        // earlier balance does not carry over.
        _dBalance = !jsonObject.has("Balance") ? 0D : jsonObject.getDouble("Balance");
        // A JSON null read through getString gives the text "null", which this test catches: 51.5
        // is stored as 51.5, a null or missing key gives 0D, and a non-numeric string makes
        // getDouble throw.
        msCompanyLatitude = jsonObject.has("CompanyLatitude") && !jsonObject.getString("CompanyLatitude").equals("null") ? jsonObject.getDouble("CompanyLatitude") : 0D;
        msCompanyLongitude = jsonObject.has("CompanyLongitude") && !jsonObject.getString("CompanyLongitude").equals("null") ? jsonObject.getDouble("CompanyLongitude") : 0D;

        mbManualPlotFromPDA = manualPlotFromPDA == 1;

        // The same LTSI value sets two fields, this one as given and _WaitingCheckTimerInterval
        // times 1000, so LTSI 10 yields 10 here and 10000 ms there.
        _LocationTransmitSecondsInterval = !jsonObject.has("LTSI") ?  _LocationTransmitSecondsInterval : jsonObject.getInt("LTSI");
        // PTT is sent in miles; only a value that was sent is converted into meters.
        if (jsonObject.has("PTT")) set_PositionTransmitThreshold(jsonObject.getDouble("PTT"));
        _RefreshInterval = !jsonObject.has("RI") ? _RefreshInterval : jsonObject.getInt("RI");
        _JobRejectTimeout = !jsonObject.has("JRT") ? _JobRejectTimeout : jsonObject.getInt("JRT");
        // DCT is sent in miles; only a value that was sent is converted into meters.
        if (jsonObject.has("DCT")) set_DistanceChangedThreshold(jsonObject.getDouble("DCT"));
        _DriverDistanceCheckingForNoShow = !jsonObject.has("DDCFNS") ? _DriverDistanceCheckingForNoShow : jsonObject.getBoolean("DDCFNS");
        // LTSI is in seconds; the waiting check runs in milliseconds.
        _WaitingCheckTimerInterval = !jsonObject.has("LTSI") ? _WaitingCheckTimerInterval : jsonObject.getInt("LTSI") * 1000;

        // Unlike the timing keys above, these switches do not keep the current value when absent:
        // a missing VJAD, VDL, VJH, VBJ or SAF turns that view off.
        _ViewJobsAndDrivers = !jsonObject.has("VJAD") ? false : jsonObject.getBoolean("VJAD");
        _ViewDriversList = !jsonObject.has("VDL") ? false : jsonObject.getBoolean("VDL");
        _ViewJobsHistory = !jsonObject.has("VJH") ? false : jsonObject.getBoolean("VJH");
        _ViewBiddingJobs = !jsonObject.has("VBJ") ? false : jsonObject.getBoolean("VBJ");
        _ShowAccountFare = !jsonObject.has("SAF") ? false : jsonObject.getBoolean("SAF");

        // Timing and retry values keep their current value when the key is absent, so their
        // effective defaults are whatever the initializer, reset() or an earlier load left behind.
        _GPSCheckTimeInterval = !jsonObject.has("GCTI") ?  _GPSCheckTimeInterval : jsonObject.getInt("GCTI");
        _ReconnectionRetries = !jsonObject.has("RR") ?  _ReconnectionRetries : jsonObject.getInt("RR");
        _ReconnectionRetriesInterval = !jsonObject.has("RRI") ?  _ReconnectionRetriesInterval : jsonObject.getInt("RRI");
        _IntervalBetweenServiceCalls = !jsonObject.has("IBSC") ?  _IntervalBetweenServiceCalls : jsonObject.getInt("IBSC");
        _RequestTimeout = !jsonObject.has("RTO") ?  _RequestTimeout : jsonObject.getInt("RTO");

        // The card switches CCT and CCC fall back to false, while the rate CCR keeps its last
        // value when absent.
        _CreditCardChargeType = !jsonObject.has("CCT") ?  false : jsonObject.getBoolean("CCT");
        _CreditCardChargeRate = !jsonObject.has("CCR") ?  _CreditCardChargeRate : jsonObject.getDouble("CCR");
        _ValidateCreditCardDetails = !jsonObject.has("CCC") ?  false : jsonObject.getBoolean("CCC");
        _PreferredSearching = !jsonObject.has("PreferredSearching") ?  false : jsonObject.getBoolean("PreferredSearching");
        _CreditCardonPDAAllowed = !jsonObject.has("CCOPA") ?  false : jsonObject.getBoolean("CCOPA");
        _HackneyJobs = !jsonObject.has("HJOPA") ?  false : jsonObject.getBoolean("HJOPA");
        _WaitTimeonPDAAllowed = !jsonObject.has("WTOPA") ?  false : jsonObject.getBoolean("WTOPA");
        _SuggestPlaceAllowed = !jsonObject.has("SPOPA") ?  false : jsonObject.getBoolean("SPOPA");
        _TomTomEnabled = !jsonObject.has("TOMTOM") ?  false : jsonObject.getBoolean("TOMTOM");
        _PaymentServiceType = !jsonObject.has("PaymentServiceType") ?  _PaymentServiceType : jsonObject.getString("PaymentServiceType");
        _VehicleSelectiononPDAAllowed  = !jsonObject.has("VSOPA") ?  false : jsonObject.getBoolean("VSOPA");
        _ShowAtPickupMessageToOperator = !jsonObject.has("SMTTD") ?  false : jsonObject.getBoolean("SMTTD");

        // Derived straight from the JSON rather than from _autoFareOnPDA set above, though both
        // read the same key: autoFareOnPDA 1 gives true, 0 or 2 gives false.
        _bAutoFareCalculation = jsonObject.has("autoFareOnPDA") && jsonObject.getInt("autoFareOnPDA") == 1;

        _SendSMSEnabled = !jsonObject.has("sendSMS") ?  false : jsonObject.getBoolean("sendSMS");
        _SendInternationalSMSEnabled = !jsonObject.has("SendInternationalSMS") ?  false : jsonObject.getBoolean("SendInternationalSMS");
        _SendCallServerEnabled = !jsonObject.has("CallServer") ?  false : jsonObject.getBoolean("CallServer");
        _MaxDigitsInPhone =  !jsonObject.has("MaxDigitsInPhone") ?  _MaxDigitsInPhone : jsonObject.getInt("MaxDigitsInPhone");
        _MobileNumberPrefix = !jsonObject.has("MobileNumberPrefix") ?  _MobileNumberPrefix : jsonObject.getString("MobileNumberPrefix");

        _PeakTimingEnabled = !jsonObject.has("PTEnabled") ?  false : jsonObject.getBoolean("PTEnabled");
        // The test is written the other way round from its neighbours, but the outcome is the
        // same: an absent key means false.
        _IsSoonToClearFullPostcode = jsonObject.has("STCFullPostCode") ? jsonObject.getBoolean("STCFullPostCode") : false;
        _SoonToClearLastCharacters = !jsonObject.has("STCChar") ? _SoonToClearLastCharacters : jsonObject.getInt("STCChar");
        _ExtraChargeLimitForDriver = !jsonObject.has("ECL") ? _ExtraChargeLimitForDriver : jsonObject.getInt("ECL");

        // From here on every key, booleans included, keeps the current value when absent, unlike
        // the feature switches above that fall back to false.
        _AutoPickupEnable= !jsonObject.has("AutoPickupEnable") ?  _AutoPickupEnable : jsonObject.getBoolean("AutoPickupEnable");
        _PickupDistanceThresholdMeters = !jsonObject.has("PDThresholdMeters") ? _PickupDistanceThresholdMeters : jsonObject.getInt("PDThresholdMeters");
        _ShowPickupOnly = !jsonObject.has("ShowPickupOnly") ?  _ShowPickupOnly : jsonObject.getBoolean("ShowPickupOnly");

        _ValidateAtPickup = !jsonObject.has("ValidateAtPickup") ? _ValidateAtPickup : jsonObject.getBoolean("ValidateAtPickup");

        /** On-board notification **/
        _OnBoardNotificationEnable = !jsonObject.has("OBI") ? _OnBoardNotificationEnable : jsonObject.getBoolean("OBI");
        _OnBoardNotificationDisplayTimeInterval = !jsonObject.has("OBIIntervalMinutes") ? _OnBoardNotificationDisplayTimeInterval : jsonObject.getInt("OBIIntervalMinutes");

        /** Driver Can Update price **/
        _driverCanUpdatePrice = !jsonObject.has("DriverCanUpdatePrice")? _driverCanUpdatePrice : jsonObject.getBoolean("DriverCanUpdatePrice");
        _showCallNoPriority = !jsonObject.has("ShowCallNoPriority")? _showCallNoPriority : jsonObject.getBoolean("ShowCallNoPriority");
        _isAutoWaitingEnabled = !jsonObject.has("isAutoWaitingEnabled")? _isAutoWaitingEnabled : jsonObject.getBoolean("isAutoWaitingEnabled");
        _waitingStartTime = !jsonObject.has("WaitingStartTime")? _waitingStartTime : jsonObject.getInt("WaitingStartTime");
    }

    /**
     * Restores most JSON-fed and switch fields to starting values, but leaves the notification
     * message, the auto-waiting pair and the three preference-backed fields as they are. Some
     * results differ from the field initializers: _sendCellId becomes false and
     * _MobileNumberPrefix becomes an empty string rather than null.
     */
    public static void reset() {
        msDriverName = null;
        msCompanyPostcode = null;
        msCompanyAddress = null;
        msCompanyName = null;
        msCompanyCounty = null;
        msCompanyCountry = null;
        msCompanyTelephoneNo = null;
        msCompanyAddress2 = null;
        mbManualPlotFromPDA = false;
        mbExit = false;
        msCompanyLatitude = 0D;
        msCompanyLongitude = 0D;
        _BluetoothPrinter = false;
        _LocationTransmitSecondsInterval = 15;
        // The float literal 0.05f widens to about 0.0500000007 as a double, so the stored
        // threshold is about 80.4672012 m rather than the 80.4672 m the initializer gives.
        set_PositionTransmitThreshold(0.05f);
        _RefreshInterval = 60000;
        _JobRejectTimeout = 30000;
        // The field briefly holds 0.07 miles so the next line can convert it in place to 112.65408
        // m; these two lines only give meters when run together and in this order.
        _DistanceChangedThreshold = 0.07;
        set_DistanceChangedThreshold(_DistanceChangedThreshold);
        _DriverDistanceCheckingForNoShow = true;
        _WaitingCheckTimerInterval = 2000;
        _ViewJobsAndDrivers = true;
        _ViewDriversList = true;
        _ViewJobsHistory = true;
        _ViewBiddingJobs = true;
        _ShowAccountFare = false;
        _GPSCheckTimeInterval = 120;
        _ReconnectionRetries = 10;
        _ReconnectionRetriesInterval = 5000;
        _IntervalBetweenServiceCalls = 2000;
        _RequestTimeout = 5000;
        _CreditCardChargeType = false;
        _ValidateCreditCardDetails = false;
        _CreditCardChargeRate = 0.0d;
        _PreferredSearching = false;
        _CreditCardonPDAAllowed = false;
        _HackneyJobs = false;
        _WaitTimeonPDAAllowed = false;
        _SuggestPlaceAllowed = false;
        _TomTomEnabled = false;
        _PaymentServiceType = "Paypal";
        _VehicleSelectiononPDAAllowed = false;
        _ShowAtPickupMessageToOperator = false;
        _bAutoFareCalculation = false;
        _sendCellId = false;
        _SendSMSEnabled = false;
        _SendInternationalSMSEnabled = false;
        _SendCallServerEnabled = false;
        _MaxDigitsInPhone = 0;
        _MobileNumberPrefix = "";
        _dBalance = 0D;
        _autoFareOnPDA = 0;

        _PeakTimingEnabled = false;

        _IsSoonToClearFullPostcode = false;
        _SoonToClearLastCharacters = 0;

        _ExtraChargeLimitForDriver = 0;
        _AutoPickupEnable = false;
        _PickupDistanceThresholdMeters = 100;
        _ShowPickupOnly = false;
        _ValidateAtPickup = false;

        // The on-board notification pair goes back to false and 5, the same values as its
        // initializers.
        _OnBoardNotificationEnable = false;
        _OnBoardNotificationDisplayTimeInterval = 5;

        _driverCanUpdatePrice = false;
        _showCallNoPriority = true;

    }
}
