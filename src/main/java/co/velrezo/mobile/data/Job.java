/*
 * Holds one job with its pickup point, up to four destination points, customer and flight details,
 * two rate sets (account and driver), waiting-time state and mileage discount bands, and computes
 * what the job costs. parseJob builds an instance from a JSON string: Init maps short keys to
 * fields and reads the bands from an embedded XML dataset, falling back to the ClientData bands
 * for the same vehicle type. The public constructor instead gives an empty job with one zero band.
 * updateJob refreshes an existing instance from a newer parsed one, and compareTo tells whether
 * two jobs differ in booking details. The fare methods build on each other: the rate getters pick
 * the account or driver set, getTotalMiles feeds getTotalMileageCost and its banded
 * getDiscountPrice, and getFinalTotalFare adds waiting, extras and holiday charges unless
 * set_updatedFare has given a fare above 0.
 */
package co.velrezo.mobile.data;

import android.os.Bundle;
import android.text.TextUtils;

import co.velrezo.cms_common.logcat.Log;
import co.velrezo.cms_common.util.DateUtil;
import co.velrezo.mobile.ICallback;
import co.velrezo.mobile.util.XML;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Instances are Serializable, but the transient fields object, currentState and callback come back
 * null after deserialization and must be set again.
 */
public class Job implements Serializable {

	/**
	 * Changing this value makes Job instances serialized with the old value fail to deserialize
	 * with an InvalidClassException.
	 */
	private static final long serialVersionUID = -2437953968976219512L;
	private static final String TAG = "JOB OBJECT";
	/**
	 * An id greater than 0 marks a parsed job: Init and updateJob fill the remaining fields only
	 * in that case, and toString prints just this number.
	 */
	private int _Id;
	private String _jobType;
	private String _flightNo;
	private String _airLine;
	private String _arrFrom;
	private String _customerName;
	private String _customerEmail = "";
	private JobPointInfo pickUpPoint;
	private JobPointInfo destinationPoint1;
	private JobPointInfo destinationPoint2;
	private JobPointInfo destinationPoint3;
	private JobPointInfo destinationPoint4;
    /**
     * Index of the destination the job has reached; updateJob puts it back to 0 when a job is
     * refreshed.
     */
    private int currentJobDestination = 0;
	/**
	 * Fare read from key F; getFinalTotalFare uses it only for jobs that are not drive-as-directed
	 * and have no updated fare.
	 */
	private double _totalFare = 0.0;
	/**
	 * Starts as "0", but Init replaces it with null when key CNO is missing.
	 */
	private String _contactNo = "0";
	private String _comments;
	/**
	 * Init defaults this to JOBSTATUS_ASSIGNED when JS is missing or empty, and updateJob copies
	 * it from the newer job.
	 */
	private String _jobStatus = "";
	public static final String JOBSTATUS_ASSIGNED = "A";
    public static final String JOBSTATUS_ATPICKUP = "APU";
    public static final String JOBSTATUS_ONBOARD = "OB";
	/**
	 * Parsed from key TD by DateUtil.getDate; it stays null, with an error logged, when parsing
	 * fails, and getJobTimeString formats it.
	 */
	private Date _jobTime;
	/**
	 * The defaults of 1 hold only for jobs not built by Init, which sets 0 when SC or PASS is
	 * missing or empty.
	 */
	private int _suitCases = 1;
	private int _passengers = 1;
	private String _paymentType;
	/**
	 * Switches every get...Rate method between the Account* and Driver* rate sets, so it changes
	 * every fare computed afterwards.
	 */
	private boolean _isAccountJob;
	private String _AccountName = "";
	private String _vehicleType;
	/**
	 * Booked distance from key PM; getTotalMiles adds the device-measured distance to it only for
	 * drive-as-directed jobs.
	 */
	private double _pricingMiles = 0.0;
	/**
	 * Booked waiting in minutes; the waiting methods multiply it by 60 to compare it with seconds.
	 */
	private int _waitTime = 0;
	/**
	 * The Account* and Driver* fields are two parallel rate sets: Rate is the price per mile,
	 * MinFare the flat fare, Miles the distance that flat fare covers, and Wait the price per
	 * waiting minute, while SurCharge and Drop are only read through their getters here.
	 */
	private double _AccountRate = 0.0;
	private double _AccountSurCharge = 0.0;
	private double _AccountMinFare = 0.0;
	private double _AccountMiles = 0.0;
	private double _AccountDrop = 0.0;
	private double _AccountWait = 0.0;
	private double _DriverRate = 0.0;
	private double _DriverSurCharge = 0.0;
	private double _DriverMinFare = 0.0;
	private double _DriverMiles = 0.0;
	private double _DriverDrop = 0.0;
	private double _DriverWait = 0.0;
	private boolean _IsVIPJob;
	private double _WaitCost = 0.0; // Stores cost of Waiting
	private double _Surcharge = 0.0; // Stores cost of Surcharge
	private double _MobileCCSurcharge = 0.0;
    /**
     * Added unchanged in both branches of getFinalTotalFare; when not zero it also stops
     * isCreditCardCharged from returning true on its own rule.
     */
    private double _extraCharges = 0.0;
	
    //Holiday Charges
	private double _HolidayChargesPrice = 0.0;
    private double _HolidayChargesType = 0.0;//2=Percentage of fare, otherwise a fixed amount
    private boolean _HolidayChargesIsIncreased = true;

    public boolean is_HolidayChargesIsIncreased() {
		return _HolidayChargesIsIncreased;
	}
	public void set_HolidayChargesIsIncreased(boolean hasHolidayChargesIsIncreased) {
		this._HolidayChargesIsIncreased = hasHolidayChargesIsIncreased;
	}
	public double get_HolidayChargesPrice() {
			return _HolidayChargesPrice;
			}
	public void set_HolidayChargesPrice(double holidayCharges) {
			this._HolidayChargesPrice = holidayCharges;
			}
	public double get_HolidayChargesType() {
        return _HolidayChargesType;
        }
public void set_HolidayChargesType(double holidayType) {
        this._HolidayChargesType = holidayType;
        }
	
