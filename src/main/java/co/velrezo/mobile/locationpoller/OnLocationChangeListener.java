package co.velrezo.mobile.locationpoller;

/**
 * Told of each location result of a location provider. It may be called off the UI thread.
 */
public interface OnLocationChangeListener {

    void LocationChange(LocationPollerResult result);
}
