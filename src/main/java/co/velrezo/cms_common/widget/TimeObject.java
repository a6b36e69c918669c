package co.velrezo.cms_common.widget;

/**
 * One time slot: the text shown for it and the start and end of the period it covers, in
 * milliseconds.
 */
public class TimeObject {
    public final CharSequence text;
    public final long startTime;
    public final long endTime;

    public TimeObject(CharSequence text, long startTime, long endTime) {
        this.text = text;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
