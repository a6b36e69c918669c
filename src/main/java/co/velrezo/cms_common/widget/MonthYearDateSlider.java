/*
 * Builds two NumberPickers side by side, one for the month with labels such as "03 Mar" and one
 * for the year. Each scroll writes straight into the inherited mTime, which the Set button then
 * reports. updateTitle rewrites the dialog title from mTime after each change and once when the
 * view is built.
 */
package co.velrezo.cms_common.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

/**
 * A month and year picker (e.g. a card's expiry). Years run from the initial year to
 * YEARS_AHEAD years after it. The reported Calendar is the first day of the chosen month.
 */
public class MonthYearDateSlider extends DateSlider {

    /**
     * Sets the year picker's upper bound: an initial year Y offers Y through Y+20, which is 21
     * choices.
     */
    private static final int YEARS_AHEAD = 20;

    public MonthYearDateSlider(Context context, OnDateSetListener onDateSetListener, Calendar initialTime) {
        super(context, onDateSetListener, initialTime);
        // Day 1 exists in every month, so changing the month never rolls into the next one.
        mTime.set(Calendar.DAY_OF_MONTH, 1);
    }

    @Override
    protected View createSliderView() {
        Context context = getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);

        NumberPicker monthPicker = new NumberPicker(context);
        String[] months = new String[12];
        // Short month names in the device's locale. Index 0 is January, matching Calendar.MONTH,
        // which is zero-based.
        String[] monthNames = DateFormatSymbols.getInstance(Locale.getDefault()).getShortMonths();
        for (int i = 0; i < 12; i++) {
            // i is zero-based, so i+1 gives the calendar month number; for example, i=2 shows "03
            // Mar" in English.
            months[i] = String.format(Locale.getDefault(), "%02d %s", i + 1, monthNames[i]);
        }
        monthPicker.setMinValue(0);
        monthPicker.setMaxValue(11);
        monthPicker.setDisplayedValues(months);
        // Picker values 0 to 11 equal the Calendar.MONTH values, so no conversion is needed in
        // either direction.
        monthPicker.setValue(mTime.get(Calendar.MONTH));
        monthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                mTime.set(Calendar.MONTH, newVal);
                updateTitle();
            }
        });

        NumberPicker yearPicker = new NumberPicker(context);
        int year = mTime.get(Calendar.YEAR);
        // Years before the initial year cannot be picked.
        yearPicker.setMinValue(year);
        yearPicker.setMaxValue(year + YEARS_AHEAD);
        yearPicker.setValue(year);
        // Wrapping is off, so scrolling past the last year does not jump back to the first.
        yearPicker.setWrapSelectorWheel(false);
        yearPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                mTime.set(Calendar.YEAR, newVal);
                updateTitle();
            }
        });

        layout.addView(monthPicker);
        layout.addView(yearPicker);
        updateTitle();
        return layout;
    }

    private void updateTitle() {
        // %tB and %tY each consume one mTime argument, giving the full month name and the
        // four-digit year in the device locale.
        setTitle(String.format(Locale.getDefault(), "%tB %tY", mTime, mTime));
    }
}
