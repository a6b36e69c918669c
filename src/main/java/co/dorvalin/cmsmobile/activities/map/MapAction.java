package co.dorvalin.cmsmobile.activities.map;

/**
 * What a map screen is opened for: to show the map, or to navigate to a destination.
 */
public enum MapAction {
    Map,
    Navigation
}
