/*
 * Locates a signed XML license, either in the bin folder under the SAXON_HOME environment variable
 * or in the working directory, or takes its text from a reader in configure. The license's XML
 * digital signature is checked against the embedded RSA public key. Only if the check passes are
 * the document element's child elements copied into features, after which checkIssued is called.
 * Both entry points start from a new features object and end in verify.
 */
package com.welromex.validate;

import cli.System.Environment;
import cli.System.Security.Cryptography.RSACryptoServiceProvider;
import cli.System.Security.Cryptography.Xml.SignedXml;
import cli.System.Xml.XmlDocument;
import cli.System.Xml.XmlElement;
import cli.System.Xml.XmlNode;
import cli.System.Xml.XmlNodeList;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
* The DotNetVerifier.java class is a subclass of PlatformVerifier that does the license key verification
* on the .NET platform.
*
*
*/

public final class DotNetVerifier extends PlatformVerifier {

    /**
     * RSA public key in the XML key-value form that FromXmlString reads in verify.
     */
    private String KEY =
        "<RSAKeyValue>" +
            "<Modulus>" +
                "3UsHs696nGvsLRgs9ToQLD1SETexbBt05NDE4o2J3y+5QnfMcmT6oPohYBC1" +
                "EcW4OtIsIEmU0b3Rvjhdhyzq9eA2Hz6bdvQjBQGr/x/E/6Tbwh87yHTLz81s" +
                "WgMwgRe6K8+JdCAnaU+PMSo5DN6CidZIbDuExE/+5e35TKrfx20="  +
            "</Modulus>" +
            "<Exponent>AQAB</Exponent>" +
        "</RSAKeyValue>";


    public DotNetVerifier() {
    }

    /**
    * Verify digital signature on license key file
    */

    public void loadLicense( ) {

        features = new Properties();

        String saxonHome = Environment.GetEnvironmentVariable("SAXON_HOME");

        // SAXON_HOME is needed to locate the license file
        if (saxonHome==null) {
            throw new RuntimeException("Environment variable SAXON_HOME is not set: cannot read license file");            
        }

        String dir = saxonHome;

        String fileName = "/saxon-license.xml";

        // Both branches point into bin: "C:\x" gives "C:\x/bin/saxon-license.xml", while "C:\x\"
        // gives "C:\x\bin/saxon-license.xml".
        if (!dir.endsWith("/") && !dir.endsWith("\\")) {
            fileName = "/bin" + fileName;
        } else {
            dir += "bin";
        }
        File file = new File(dir + fileName);
        // Falls back to the working directory, joined with a backslash; the error names both paths
        // tried.
        if (!file.exists()) {
            String dir2 = System.getProperty("user.dir");
            String file2 = dir2 + "\\" + "saxon-license.xml";
            if (!new File(file2).exists()) {
                throw new RuntimeException("Error: license file saxon-license.xml not found. Tried in " +
                        dir + fileName + " and in " + file2);
            }
            // Both parts are replaced so that the Load call below reads the fallback file.
            dir = dir2;
            fileName = "\\saxon-license.xml";
            
        }

        XmlDocument licenseDoc = new XmlDocument();
        licenseDoc.Load(dir + fileName);
        verify(licenseDoc);
    }

    /**
    * Check the signature and date of a license document, putting its properties into features
    */

    private void verify(XmlDocument licenseDoc) {
        RSACryptoServiceProvider provider = new RSACryptoServiceProvider();

        provider.FromXmlString(KEY);

        SignedXml signedXml = new SignedXml(licenseDoc);
        // Only the first Signature element in the xmldsig namespace is used; any failure here,
        // including none being present, is reported as a missing signature.
        try {
            XmlNodeList nodeList = licenseDoc.
                        GetElementsByTagName("Signature", "http://www.w3.org/2000/09/xmldsig#");
            signedXml.LoadXml((XmlElement)nodeList.Item(0));
        } catch (Exception err) {
            throw new RuntimeException("Error: no signature found in license file.");
        }

        // Nothing is copied into features unless the signature verifies with the embedded key.
        if (signedXml.CheckSignature(provider)) {
            // put properties from license file into properties object
            XmlNodeList leaves = ((XmlNode)licenseDoc.get_DocumentElement())
                .get_ChildNodes();
            for (int p=0; p<leaves.get_Count(); p++) {
                XmlNode leaf = leaves.Item(p);
                String name = leaf.get_Name();
                // Names starting with "#" mark non-element nodes such as text or comments, which
                // are skipped. Keys use the local name, so a repeated name keeps the last value.
                if ( !(name.startsWith("#")) ) {
                    String value = leaf.get_InnerText();
                    features.setProperty(leaf.get_LocalName(), value);
                }
            }

            // check validity in date
            checkIssued();

        } else {
            throw new RuntimeException("Error: signature found in license file is invalid.");
        }
    }

    /**
     * Lines are rejoined with '\n' before parsing, and a read failure becomes an
     * IllegalArgumentException.
     */
    protected void configure(BufferedReader reader) {
        StringBuffer key = new StringBuffer();
        try {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                key.append(line).append('\n');
            }
        } catch (IOException err) {
            throw new IllegalArgumentException("Cannot read the license key supplied: " + err.getMessage());
        }
        features = new Properties();
        XmlDocument licenseDoc = new XmlDocument();
        licenseDoc.LoadXml(key.toString());
        verify(licenseDoc);
    }

}
