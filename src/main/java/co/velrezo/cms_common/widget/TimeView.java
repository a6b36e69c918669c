package co.velrezo.cms_common.widget;

/**
 * A view that shows one time slot.
 */
public interface TimeView {

    void setVals(TimeObject tObj);

    void setVals(TimeView who);

    long getStartTime();

    long getEndTime();

    String getTimeText();

    boolean isOutOfBounds();

    void setOutOfBounds(boolean val);
}