	/**
	 * Read from key DAD, this makes the fare metered: getTotalMiles adds the mobile distance and
	 * getFinalTotalFare prices by mileage instead of using _totalFare.
	 */
	private boolean _DriveAsDirected;
	/**
	 * Read from key POP; when set, isCreditCardCharged never returns true by its own rule and
	 * falls back to the stored flag.
	 */
	private boolean _CCPayOnPDA;
	/**
	 * Both Init and updateJob start this at the pickup point; other points are set only through
	 * setcurrentJobPoint.
	 */
	private JobPointInfo currentJobPoint;
	private boolean nearToPickupNotification = true;
	/**
	 * Extra waiting in seconds, the System.currentTimeMillis() value when the extra timer started,
	 * and whether that timer runs; getTotalWaitingTimeInSec reads all three.
	 */
	private int _extraWaiting = 0;
	private long _startExtraWaitingTime = 0;
	private boolean _IsExtraWaitingTimeStarted = false;
	private String _RingOrCall;
	private double _agentfee = 0;
	private String waitPaymentMode = "";
	/**
	 * Distance measured on the device, counted in getTotalMiles only for drive-as-directed jobs.
	 */
	private double TotalMobileDistance = 0.0;
	private double MobileCreditCardSurcharge = 0.0;
	private double MobileTotalFare = 0.0;
	/**
	 * Stored flag that isCreditCardCharged returns whenever its own credit-card rule does not
	 * already give true.
	 */
	private boolean isCreditCardCharged = false;
	/**
	 * JSON parsed by the last Init call; being transient, it is null after deserialization.
	 */
	private transient JSONObject object = null;
	private boolean isWaitAndReturn = false;
	private boolean EnableSmsNotification = true;
    /**
     * Android Bundle and callback are only stored and returned here and, being transient, are not
     * serialized with the job.
     */
    private transient Bundle currentState;
	private transient ICallback<Object, String> callback;
	/**
	 * Init puts this in place of comments that are missing or empty.
	 */
	public static final String NOT_AVAILABLE = "N/A";
    /**
     * Init sets this to the moment it runs, even when the JSON has no positive jobId; updateJob
     * leaves it as it is.
     */
    private Date jobStatusCheckInTime;
    /**
     * Mileage bands that getDiscountPrice consumes in list order, each band's price being taken
     * off the per-mile rate from its start mile on; nothing here sorts them.
     */
    private ArrayList<DiscountItem> discountItems = new ArrayList<>();
    /**
     * Any value above 0 overrides the whole calculation in getFinalTotalFare; updateJob resets it
     * to 0.
     */
    private double _updatedFare = 0.0;
	public boolean isWaitAndReturn() {
		return isWaitAndReturn;
	}

	public void setWaitAndReturn(boolean isWaitAndReturn) {
		this.isWaitAndReturn = isWaitAndReturn;
	}

	/**
	 * Reached only through parseJob. Unlike the public constructor it adds no default band, so the
	 * list starts empty and Init fills it.
	 */
	private Job(String json) throws JSONException {
		Init(json);
	}
	
	public Job() {
		// A job built on the device (street hail) has no bands of its own: miles at the full rate.
		discountItems.add(new DiscountItem(0, 0));
	}

	/**
	 * The near-pickup notification stays off until updateJob turns it back on.
	 */
	public void DisableNearToPickupNotification() {
		this.nearToPickupNotification = false;
	}

	public boolean IsNearToPickupNotificationEnable() {
		return this.nearToPickupNotification;
	}

	public boolean enableSmsNotification() {
		return this.EnableSmsNotification;
	}

	public void enableSmsNotification(boolean enableSmsNotification) {
		this.EnableSmsNotification = enableSmsNotification;
	}

