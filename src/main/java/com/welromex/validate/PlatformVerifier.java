/*
 * Holds the license properties shared by the platform subclasses, plus the checks common to them.
 * getFeature loads the license lazily, supplyLicenseKey accepts only a verified OEM key through
 * configure, and checkIssued compares the issue date with the release date. A null features means
 * nothing has been loaded yet; an empty one means loading failed and nothing is granted.
 */
package com.welromex.validate;

import java.io.BufferedReader;
import java.util.Properties;

import net.sf.saxon.Version;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DateValue;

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
    * Here we validate the OEM license key
     * @param reader
     * @throws java.lang.IllegalArgumentException
    */

    public void supplyLicenseKey(BufferedReader reader) {
        try {
            // Any failure resets features to null, so a later getFeature tries loadLicense again
            // instead of using a partly filled set.
            configure(reader);
        } catch (RuntimeException err) {
            features = null;
            throw err;
        }
        String company = (String)features.getProperty("Company");

        // Accepted only when the Company property is present and starts with "OEM"; every other
        // case throws, and a refused key grants nothing.
        if (company != null && company.startsWith("OEM")) {
            return;
        }
        // A key whose signature verified but which is not OEM is discarded as well.
        features = null;
        throw new IllegalArgumentException("License key supplied is not a valid OEM license key");
    }

    /**
    * Read a supplied license key the way loadLicense reads the license file, verifying it and
    * putting its properties into features
    */

    protected abstract void configure(BufferedReader reader);

    /**
    * Check that the license, whose properties are in features, covers this version
    */

    protected void checkIssued() {
        try {
            String issued = (String)features.getProperty("Issued");
            // A missing Issued property concatenates to the string nullZ, which is not a date.
            DateValue issuedDate = new DateValue(issued + 'Z');
            DateValue thisVersion = new DateValue(Version.getReleaseDate() + 'Z');
            // The release date may be at most 366 days after Issued (3600*24*366 = 31,622,400
            // seconds). 'Z' gives both dates the same timezone so the subtraction is defined.
            if (thisVersion.subtract(issuedDate, null).getLengthInSeconds() > 3600*24*366) {
                throw new RuntimeException("The installed license does not cover this Saxon version");
            }
        } catch (XPathException e) {
            e.printStackTrace();
            throw new RuntimeException("Invalid date in license file");
        }
    }

    /**
     * Get a property of the license, loading the license on first need. A license that cannot be
     * loaded grants nothing, and the reason is kept for displayLicenseMessage.
     * @return the value of the property, or null if the license does not grant it
     */

    public synchronized String getFeature(String name) {
        // Synchronized so that concurrent first calls load the license only once.
        if (features == null) {
            try {
                loadLicense();
            } catch (RuntimeException err) {
                // A failed load leaves an empty set rather than null, so it is not retried, and
                // every property then reads as null; e.g. with SAXON_HOME unset, failure holds
                // that message.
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
        // Called first so that features is loaded and non-null before the emptiness test.
        String company = getFeature("Company");
        if (features.isEmpty()) {
            System.err.println(failure);
            System.err.println("Running without the schema-aware features");
        } else {
            System.err.println("Using license issued to " + company);
        }
    }
}
