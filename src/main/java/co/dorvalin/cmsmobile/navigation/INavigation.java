package co.dorvalin.cmsmobile.navigation;

/**
 * A navigation application the driver is sent to. Each method returns true when the application
 * was asked to navigate, false when it could not be started.
 */
public interface INavigation {

    boolean navigateTo(double latitude, double longitude, String label, String callerName);

    boolean navigateTo(String addressLine1, String addressLine2, String postCode, String city,
                       String label, boolean allowRelativeSearch, String callerName);
}