	/**
	 * Empty strings count as missing keys for numeric and boolean fields. A present value that is
	 * not a number or a boolean makes the get call throw JSONException, which propagates out of
	 * parseJob.
	 */
	private void Init(String json) throws JSONException {
		object = (JSONObject) new JSONTokener(json).nextValue();

		if (object == null)
			throw new JSONException("JSON string is not valid.");

		// A missing or empty jobId gives 0, which skips all of the field parsing below.
		_Id = object.has("jobId")
				&& !TextUtils.isEmpty(object.getString("jobId")) ? object
				.getInt("jobId") : 0;
        setJobStatusCheckInTime(new Date());
		if (_Id > 0) {
			_jobType = object.has("JT") ? object.getString("JT") : null;
			_flightNo = object.has("FN") ? object.getString("FN") : null;
			_airLine = object.has("AL") ? object.getString("AL") : null;
			_arrFrom = object.has("ALF") ? object.getString("ALF") : null;
			_customerName = object.has("CN") ? object.getString("CN") : null;
			// The email comes from CE, else from CustEmail, else it is a single space.
			_customerEmail = object.has("CE") ? object.getString("CE") : object
					.has("CustEmail") ? object.getString("CustEmail") : " ";
			// Each point takes its address, location, post code, coordinates and custom flag from
			// keys that carry its number. Missing coordinates become 0.0 and a missing custom flag
			// becomes false.
			pickUpPoint = new JobPointInfo("Pickup");
            // Unlike the destination addresses, a missing PA leaves the pickup address null rather
            // than empty.
            pickUpPoint.setAddress(object.has("PA") ? object.getString("PA") : null);
            pickUpPoint.setLocation(object.has("PS") ? object.getString("PS") : "");
            pickUpPoint.setPostCode(object.has("PPC") ? object.getString("PPC") : "");

			pickUpPoint.setLatitude(object.has("PLA")
					&& !TextUtils.isEmpty(object.getString("PLA")) ? object
					.getDouble("PLA") : 0.00);
			pickUpPoint.setLongitude(object.has("PLO")
					&& !TextUtils.isEmpty(object.getString("PLO")) ? object
					.getDouble("PLO") : 0.00);
			pickUpPoint.setCustom(object.has("IsPC")
					&& !TextUtils.isEmpty(object.getString("IsPC")) ? object
					.getBoolean("IsPC") : false);

			this.currentJobPoint = pickUpPoint;
		 
			destinationPoint1 = new JobPointInfo("Dest 1");
			destinationPoint1.setAddress(object.has("DA") ? object
					.getString("DA") : "");
			destinationPoint1.setLocation(object.has("DS") ? object
					.getString("DS") : "");
			destinationPoint1.setPostCode(object.has("DPC") ? object
					.getString("DPC") : "");

			destinationPoint1.setLatitude(object.has("DLAT")
					&& !TextUtils.isEmpty(object.getString("DLAT")) ? object
					.getDouble("DLAT")
					: 0.00);
			destinationPoint1.setLongitude(object.has("DLNG")
					&& !TextUtils.isEmpty(object.getString("DLNG")) ? object
					.getDouble("DLNG")
					: 0.00);
			destinationPoint1.setCustom(object.has("IsD1C")
					&& !TextUtils.isEmpty(object.getString("IsD1C")) ? object
					.getBoolean("IsD1C") : false);

			destinationPoint2 = new JobPointInfo("Dest 2");
			destinationPoint2.setAddress(object.has("DA2") ? object
					.getString("DA2") : "");
			destinationPoint2.setLocation(object.has("DS2") ? object
					.getString("DS2") : "");
			destinationPoint2.setPostCode(object.has("DPC2") ? object
					.getString("DPC2") : "");

			destinationPoint2.setLatitude(object.has("DLAT2")
					&& !TextUtils.isEmpty(object.getString("DLAT2")) ? object
					.getDouble("DLAT2")
					: 0.00);
			destinationPoint2.setLongitude(object.has("DLNG2")
					&& !TextUtils.isEmpty(object.getString("DLNG2")) ? object
					.getDouble("DLNG2")
					: 0.00);
			destinationPoint2.setCustom(object.has("IsD2C")
					&& !TextUtils.isEmpty(object.getString("IsD2C")) ? object
					.getBoolean("IsD2C") : false);

			destinationPoint3 = new JobPointInfo("Dest 3");
			destinationPoint3.setAddress(object.has("DA3") ? object
					.getString("DA3") : "");
			destinationPoint3.setLocation(object.has("DS3") ? object
					.getString("DS3") : "");
			destinationPoint3.setPostCode(object.has("DPC3") ? object
					.getString("DPC3") : "");

			destinationPoint3.setLatitude(object.has("DLAT3")
					&& !TextUtils.isEmpty(object.getString("DLAT3")) ? object
					.getDouble("DLAT3")
					: 0.00);
			destinationPoint3.setLongitude(object.has("DLNG3")
					&& !TextUtils.isEmpty(object.getString("DLNG3")) ? object
					.getDouble("DLNG3")
					: 0.00);
			destinationPoint3.setCustom(object.has("IsD3C")
					&& !TextUtils.isEmpty(object.getString("IsD3C")) ? object
					.getBoolean("IsD3C") : false);

			destinationPoint4 = new JobPointInfo("Dest 4");
			destinationPoint4.setAddress(object.has("DA4") ? object
					.getString("DA4") : "");
			destinationPoint4.setLocation(object.has("DS4") ? object
					.getString("DS4") : "");
			destinationPoint4.setPostCode(object.has("DPC4") ? object
					.getString("DPC4") : "");

			destinationPoint4.setLatitude(object.has("DLAT4")
					&& !TextUtils.isEmpty(object.getString("DLAT4")) ? object
					.getDouble("DLAT4")
					: 0.00);
			destinationPoint4.setLongitude(object.has("DLNG4")
					&& !TextUtils.isEmpty(object.getString("DLNG4")) ? object
					.getDouble("DLNG4")
					: 0.00);
			destinationPoint4.setCustom(object.has("IsD4C")
					&& !TextUtils.isEmpty(object.getString("IsD4C")) ? object
					.getBoolean("IsD4C") : false);

			_totalFare = object.has("F") && !TextUtils.isEmpty(object.getString("F")) ? object.getDouble("F") : 0.00;
			_contactNo = object.has("CNO") ? object.getString("CNO") : null;
			_comments = object.has("C")
					&& !TextUtils.isEmpty(object.getString("C")) ? object
					.getString("C") : NOT_AVAILABLE;

			String dateToParse = object.has("TD") ? object.getString("TD")
					: null;
			_jobTime = DateUtil.getDate(dateToParse);

			if (_jobTime == null)
				Log.e("Job", "Unable to parse JobTime string to Date : ["
						+ dateToParse + "]");
			_vehicleType = object.has("VT") ? object.getString("VT") : null;
			_suitCases = object.has("SC")
					&& !TextUtils.isEmpty(object.getString("SC")) ? object
					.getInt("SC") : 0;
			_passengers = object.has("PASS")
					&& !TextUtils.isEmpty(object.getString("PASS")) ? object
					.getInt("PASS") : 0;
			_paymentType = object.has("PT") ? object.getString("PT") : "";
			// This is an account job only when ACNO is present, non-empty and not "none" in any
			// letter case; for example "NONE" gives false. ACName is still read whenever ACNO
			// exists.
			if (object.has("ACNO")) {
				_AccountName = object.has("ACName") ? object
						.getString("ACName") : "";
				String accountNo = object.getString("ACNO");
				_isAccountJob = !TextUtils.isEmpty(accountNo)
						&& !accountNo.equalsIgnoreCase("none");
			} else
				_isAccountJob = false;
			_pricingMiles = object.has("PM")
					&& !TextUtils.isEmpty(object.getString("PM")) ? object
					.getDouble("PM") : 0.00;
			_waitTime = object.has("WT")
					&& !TextUtils.isEmpty(object.getString("WT")) ? object
					.getInt("WT") : 0;

			_AccountRate = object.has("V_ART")
					&& !TextUtils.isEmpty(object.getString("V_ART")) ? object
					.getDouble("V_ART") : 0.00;
			_AccountSurCharge = object.has("V_ASC")
					&& !TextUtils.isEmpty(object.getString("V_ASC")) ? object
					.getDouble("V_ASC") : 0.00;
			_AccountMinFare = object.has("V_AMF")
					&& !TextUtils.isEmpty(object.getString("V_AMF")) ? object
					.getDouble("V_AMF") : 0.00;
			_AccountMiles = object.has("V_AM")
					&& !TextUtils.isEmpty(object.getString("V_AM")) ? object
					.getDouble("V_AM") : 0.00;
			_AccountDrop = object.has("V_AD")
					&& !TextUtils.isEmpty(object.getString("V_AD")) ? object
					.getDouble("V_AD") : 0.00;
			_AccountWait = object.has("V_AW")
					&& !TextUtils.isEmpty(object.getString("V_AW")) ? object
					.getDouble("V_AW") : 0.00;

			_DriverRate = object.has("V_DRT")
					&& !TextUtils.isEmpty(object.getString("V_DRT")) ? object
					.getDouble("V_DRT") : 0.00;
			_DriverSurCharge = object.has("V_DSC")
					&& !TextUtils.isEmpty(object.getString("V_DSC")) ? object
					.getDouble("V_DSC") : 0.00;
			_DriverMinFare = object.has("V_DMF")
					&& !TextUtils.isEmpty(object.getString("V_DMF")) ? object
					.getDouble("V_DMF") : 0.00;
			_DriverMiles = object.has("V_DM")
					&& !TextUtils.isEmpty(object.getString("V_DM")) ? object
					.getDouble("V_DM") : 0.00;
			_DriverDrop = object.has("V_DD")
					&& !TextUtils.isEmpty(object.getString("V_DD")) ? object
					.getDouble("V_DD") : 0.00;
			_DriverWait = object.has("V_DW")
					&& !TextUtils.isEmpty(object.getString("V_DW")) ? object
					.getDouble("V_DW") : 0.00;

			_IsVIPJob = object.has("VJ")
					&& !TextUtils.isEmpty(object.getString("VJ")) ? object
					.getBoolean("VJ") : false;
			_WaitCost = object.has("WC")
					&& !TextUtils.isEmpty(object.getString("WC")) ? object
					.getDouble("WC") : 0.00;
			_Surcharge = object.has("SRC")
					&& !TextUtils.isEmpty(object.getString("SRC")) ? object
					.getDouble("SRC") : 0.00;
			_DriveAsDirected = object.has("DAD")
					&& !TextUtils.isEmpty(object.getString("DAD")) ? object
					.getBoolean("DAD") : false;
			_CCPayOnPDA = object.has("POP")
					&& !TextUtils.isEmpty(object.getString("POP")) ? object
					.getBoolean("POP") : false;
			_agentfee = object.has("AF")
					&& !TextUtils.isEmpty(object.getString("AF")) ? object
					.getDouble("AF") : 0.00;
			isWaitAndReturn = object.has("WAR")
					&& !TextUtils.isEmpty(object.getString("WAR")) ? object
					.getBoolean("WAR") : false;
			_RingOrCall = object.has("RorC")
					&& !TextUtils.isEmpty(object.getString("RorC")) ? object
					.getString("RorC") : null;
			// SMS notification defaults to true when E_SMS_N is missing or empty, unlike the other
			// flags here.
			EnableSmsNotification = object.has("E_SMS_N")
					&& !TextUtils.isEmpty(object.getString("E_SMS_N")) ? object
					.getBoolean("E_SMS_N") : true;  
			_jobStatus = object.has("JS")
					&& !TextUtils.isEmpty(object.getString("JS")) ? object
					.getString("JS") : JOBSTATUS_ASSIGNED;

            // The job's own MileageDiscountRates XML wins when present. Otherwise the job shares
            // the ClientData band objects whose vehicle name equals this job's vehicle type
            // exactly, letter case included, or gets one zero band when ClientData holds no bands
            // at all.
            if(object.has("MileageDiscountRates")
                        && !TextUtils.isEmpty(object.getString("MileageDiscountRates"))) {
                loadDiscountItems(object.getString("MileageDiscountRates"));
            } else {
                if(ClientData.getDiscountItems().size() > 0) {
                    for (int i = 0; i < ClientData.getDiscountItems().size(); i++) {
                        if (ClientData.getDiscountItems().get(i).getVehicleName().equals(_vehicleType)) {
                            discountItems.add(ClientData.getDiscountItems().get(i));
                        }
                    }
                } else
                    discountItems.add(new DiscountItem(0, 0));
            }

            // After this block the list is never empty. A zero band is put first when the first
            // item does not start at 0 miles, or when no client item matched the vehicle type.
            if(discountItems.size() > 0) {
                if(discountItems.get(0).getMiles() != 0) {
                    discountItems.add(0, new DiscountItem(0, 0));
                }

            } else
                discountItems.add(new DiscountItem(0, 0));
		}
	}
	
