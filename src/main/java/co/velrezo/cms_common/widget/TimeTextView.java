/*
 * A text view that shows a time label and keeps the start and end times of its range, copying all
 * three from a TimeObject or from another TimeView. Its color comes from the style chosen at
 * construction and is dimmed while the view is out of bounds.
 */
package co.velrezo.cms_common.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

public class TimeTextView extends TextView implements TimeView {
	protected long startTime;
	protected long endTime;
	protected boolean isOutOfBounds = false;

	public TimeTextView(Context context, boolean showTimeTop, int textSize) {
		super(context);
		setupView(showTimeTop, textSize);
	}

	protected void setupView(boolean showTimeTop, int textSize) {
		setGravity(Gravity.CENTER);
		setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

		if (showTimeTop) {
			setTypeface(Typeface.DEFAULT_BOLD);
			setTextColor(0xff333333);
		} else {
			setTextColor(0xff666666);
		}
	}

	@Override
	public void setVals(TimeObject tObj) {
		setText(tObj.text);
		startTime = tObj.startTime;
		endTime = tObj.endTime;
	}

	@Override
	public void setVals(TimeView who) {
		setText(who.getTimeText());
		startTime = who.getStartTime();
		endTime = who.getEndTime();
	}

	@Override
	public long getStartTime() {
		return startTime;
	}

	@Override
	public long getEndTime() {
		return endTime;
	}

	@Override
	public String getTimeText() {
		return getText().toString();
	}

	@Override
	public boolean isOutOfBounds() {
		return isOutOfBounds;
	}

	/**
	 * Only a change of state recolors. The bold typeface set by setupView tells which of the two
	 * normal colors to restore.
	 */
	@Override
	public void setOutOfBounds(boolean val) {
		if (val && !isOutOfBounds) {
			setTextColor(0x44666666);
		} else if (!val && isOutOfBounds) {
			setTextColor(getTypeface() == Typeface.DEFAULT_BOLD ? 0xff333333 : 0xff666666);
		}
		isOutOfBounds = val;
	}
}
