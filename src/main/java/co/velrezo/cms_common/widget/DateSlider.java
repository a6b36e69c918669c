package co.velrezo.cms_common.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Calendar;

/**
 * A dialog that lets the user pick a date with the view a subclass supplies, then reports it
 * through OnDateSetListener when Set is pressed. Cancel closes it without a report.
 */
public abstract class DateSlider extends Dialog {

    public interface OnDateSetListener {
        void onDateSet(DateSlider view, Calendar selectedDate);
    }

    private final OnDateSetListener onDateSetListener;

    /**
     * The selection; a copy of the initial time, so the caller's Calendar is never changed.
     */
    protected final Calendar mTime;

    public DateSlider(Context context, OnDateSetListener onDateSetListener, Calendar initialTime) {
        super(context);
        this.onDateSetListener = onDateSetListener;
        this.mTime = (Calendar) initialTime.clone();
    }

    /**
     * The picker, built in code; it keeps mTime up to date as the user scrolls.
     */
    protected abstract View createSliderView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(createSliderView(), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);

        Button setButton = new Button(context);
        setButton.setText(android.R.string.ok);
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDateSetListener != null) {
                    onDateSetListener.onDateSet(DateSlider.this, (Calendar) mTime.clone());
                }
                dismiss();
            }
        });

        Button cancelButton = new Button(context);
        cancelButton.setText(android.R.string.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        buttons.addView(setButton, half);
        buttons.addView(cancelButton, new LinearLayout.LayoutParams(half));
        root.addView(buttons, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(root);
    }
}