	/**
	 * Parses an XML dataset of MR elements into bands, replacing any bands already in the list.
	 * The exact text "<DS />" and the empty string mean no bands and leave the list unchanged.
	 * Errors are logged and end the loop, so the bands read so far are kept.
	 */
	private void loadDiscountItems(String rsDataSetXml)
            throws NullPointerException {
        if(rsDataSetXml == null)
            throw new NullPointerException("rsDataSetXml String cannot be null.");

        if( !(rsDataSetXml.compareTo("<DS />") == 0) && !rsDataSetXml.equals("")) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                try {
                    // With this feature on, the parse fails on any DOCTYPE declaration; a parser
                    // without the feature throws here, and the setting is then dropped.
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignored) {
                    // parser does not support this feature
                }
                DocumentBuilder builder = factory.newDocumentBuilder();
                InputSource source = new InputSource();
                source.setCharacterStream(new StringReader(rsDataSetXml));
                Document doc = builder.parse(source);

                // getElementsByTagName searches the whole tree in document order, so MR elements
                // at any depth become bands in the order they appear.
                NodeList lsNodes = doc.getElementsByTagName("MR");
                JSONObject jsonObj;
                Transformer transformer;
                DOMSource domSource;
                StringWriter stringWriter;
                StreamResult streamResult;

                int length = lsNodes.getLength();
                // The list is cleared only after a successful parse, so input that fails to parse
                // leaves the existing bands in place.
                discountItems.clear();

                for (int i = 0; i < length; i++) {
                    Node rsNode = lsNodes.item(i);

                    // Each MR node is written back to XML text and turned into JSON keyed by MR,
                    // so that addDiscountItem can read its children as Milage and Rate keys.
                    transformer = TransformerFactory.newInstance().newTransformer();
                    domSource = new DOMSource(rsNode);
                    stringWriter = new StringWriter();
                    streamResult = new StreamResult(stringWriter);

                    transformer.transform(domSource, streamResult);

                    jsonObj = XML.toJSONObject(stringWriter.toString());

                    // The MR value is read back as text and parsed again by addDiscountItem.
                    addDiscountItem(jsonObj.getString("MR"));

                    stringWriter.close();
                }

            } catch (ParserConfigurationException e) {
                Log.e(TAG, e.getMessage());
            } catch (TransformerException e) {
                Log.e(TAG, e.getMessage());
            } catch (TransformerFactoryConfigurationError e) {
                Log.e(TAG, e.getMessage());
            } catch (DOMException e) {
                Log.e(TAG, e.getMessage());
            } catch (SAXException e) {
                Log.e(TAG, e.getMessage());
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Appends one band at the end of the list. A missing Milage gives a start of 0 miles (read
     * with getInt), and a missing Rate gives a price of 0, so those miles cost the full rate.
     */
    private void addDiscountItem(String json) throws JSONException {
        DiscountItem mr = new DiscountItem();
        JSONObject object = (JSONObject) new JSONTokener(json).nextValue();

        if (object == null)
            throw new JSONException("JSON string is not valid.");

        mr.setMiles(object.has("Milage") ? object.getInt("Milage"): 0);
        mr.setPrice(object.has("Rate") ? object.getDouble("Rate"): 0);

        discountItems.add(mr);
    }
	/**
	 * Returns true after copying booking, pricing and waiting state from a newer job, or false
	 * when that job's id is 0 or less; the id is copied in both cases. Point objects are shared
	 * with the other job rather than copied. Navigation restarts at the pickup and the first
	 * destination, the near-pickup notification is re-enabled and any updated fare is cleared.
	 * Discount bands, customer email, holiday charges, wait payment mode and check-in time keep
	 * their current values.
	 */
	public boolean updateJob(Job job) {
		if (job == null)
			throw new IllegalArgumentException("Job cannot be null.");
		boolean result = true;
		this._Id = job.get_Id();
		if (_Id > 0) {
			this._jobType = job.get_jobType();
			this._flightNo = job.get_flightNo();
			this._airLine = job.get_airLine();
			this._arrFrom = job.get_arrFrom();
			this._customerName = job.get_customerName();
			this.pickUpPoint = job.getpickUpPoint();
			this.currentJobPoint = pickUpPoint;
			this.destinationPoint1 = job.getdestinationPoint1();
			this.destinationPoint2 = job.getdestinationPoint2();
			this.destinationPoint3 = job.getdestinationPoint3();
			this.destinationPoint4 = job.getdestinationPoint4();
			this._totalFare = job.get_totalFare();
			this._contactNo = job.get_contactNo();
			this._comments = job.get_comments();
			this._jobTime = job.get_jobTime();
			this._vehicleType = job.get_vehicleType();
			this._suitCases = job.get_suitCases();
			this._passengers = job.get_passengers();
			this._paymentType = job.get_paymentType();
			this._isAccountJob = job.isAccountJob();
			this._AccountName = job.get_AccountName();
			this._pricingMiles = job.get_pricingMiles();
			this._waitTime = job.get_waitTime();
			this._AccountRate = job.get_AccountRate();
			this._AccountSurCharge = job.get_AccountSurCharge();
			this._AccountMinFare = job.get_AccountMinFare();
			this._AccountMiles = job.get_AccountMiles();
			this._AccountDrop = job.get_AccountDrop();
			this._AccountWait = job.get_AccountWait();
			this._DriverRate = job.get_DriverRate();
			this._DriverSurCharge = job.get_DriverSurCharge();
			this._DriverMinFare = job.get_DriverMinFare();
			this._DriverMiles = job.get_DriverMiles();
			this._DriverDrop = job.get_DriverDrop();
			this._DriverWait = job.get_DriverWait();
			this._IsVIPJob = job.isVIPJob();
			this._WaitCost = job.get_WaitCost();
			this._Surcharge = job.get_Surcharge();
			this._DriveAsDirected = job.is_DriveAsDirected();
			this._CCPayOnPDA = job.is_CCPayOnPDA();
			this._RingOrCall = job.get_RingOrCall();
			this.TotalMobileDistance = job.TotalMobileDistance;
			this.MobileCreditCardSurcharge = job.MobileCreditCardSurcharge;
			this.MobileTotalFare = job.MobileTotalFare;
			this._extraWaiting = job._extraWaiting;
			this.isCreditCardCharged = job.isCreditCardCharged;
			this._IsExtraWaitingTimeStarted = job._IsExtraWaitingTimeStarted;
			this._startExtraWaitingTime = job._startExtraWaitingTime;
			this.isWaitAndReturn = job.isWaitAndReturn;
			this._extraCharges = job._extraCharges;
			this.EnableSmsNotification = job.EnableSmsNotification; 
			this._agentfee = job._agentfee;
			this.currentJobDestination = 0;
			this.nearToPickupNotification = true;
			this._jobStatus = job._jobStatus;
            this._updatedFare = 0.0;
		} else
			result = false;

		return result;
	}

	/**
	 * Returns true when another job has the same id and the same booking details, ignoring letter
	 * case in text. For most text fields a null here matches only a null or empty value there. A
	 * NullPointerException thrown by any comparison gives false. Time, status, rates, waiting
	 * state and pricing miles are not compared.
	 */
	public boolean compareTo(Job anotherJob) {
		if (anotherJob == null)
			return false;

		if (_Id != anotherJob.get_Id())
			return false;

		try {
			if (!_jobType.equalsIgnoreCase(anotherJob.get_jobType()))
				return false;

			if ((_flightNo != null && anotherJob.get_flightNo() != null)
					&& !_flightNo.equalsIgnoreCase(anotherJob.get_flightNo()))
				return false;
			else if (_flightNo == null) {
				if (!TextUtils.isEmpty(anotherJob.get_flightNo()))
					return false;
			}

			if ((_airLine != null && anotherJob.get_airLine() != null)
					&& !_airLine.equalsIgnoreCase(anotherJob.get_airLine()))
				return false;
			else if (_airLine == null) {
				if (!TextUtils.isEmpty(anotherJob.get_airLine()))
					return false;
			}

			if ((_arrFrom != null && anotherJob.get_arrFrom() != null)
					&& !_arrFrom.equalsIgnoreCase(anotherJob.get_arrFrom()))
				return false;
			else if (_arrFrom == null) {
				if (!TextUtils.isEmpty(anotherJob.get_arrFrom()))
					return false;
			}

			if ((_customerName != null && anotherJob.get_customerName() != null)
					&& !_customerName.equalsIgnoreCase(anotherJob
							.get_customerName()))
				return false;
			else if (_customerName == null) {
				if (!TextUtils.isEmpty(anotherJob.get_customerName()))
					return false;
			}
			// Two missing points count as equal, while a missing point here against a present one
			// there counts as a difference.
			if (pickUpPoint != null && anotherJob.getpickUpPoint() != null) {
				if (!pickUpPoint.compareTo(anotherJob.getpickUpPoint()))
					return false;
			} else if (pickUpPoint == null) {
				if (anotherJob.getpickUpPoint() != null) {
					return false;
				}
			}

			if (destinationPoint1 != null && anotherJob.getdestinationPoint1() != null) {
				if (!destinationPoint1.compareTo(anotherJob.getdestinationPoint1()))
					return false;
			} else if (destinationPoint1 == null) {
				if (anotherJob.getdestinationPoint1() != null) {
					return false;
				}
			}

			if (destinationPoint2 != null && anotherJob.getdestinationPoint2() != null) {
				if (!destinationPoint2.compareTo(anotherJob.getdestinationPoint2()))
					return false;
			} else if (destinationPoint2 == null) {
				if (anotherJob.getdestinationPoint2() != null) {
					return false;
				}
			}

			if (destinationPoint3 != null && anotherJob.getdestinationPoint3() != null) {
				if (!destinationPoint3.compareTo(anotherJob.getdestinationPoint3()))
					return false;
			} else if (destinationPoint3 == null) {
				if (anotherJob.getdestinationPoint3() != null) {
					return false;
				}
			}

			if (destinationPoint4 != null && anotherJob.getdestinationPoint4() != null) {
				if (!destinationPoint4.compareTo(anotherJob.getdestinationPoint4()))
					return false;
			} else if (destinationPoint4 == null) {
				if (anotherJob.getdestinationPoint4() != null) {
					return false;
				}
			}

			// Fares must match with exact double equality.
			if (_totalFare != anotherJob.get_totalFare())
				return false;
			if ((_contactNo != null && anotherJob.get_contactNo() != null)
					&& !_contactNo.equalsIgnoreCase(anotherJob.get_contactNo()))
				return false;
			else if (_contactNo == null) {
				if (!TextUtils.isEmpty(anotherJob.get_contactNo()))
					return false;
			}

			if ((_comments != null && anotherJob.get_comments() != null)
					&& !_comments.equalsIgnoreCase(anotherJob.get_comments()))
				return false;
			else if (_comments == null) {
				if (!TextUtils.isEmpty(anotherJob.get_comments()))
					return false;
			}

			if (!_vehicleType.equalsIgnoreCase(anotherJob.get_vehicleType()))
				return false;
			if (_suitCases != anotherJob.get_suitCases())
				return false;
			if (_passengers != anotherJob.get_passengers())
				return false;
			if (!_paymentType.equalsIgnoreCase(anotherJob.get_paymentType()))
				return false;
			if (_isAccountJob != anotherJob.isAccountJob())
				return false;

			if ((_AccountName != null && anotherJob.get_AccountName() != null)
					&& !_AccountName.equalsIgnoreCase(anotherJob
							.get_AccountName()))
				return false;
			else if (_AccountName == null) {
				if (!TextUtils.isEmpty(anotherJob.get_AccountName()))
					return false;
			}

			return true;
		} catch (NullPointerException en) {
			return false;
		}
	}

	public void setCallback(ICallback<Object, String> callback) {
		this.callback = callback;
	}

	public ICallback<Object, String> getCallback() {
		return callback;
	}

	public boolean isAirPortJob() {
		if (_flightNo != null || _airLine != null || _arrFrom != null) {
			if ((_flightNo + _airLine + _arrFrom).length() > 0)
				return true;
			else
				return false;
		} else
			return false;
	}

	public int get_Id() {
		return _Id;
	}

	public void set_Id(int _Id) {
		this._Id = _Id;
	}

	public String get_jobType() {
		return _jobType;
	}

	public void set_jobType(String _jobType) {
		this._jobType = _jobType;
	}

    public Date getJobStatusCheckInTime() {
        return jobStatusCheckInTime;
    }

    public void setJobStatusCheckInTime(Date jobStatusCheckInTime) {
        this.jobStatusCheckInTime = jobStatusCheckInTime;
    }

    public String get_flightNo() {
		return _flightNo;
	}

	public void set_flightNo(String _flightNo) {
		this._flightNo = _flightNo;
	}

	public String get_airLine() {
		return _airLine;
	}

	public void set_airLine(String _airLine) {
		this._airLine = _airLine;
	}

	public String get_arrFrom() {
		return _arrFrom;
	}

	public void set_arrFrom(String _arrFrom) {
		this._arrFrom = _arrFrom;
	}

	public String get_AccountName() {
		return _AccountName;
	}

	public void set_AccountName(String _AccountName) {
		this._AccountName = _AccountName;
	}

	public String get_customerName() {
		return _customerName;
	}

	public void set_customerName(String _customerName) {
		this._customerName = _customerName;
	}

	public JobPointInfo getpickUpPoint() {
		return pickUpPoint;
	}

	public void setpickUpPoint(JobPointInfo pickUpPoint) {
		this.pickUpPoint = pickUpPoint;
	}

	public JobPointInfo getdestinationPoint1() {
		return destinationPoint1;
	}

	public void setdestinationPoint1(JobPointInfo destinationPoint1) {
		this.destinationPoint1 = destinationPoint1;
	}

	public JobPointInfo getdestinationPoint2() {
		return destinationPoint2;
	}

	public void setdestinationPoint2(JobPointInfo destinationPoint2) {
		this.destinationPoint2 = destinationPoint2;
	}

	public JobPointInfo getdestinationPoint3() {
		return destinationPoint3;
	}

	public void setdestinationPoint3(JobPointInfo destinationPoint3) {
		this.destinationPoint3 = destinationPoint3;
	}

	public JobPointInfo getdestinationPoint4() {
		return destinationPoint4;
	}

	public void setdestinationPoint4(JobPointInfo destinationPoint4) {
		this.destinationPoint4 = destinationPoint4;
	}

	/**
	 * These three dereference the destination points without a null check, so the job's points
	 * must have been set by Init, updateJob or the setters.
	 */
	public boolean HasDestinationAddress2() {
		return destinationPoint2.hasAddress();
	}

	public boolean HasDestinationAddress3() {
		return destinationPoint3.hasAddress();
	}

	public boolean HasDestinationAddress4() {
		return destinationPoint4.hasAddress();
	}

	public double get_totalFare() {
		return _totalFare;
	}

	/**
	 * Booked miles times the chosen per-mile rate, with no bands, minimum fare or mobile distance
	 * applied.
	 */
	public double getFareForMiles() {
		return _pricingMiles * getPriceRate();
	}

	public void set_totalFare(double _totalFare) {
		this._totalFare = _totalFare;
	}

	public String get_contactNo() {
		return _contactNo;
	}

	public void set_contactNo(String _contactNo) {
		this._contactNo = _contactNo;
	}

	public String get_comments() {
		return _comments;
	}

	public void set_comments(String _comments) {
		this._comments = _comments;
	}

	public String get_jobStatus() {
		return _jobStatus;
	}

	public void set_jobStatus(String _jobStatus) {
		this._jobStatus = _jobStatus;
	}

	public Date get_jobTime() {
		return _jobTime;
	}

	public void set_jobTime(Date _jobTime) {
		this._jobTime = _jobTime;
	}

	public String get_vehicleType() {
		return _vehicleType;
	}

	public void set_vehicleType(String _vehicleType) {
		this._vehicleType = _vehicleType;
	}

	public int get_suitCases() {
		return _suitCases;
	}

	public void set_suitCases(int _suitCases) {
		this._suitCases = _suitCases;
	}

	public int get_passengers() {
		return _passengers;
	}

	public void set_passengers(int _passengers) {
		this._passengers = _passengers;
	}

	public String get_paymentType() {
		return _paymentType;
	}

	public void set_paymentType(String _paymentType) {
		this._paymentType = _paymentType;
	}

	public boolean isAccountJob() {
		return _isAccountJob;
	}

	public void set_isAccountJob(boolean _isAccountJob) {
		this._isAccountJob = _isAccountJob;
	}

	public double get_pricingMiles() {
		return _pricingMiles;
	}

	public void set_pricingMiles(double _pricingMiles) {
		this._pricingMiles = _pricingMiles;
	}

	public int get_waitTime() {
		return _waitTime;
	}

	public void set_waitTime(int _waitTime) {
		this._waitTime = _waitTime;
	}

	public double get_AccountRate() {
		return _AccountRate;
	}

	public void set_AccountRate(double _AccountRate) {
		this._AccountRate = _AccountRate;
	}

	public double get_AccountSurCharge() {
		return _AccountSurCharge;
	}

	public void set_AccountSurCharge(double _AccountSurCharge) {
		this._AccountSurCharge = _AccountSurCharge;
	}

	public String get_customerEmail() {
		return _customerEmail;
	}

	public double get_AccountMinFare() {
		return _AccountMinFare;
	}

	public void set_AccountMinFare(double _AccountMinFare) {
		this._AccountMinFare = _AccountMinFare;
	}

	public double get_AccountMiles() {
		return _AccountMiles;
	}

	public void set_AccountMiles(double _AccountMiles) {
		this._AccountMiles = _AccountMiles;
	}

	public double get_AccountDrop() {
		return _AccountDrop;
	}

	public void set_AccountDrop(double _AccountDrop) {
		this._AccountDrop = _AccountDrop;
	}

	public double get_AccountWait() {
		return _AccountWait;
	}

	public void set_AccountWait(double _AccountWait) {
		this._AccountWait = _AccountWait;
	}

	public double get_DriverRate() {
		return _DriverRate;
	}

	public void set_DriverRate(double _DriverRate) {
		this._DriverRate = _DriverRate;
	}

	public double get_DriverSurCharge() {
		return _DriverSurCharge;
	}

	public void set_DriverSurCharge(double _DriverSurCharge) {
		this._DriverSurCharge = _DriverSurCharge;
	}

	public double get_DriverMinFare() {
		return _DriverMinFare;
	}

	public void set_DriverMinFare(double _DriverMinFare) {
		this._DriverMinFare = _DriverMinFare;
	}

	public double get_DriverMiles() {
		return _DriverMiles;
	}

	public void set_DriverMiles(double _DriverMiles) {
		this._DriverMiles = _DriverMiles;
	}

	public double get_DriverDrop() {
		return _DriverDrop;
	}

	public void set_DriverDrop(double _DriverDrop) {
		this._DriverDrop = _DriverDrop;
	}

	public double get_DriverWait() {
		return _DriverWait;
	}

	public void set_DriverWait(double _DriverWait) {
		this._DriverWait = _DriverWait;
	}

	public boolean isVIPJob() {
		return _IsVIPJob;
	}

	public void set_IsVIPJob(boolean _IsVIPJob) {
		this._IsVIPJob = _IsVIPJob;
	}

	public double get_WaitCost() {
		return _WaitCost;
	}

	public void set_WaitCost(double _WaitCost) {
		this._WaitCost = _WaitCost;
	}

	public double get_Surcharge() {
		return _Surcharge;
	}

	public void set_Surcharge(double _Surcharge) {
		this._Surcharge = _Surcharge;
	}

	public double get_MobileCCSurcharge() {
		return _MobileCCSurcharge;
	}

	public void set_MobileCCSurcharge(double _MobileCCSurcharge) {
		this._MobileCCSurcharge = _MobileCCSurcharge;
	}

	public boolean is_DriveAsDirected() {
		return _DriveAsDirected;
	}

	public void set_DriveAsDirected(boolean _DriveAsDirected) {
		this._DriveAsDirected = _DriveAsDirected;
	}

	public boolean is_CCPayOnPDA() {
		return _CCPayOnPDA;
	}

	public void set_CCPayOnPDA(boolean _CCPayOnPDA) {
		this._CCPayOnPDA = _CCPayOnPDA;
	}

	public String get_RingOrCall() {
		return _RingOrCall;
	}

	public void set_RingOrCall(String _RingOrCall) {
		this._RingOrCall = _RingOrCall;
	}

	public int get_extraWaiting() {
		return _extraWaiting;
	}

	public void set_extraWaiting(int _extraWaiting) {
		this._extraWaiting = _extraWaiting;
	}

	public long get_startExtraWaitingTime() {
		return _startExtraWaitingTime;
	}

	public void set_startExtraWaitingTime(long _startExtraWaitingTime) {
		this._startExtraWaitingTime = _startExtraWaitingTime;
	}

	public boolean is_IsExtraWaitingTimeStarted() {
		return _IsExtraWaitingTimeStarted;
	}

	public void set_IsExtraWaitingTimeStarted(boolean _IsExtraWaitingTimeStarted) {
		this._IsExtraWaitingTimeStarted = _IsExtraWaitingTimeStarted;
	}

	/**
	 * Destination 1 is not consulted: the job counts as multi-drop only when destination 2, 3 or 4
	 * has an address.
	 */
	public boolean HasMultipleDestinations() {
		return HasDestinationAddress2() || HasDestinationAddress3()
				|| HasDestinationAddress4();
	}

	/**
	 * Counting starts at 1 for destination 1 and adds one for each later destination with an
	 * address, so a job with only destination 3 set gives 2.
	 */
	public int DestinationsCount() {
		int count = 1;
		if (HasDestinationAddress2())
			count++;
		if (HasDestinationAddress3())
			count++;
		if (HasDestinationAddress4())
			count++;
		return count;
	}

	/**
	 * Gives 24-hour hours and minutes, zero-padded, so a time of 9:05 pm returns 21:05.
	 */
	public String getJobTimeString() {
		Formatter formatter = new Formatter();
		String time = formatter.format("%tH:%tM", _jobTime, _jobTime)
				.toString();
		formatter.close();
		return time;
	}

	public double getAgentFee() {
		return _agentfee;
	}

	public void setAgentFee(int _agentfee) {
		this._agentfee = _agentfee;
	}

	/**
	 * These six getters return the account rate set for account jobs and the driver set for all
	 * others.
	 */
	public double getPriceRate() {
		return isAccountJob() ? get_AccountRate() : get_DriverRate();
	}
	
	public double getSurChargeRate() {
		return isAccountJob() ? get_AccountSurCharge():get_DriverSurCharge(); 
	}

	public double getMinFareRate() {
		return isAccountJob() ? get_AccountMinFare() : get_DriverMinFare();
	}

	public double getMilesRate() {
		return isAccountJob() ? get_AccountMiles() : get_DriverMiles();
	}

	public double getDropRate() {
		return isAccountJob() ? get_AccountDrop() : get_DriverDrop();
	}

	public double getWaitRate() {
		return isAccountJob() ? get_AccountWait() : get_DriverWait();
	}

	/**
	 * Builds airline-flight(origin), leaving out null parts except the dash, and doubles every &
	 * in the result; airline XY, flight 12 and no origin give XY-12.
	 */
	public String getFlightDetails() {
		String details = (_airLine == null ? "" : _airLine) + "-"
				+ (_flightNo == null ? "" : _flightNo)
				+ (_arrFrom != null ? "(" + _arrFrom + ")" : "");
		details = details.replace("&", "&&");
		return details;
	}

	/**
	 * Returns the street address of the highest-numbered destination from 2 to 4 that has an
	 * address, or an empty string when only destination 1 exists.
	 */
	public String getLastDestinationAddress() {
		if (HasMultipleDestinations()) {
			if (HasDestinationAddress4())
				return destinationPoint4.getStreetAddress();
			else if (HasDestinationAddress3())
				return destinationPoint3.getStreetAddress();
			else if (HasDestinationAddress2())
				return destinationPoint2.getStreetAddress();
		}
		return "";
	}

	/**
	 * All three parts must be non-null. Each is trimmed, they are joined by single spaces and
	 * every & is doubled, so an empty street number leaves a leading space.
	 */
	public String FormatAddess(String streetNo, String street, String suburb) {
		return (streetNo.trim() + " " + street.trim() + " " + suburb.trim())
				.replace("&", "&&");
	}

	/**
	 * A JSON error is thrown, but an id of 0 or less gives a mostly empty job rather than an
	 * error.
	 */
	public static Job parseJob(String json) throws JSONException {
		return new Job(json);
	}

	/**
	 * Seconds waited. While the extra timer runs, this is the time since it started plus the
	 * stored extra seconds; otherwise it is the larger of the booked wait and the stored extra
	 * seconds. With a 5-minute booking: stopped with 420 stored gives 420, stopped with 0 stored
	 * gives 300, and running for 90 s with 420 stored gives 510.
	 */
	public int getTotalWaitingTimeInSec() {
		int wait = 0;
		if (is_IsExtraWaitingTimeStarted()) {
			wait = (int) ((System.currentTimeMillis() - get_startExtraWaitingTime()) / 1000)
					+ get_extraWaiting();
		} else {
			wait = 60 * get_waitTime();
			wait = wait < get_extraWaiting() ? get_extraWaiting() : wait;
		}

		return wait;
	}

	/**
	 * Total wait minus the booked wait. This can be negative while a running timer has counted
	 * less than the booking: 120 s against a 5-minute booking gives -180.
	 */
	public int getAdditionalWaitTimeInSec() {
		int wait = 0;
		int totalWaitTimeInSec = getTotalWaitingTimeInSec();

		wait = totalWaitTimeInSec - 60 * get_waitTime();
		return wait;
	}

	/**
	 * Fixed waiting cost from key WC plus the charge for time beyond the booked wait.
	 */
	public double getTotalWaitingCost() {
		return get_WaitCost() + getAdditionalWaitingCost();
	}

	/**
	 * Charges only the time beyond the booked wait, in whole minutes at the wait rate. With 5
	 * minutes booked, 430 s waited and a rate of 0.5, the 130 s over are 2 minutes and 10 s,
	 * charged as 3 minutes, which gives 1.5.
	 */
	public double getAdditionalWaitingCost() {
		double result = 0;
		int totalWaitTimeInSec = getTotalWaitingTimeInSec();

		if (totalWaitTimeInSec == 0)
			return result;
		else {
			if (60 * get_waitTime() < totalWaitTimeInSec) {
				int waitTime = totalWaitTimeInSec - 60 * get_waitTime();
				int remin = waitTime / 60;
				// a started minute is charged as a full minute
				if (waitTime % 60 > 0)
					remin = remin + 1;
				result = remin * getWaitRate();
				return ClientData.round(result, 2);
			} else
				return result;
		}

	}
	
	public double get_extraCharges() {
		return _extraCharges;
	}

	public void set_extraCharges(double _extraCharges) {
		this._extraCharges = _extraCharges;
	}

    public double get_updatedFare() {
        return _updatedFare;
    }

    public void set_updatedFare(double _updatedFare) {
        this._updatedFare = _updatedFare;
    }

    public String getWaitPaymentMode() {
		return waitPaymentMode;
	}

	public void setWaitPaymentMode(String waitPaymentMode) {
		this.waitPaymentMode = waitPaymentMode;
	}

	/**
	 * Up to getMilesRate() miles the minimum fare is charged flat. Beyond that, the minimum fare
	 * plus the banded price of the extra miles is charged, rounded to 2 places and never below the
	 * minimum fare. With min fare 10, miles rate 3, price rate 2, bands (0,0), (5,0.2), (9,0.3) and 15
	 * total miles, the 12 extra miles cost 22.3, giving 32.3.
	 */
	public double getTotalMileageCost() {
        double total = getTotalMiles();
        if(total <= getMilesRate())
            return getMinFareRate();
        else {
            double additionalMilesCost = 0.0;
            // The job's own bands (from the server, or the company's for its vehicle type).
            ArrayList<DiscountItem> items = discountItems;
            additionalMilesCost = ClientData.round(getMinFareRate()+getDiscountPrice(getPriceRate(), (getTotalMiles()-getMilesRate()), items), 2);
            // The floor matters when a band's price exceeds the rate, which makes that band's
            // miles negative and can pull the sum under the minimum fare.
            return additionalMilesCost <= getMinFareRate()?getMinFareRate()
                    :additionalMilesCost;
        }
    }

    /**
     * Prices distance miles band by band. Band i runs from its start mile to the next band's start
     * at rate minus its price per mile, and the last band covers everything past its start; an
     * empty list gives 0. With rate 2, bands (0,0), (5,0.2), (9,0.3) and 7 miles, the first 5
     * miles cost 10 and the next 2 cost 3.6, so the early return gives 13.6.
     */
    public double getDiscountPrice(double rate, double distance, ArrayList<DiscountItem> rateList) {

        double tempMile, remainMile = distance;
        double price = 0.0;
        for(int i=0; i<rateList.size(); ++i) {
            if((i+1) < rateList.size()) {
                tempMile = (rateList.get((i+1)).getMiles()-rateList.get(i).getMiles());
                // A band no longer than the miles still left is consumed whole; otherwise the
                // remaining miles end inside this band and the price is returned at once.
                if (tempMile <= remainMile) {
                    price += (rate - rateList.get(i).getPrice()) * tempMile;

                    remainMile -= tempMile;

                } else
                    return price + remainMile * (rate - rateList.get(i).getPrice());
            } else {
                // The last band uses distance minus its start mile; this equals the miles still
                // left when the first band starts at 0, which Init makes sure of.
                price += (distance - rateList.get(i).getMiles()) * (rate - rateList.get(i).getPrice());
                break;
            }
        }

        return price;

    }

    /**
     * Type 2 multiplies the stored price by getTotalMileageCost, so 0.1 against a mileage cost of
     * 32.3 gives 3.23; any other type returns the price as a fixed sum. getFinalTotalFare adds it
     * only for drive-as-directed jobs.
     */
    public double getHolidayCharges() {

		return get_HolidayChargesType() == 2 ? 
				get_HolidayChargesPrice() * getTotalMileageCost() 
				: get_HolidayChargesPrice();
	}
	
	/**
	 * Drive-as-directed jobs add the device-measured distance before rounding, so 12.5 booked plus
	 * 3.256 measured gives 15.76.
	 */
	public double getTotalMiles() {
		
		return this.is_DriveAsDirected() ? 
				ClientData.round(get_pricingMiles() + getTotalMobileDistance(), 2)
				: ClientData.round(get_pricingMiles(), 2);
	}

	public double getTotalMobileDistance() {
		return TotalMobileDistance;
	}

	public void setTotalMobileDistance(double totalMobileDistance) {
		TotalMobileDistance = totalMobileDistance;
	}

	/**
	 * Only stored and returned here; getFinalTotalFare does not read it.
	 */
	public double getMobileTotalFare() {
		return MobileTotalFare;
	}

	/**
	 * For drive-as-directed jobs the fare is mileage plus extra waiting, extras and holiday
	 * charges; for other jobs it is the booked fare plus extra waiting and extras. The fixed WC
	 * waiting cost, the surcharge and the agent fee are not added here. A booked fare of 20 with
	 * 1.5 extra waiting and 2 in extras gives 23.5.
	 */
	public double getFinalTotalFare() {
        double fare = get_updatedFare();
        if(fare > 0) {
            return fare;
        }
        else {
            if (is_DriveAsDirected()) {
                fare = getTotalMileageCost() + getAdditionalWaitingCost() + get_extraCharges() + getHolidayCharges();
                return ClientData.round(fare, 2);
            } else {
                fare = get_totalFare() + getAdditionalWaitingCost() + get_extraCharges();
                return ClientData.round(fare, 2);
            }
        }
	}

	public void setMobileTotalFare(double mobileTotalFare) {
		MobileTotalFare = mobileTotalFare;
	}

	public double getMobileCreditCardSurcharge() {
		return MobileCreditCardSurcharge;
	}

	public void setMobileCreditCardSurcharge(double mobileCreditCardSurcharge) {
		MobileCreditCardSurcharge = mobileCreditCardSurcharge;
	}

	public int getCurrentJobDestination() {
		return currentJobDestination;
	}

	public void setCurrentJobDestination(int currentJobDestination) {
		this.currentJobDestination = currentJobDestination;
	}

	public JobPointInfo getCurrentJobPoint() {
		return currentJobPoint;
	}

	public void setcurrentJobPoint(JobPointInfo currentJobPoint) {
        this.currentJobPoint = currentJobPoint;
    }

	/**
	 * Returns true for a payment type of exactly "Credit Card" that is not paid on the device,
	 * when no extra waiting or extra charges have built up, whatever the stored flag says;
	 * otherwise it returns the stored flag.
	 */
	public boolean isCreditCardCharged() {
		if(get_paymentType().equals("Credit Card") && !is_CCPayOnPDA()
				&& get_extraWaiting() == 0 && get_extraCharges() == 0) {
			return true;
		}
		return isCreditCardCharged;
	}

	public void setCreditCardCharged(boolean isCreditCardCharged) {
		this.isCreditCardCharged = isCreditCardCharged;
	}

    public Bundle getCurrentState() {
        return currentState;
    }
    public void setCurrentState(Bundle currentState) {
        this.currentState = currentState;
    }

    /**
     * Prints only the id, so two different jobs with the same id print alike.
     */
    @Override
	public String toString() {
		return String.valueOf(_Id);
	}

    /**
     * Build a string of all field and their values
     *
     * @return Field value string for the calling object
     */
    public String printJob() {
        StringBuilder result = new StringBuilder();
        String newLine = System.getProperty("line.separator");

        result.append( this.getClass().getName() );
        result.append( " Object {" );
        result.append(newLine);

        //determine fields declared in this class only (no fields of superclass)
        Field[] fields = this.getClass().getDeclaredFields();

        //print field names paired with their values
        for (Field field : fields ) {
            result.append("  ");
            try {
                result.append( field.getName() );
                result.append(": ");
                //requires access to private field:
                result.append( field.get(this) );
            } catch ( IllegalAccessException ex ) {
                System.out.println(ex);
            }
            result.append(newLine);
        }
        result.append("}");

        return result.toString();
    }
}
