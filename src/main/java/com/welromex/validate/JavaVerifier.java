package com.welromex.validate;

import java.io.BufferedReader;
import java.io.File;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.Properties;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.saxon.Version;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DateValue;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
* The JavaVerifier.java class is a subclass of PlatformVerifier that does the license key verification
* on the Java platform, as DotNetVerifier does on .NET.
*/

public final class JavaVerifier extends PlatformVerifier {

    /**
     * Modulus and exponent of the public RSA key used to check the license file's signature: the
     * key of DotNetVerifier.
     */
    private String MODULUS =
            "3UsHs696nGvsLRgs9ToQLD1SETexbBt05NDE4o2J3y+5QnfMcmT6oPohYBC1" +
            "EcW4OtIsIEmU0b3Rvjhdhyzq9eA2Hz6bdvQjBQGr/x/E/6Tbwh87yHTLz81s" +
            "WgMwgRe6K8+JdCAnaU+PMSo5DN6CidZIbDuExE/+5e35TKrfx20=";
    private String EXPONENT = "AQAB";

    public JavaVerifier() {
    }

    /**
    * Verify digital signature on license key file
    */

    public void loadLicense() {

        // Replaced on every call, so properties from an earlier load are discarded.
        features = new Properties();

        String saxonHome = System.getenv("SAXON_HOME");

        // SAXON_HOME is needed to locate the license file
        if (saxonHome == null) {
            throw new RuntimeException("Environment variable SAXON_HOME is not set: cannot read license file");
        }

        File file = new File(new File(saxonHome, "bin"), "saxon-license.xml");
        // Falls back to the working directory; the error names both paths tried.
        if (!file.exists()) {
            File file2 = new File(System.getProperty("user.dir"), "saxon-license.xml");
            if (!file2.exists()) {
                throw new RuntimeException("Error: license file saxon-license.xml not found. Tried in " +
                        file + " and in " + file2);
            }
            file = file2;
        }
        verify(new InputSource(file.toURI().toString()));
    }

    /**
    * Check the signature and date of a license document, putting its properties into features
    */

    private void verify(InputSource source) {
        Document licenseDoc;
        PublicKey key;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            licenseDoc = factory.newDocumentBuilder().parse(source);
            key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                    new BigInteger(1, Base64.getDecoder().decode(MODULUS)),
                    new BigInteger(1, Base64.getDecoder().decode(EXPONENT))));
        } catch (Exception err) {
            throw new RuntimeException("Error: cannot read license file: " + err.getMessage());
        }

        Node signatureElement;
        XMLSignature signature;
        try {
            // Only the first xmldsig Signature element is used.
            signatureElement = licenseDoc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
            signature = XMLSignatureFactory.getInstance("DOM").
                        unmarshalXMLSignature(new DOMStructure(signatureElement));
        } catch (Exception err) {
            throw new RuntimeException("Error: no signature found in license file.");
        }

        boolean valid;
        try {
            valid = signature.validate(new DOMValidateContext(key, signatureElement));
        } catch (Exception err) {
            valid = false;
        }

        if (valid) {
            // put properties from license file into properties object
            NodeList leaves = licenseDoc.getDocumentElement().getChildNodes();
            for (int p=0; p<leaves.getLength(); p++) {
                Node leaf = leaves.item(p);
                // Each element's local name becomes a property key with its text as value.
                if (leaf.getNodeType() == Node.ELEMENT_NODE) {
                    features.setProperty(leaf.getLocalName(), leaf.getTextContent());
                }
            }

            // check validity in date
            try {
                String issued = (String)features.getProperty("Issued");
                DateValue issuedDate = new DateValue(issued + 'Z');
                DateValue thisVersion = new DateValue(Version.getReleaseDate() + 'Z');
                // The release date may be at most 366 days after Issued.
                if (thisVersion.subtract(issuedDate, null).getLengthInSeconds() > 3600*24*366) {
                    throw new RuntimeException("The installed license does not cover this Saxon version");
                }
            } catch (XPathException e) {
                throw new RuntimeException("Invalid date in license file");
            }

        } else {
            throw new RuntimeException("Error: signature found in license file is invalid.");
        }
    }

    /**
    * Here we validate the OEM license key
     * @param reader
     * @throws java.lang.IllegalArgumentException
    */

    public void supplyLicenseKey(BufferedReader reader) {
        try {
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
        features = null;
        throw new IllegalArgumentException("License key supplied is not a valid OEM license key");
    }

    /**
    * Read a supplied license key the way loadLicense reads the license file
    */

    private void configure(BufferedReader reader) {
        features = new Properties();
        verify(new InputSource(reader));
    }

}
