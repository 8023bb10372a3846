/*
 * Holds the shared-preferences file name and key strings shared by the activity and the location
 * service, plus the Firebase address both components write under.
 */
package eu.pelvivo.shareloc;

public class Configuration {
    public static final String SESSION_ID_KEY = "SESSION_ID_KEY";
    public static final String PREFS_NAME = "SharelocPrefsFile";
    public static final String LOCATION_SERVICE_STARTED_KEY = "LOCATION_SERVICE_STARTED_KEY";
    public static final String LOCATION_SERVICE_LATITUDE_KEY = "LOCATION_SERVICE_LATITUDE_KEY";
    public static final String LOCATION_SERVICE_LONGTITUDE_KEY = "LOCATION_SERVICE_LONGTITUDE_KEY";
    /**
     * Read once, when the class is first loaded, from the system property shareloc.firebase.url;
     * the literal default is used when that property is unset.
     */
    public static final String FIREBASE_URL = System.getProperty("shareloc.firebase.url", "https://<FIREBASE_APP_ID>.firebaseio.com/sessions");
}
