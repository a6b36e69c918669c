/*
 * Stand-in for com.stripe.android.view.CardInputWidget of the Stripe Android SDK (see
 * com/stripe/android/Stripe.kt). A plain row of three fields - card number, expiry (MM/YY) and
 * CVC - that hands back the card as PaymentMethodCreateParams once it is complete and valid.
 */
package com.stripe.android.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.stripe.android.model.PaymentMethodCreateParams;

import java.util.Calendar;
import java.util.Locale;

public class CardInputWidget extends LinearLayout {

    private EditText cardNumberEditText;
    private EditText expiryDateEditText;
    private EditText cvcEditText;

    public CardInputWidget(Context context) {
        super(context);
        init(context);
    }

    public CardInputWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CardInputWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        cardNumberEditText = addField(context, "Card number", InputType.TYPE_CLASS_NUMBER, 2f);
        expiryDateEditText = addField(context, "MM/YY",
                InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE, 1f);
        cvcEditText = addField(context, "CVC",
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, 1f);
    }

    private EditText addField(Context context, String hint, int inputType, float weight) {
        EditText editText = new EditText(context);
        editText.setHint(hint);
        editText.setInputType(inputType);
        editText.setSingleLine(true);
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        return editText;
    }

    public void setCardNumber(@Nullable String cardNumber) {
        cardNumberEditText.setText(cardNumber);
    }

    /**
     * month 1-12; year with two or four digits. Shown as MM/YY.
     */
    public void setExpiryDate(int month, int year) {
        expiryDateEditText.setText(String.format(Locale.ROOT, "%02d/%02d", month, year % 100));
    }

    public void setCvcCode(@Nullable String cvcCode) {
        cvcEditText.setText(cvcCode);
    }

    /**
     * The entered card, or null while any field is missing or invalid: the number must have 12-19
     * digits and pass the Luhn check, the expiry must be a real month not yet past, the CVC must
     * have 3 or 4 digits.
     */
    @Nullable
    public PaymentMethodCreateParams getPaymentMethodCreateParams() {
        String number = cardNumberEditText.getText().toString().replaceAll("[\\s-]", "");
        String cvc = cvcEditText.getText().toString().trim();
        String[] expiry = expiryDateEditText.getText().toString().trim().split("/");
        if (!number.matches("\\d{12,19}") || !passesLuhn(number) || !cvc.matches("\\d{3,4}")
                || expiry.length != 2 || !expiry[0].trim().matches("\\d{1,2}")
                || !expiry[1].trim().matches("\\d{2}|\\d{4}")) {
            return null;
        }
        int month = Integer.parseInt(expiry[0].trim());
        int year = Integer.parseInt(expiry[1].trim());
        if (year < 100) {
            year += 2000;
        }
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        int thisMonth = now.get(Calendar.MONTH) + 1;
        if (month < 1 || month > 12 || year < thisYear || (year == thisYear && month < thisMonth)) {
            return null;
        }
        return new PaymentMethodCreateParams(number, month, year, cvc);
    }

    private static boolean passesLuhn(String digits) {
        int sum = 0;
        boolean doubleIt = false;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int digit = digits.charAt(i) - '0';
            if (doubleIt) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubleIt = !doubleIt;
        }
        return sum % 10 == 0;
    }
}
