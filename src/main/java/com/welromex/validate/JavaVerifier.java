/*
 * Loads and verifies a signed XML license on the Java platform. loadLicense finds the file under
 * SAXON_HOME/bin or in the working directory, while configure takes a reader. Both reset features
 * and call verify. verify parses the document, checks its XML digital signature against the
 * embedded RSA public key, copies the root's child elements into features, and then checks the
 * issue date through checkIssued. Every failure surfaces as a RuntimeException carrying a message.
 */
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
    /**
     * Base64 text, decoded like the modulus into an unsigned integer.
     */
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

        // First candidate: saxon-license.xml in the bin directory under SAXON_HOME.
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
        // Passed as a file URI, so the parser opens the file itself and has a base URI for it.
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
            // BigInteger(1, bytes) reads the decoded bytes as a positive number, so a leading high
            // bit is not taken as a sign.
            key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                    new BigInteger(1, Base64.getDecoder().decode(MODULUS)),
                    new BigInteger(1, Base64.getDecoder().decode(EXPONENT))));
        } catch (Exception err) {
            // Parse errors and key errors get the same message, and only the cause's message is
            // kept.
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
            // An exception during validation is treated the same as a signature that does not
            // match.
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
            checkIssued();

        } else {
            throw new RuntimeException("Error: signature found in license file is invalid.");
        }
    }

    /**
    * Read a supplied license key the way loadLicense reads the license file
    */

    protected void configure(BufferedReader reader) {
        // Reset before verify, so properties from an earlier license cannot survive a failed
        // check.
        features = new Properties();
        verify(new InputSource(reader));
    }

}
