package co.velrezo.mobile.locationpoller;

/**
 * Where locations come from: the platform LocationManager or the Google Play services fused
 * provider.
 */
public enum CmsLocationProviderType {
    Android,
    GooglePlayServices
}
