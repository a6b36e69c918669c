package co.velrezo.mobile.data;

/**
 * The card payment sent to the server (MSG_OC 45). The manual card screen fills the card and
 * address fields, the Stripe screen the payment ids and email; the strings start empty so a field
 * one path leaves unset goes out as "" rather than the text "null".
 */
public class CreditCardInfo {

    public int JobId;
    public String FirstName = "";
    public String LastName = "";
    public String HouseNo = "";
    public String Street = "";
    public String Postcode = "";
    public String City = "";
    public String Country = "";
    public String CreditCardNumber = "";
    public String SecuirtyCode = "";
    public int Month;
    public int Year;
    public double Fare;
    public double Surcharge;
    public double TotalFare;
    public String PaymentMethodId = "";
    public String PaymentIntentId = "";
    public String CustomerEmail = "";
}
