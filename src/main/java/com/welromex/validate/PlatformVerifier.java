package com.welromex.validate;

import java.io.BufferedReader;
import java.util.Properties;

/**
* The PlatformVerifier.java class does the license key verification for one platform, and holds the
* features that the license grants. A license that cannot be found or verified grants none.
*/

public abstract class PlatformVerifier {

    /**
     * The properties of the license, by name; null until the license is loaded or supplied.
     */
    protected Properties features = null;

    /**
     * Why the license could not be loaded, or null
     */
    private String failure = null;

    /**
    * Find the license file, verify its signature and date, and put its properties into features
     * @throws RuntimeException if the license cannot be found or is not valid
    */

    public abstract void loadLicense();

    /**
    * Supply an OEM license key in place of the license file
     * @param reader supplies the license key
     * @throws java.lang.IllegalArgumentException if it is not a valid OEM license key
    */

    public abstract void supplyLicenseKey(BufferedReader reader);

    /**
     * Get a property of the license, loading the license on first need. A license that cannot be
     * loaded grants nothing, and the reason is kept for displayLicenseMessage.
     * @return the value of the property, or null if the license does not grant it
     */

    public synchronized String getFeature(String name) {
        if (features == null) {
            try {
                loadLicense();
            } catch (RuntimeException err) {
                features = new Properties();
                failure = err.getMessage();
            }
        }
        return features.getProperty(name);
    }

    /**
    * Display a message about the license being used, or about why there is none
    */

    public void displayLicenseMessage() {
        String company = getFeature("Company");
        if (features.isEmpty()) {
            System.err.println(failure);
            System.err.println("Running without the schema-aware features");
        } else {
            System.err.println("Using license issued to " + company);
        }
    }
}
