/*
 * Holds a mutable pair of doubles, set at construction and changeable one at a time through the
 * setters. No range is checked, so any double, NaN included, is kept exactly as given.
 */
package eu.pelvivo.shareloc;

/**
 * A latitude/longitude pair. Firebase writes it through its getters, as
 * {"latitude": ..., "longitude": ...}.
 */
public class Coordinates {
    private double latitude;
    private double longitude;

    public Coordinates(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        // Gives text such as (48.1, 11.5), using Java's double formatting, so a zero prints as
        // 0.0.
        return "(" + latitude + ", " + longitude + ")";
    }
}
