/*
 * Checks that JavaVerifier and DotNetVerifier grant no feature when the licence is missing or its
 * signature fails, and that both refuse such licences when one is supplied directly. The
 * file-based cases start main in a child JVM through run, because SAXON_HOME can only be set for a
 * new process. Each test gets a fresh TemporaryFolder as that home and matches on the child's
 * combined output.
 */
package com.welromex.validate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VerifierTest {

    /**
     * A licence granting schema-awareness, in date, whose signature is not the licensor's.
     */
    static final String LICENCE = "<license><Company>OEM Example</Company><Issued>2006-01-01</Issued>"
            + "<Schema-Aware>yes</Schema-Aware><Signature xmlns='http://www.w3.org/2000/09/xmldsig#'>"
            + "<SignedInfo><CanonicalizationMethod Algorithm='http://www.w3.org/TR/2001/REC-xml-c14n-20010315'/>"
            + "<SignatureMethod Algorithm='http://www.w3.org/2001/04/xmldsig-more#rsa-sha256'/>"
            + "<Reference URI=''><Transforms><Transform Algorithm='http://www.w3.org/2000/09/xmldsig#enveloped-signature'/>"
            + "</Transforms><DigestMethod Algorithm='http://www.w3.org/2001/04/xmlenc#sha256'/>"
            + "<DigestValue>" + "A".repeat(43) + "=</DigestValue></Reference></SignedInfo>"
            + "<SignatureValue>" + "A".repeat(171) + "=</SignatureValue></Signature></license>";

    /**
     * Each test gets a new empty folder, deleted afterwards, so the missing-licence test never
     * sees the file that another test writes.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Run in a child JVM: ask the verifier named by args[0] ("J" or "N") for a feature, then for
     * its message.
     */
    public static void main(String[] args) {
        PlatformVerifier verifier = args[0].equals("N") ? (PlatformVerifier)new DotNetVerifier() : new JavaVerifier();
        // This is printed first so the test can check the start of the output; a feature that is
        // not granted prints as "null".
        System.out.println(verifier.getFeature("Schema-Aware"));
        verifier.displayLicenseMessage();
    }

    /**
     * Run a main class in a child JVM with SAXON_HOME and the working directory both at home
     */
    static String run(Class main, String arg, File home) throws Exception {
        // The child uses this JVM's java binary and class path, so it runs the same classes;
        // stderr is merged so that messages written there are captured too.
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), main.getName(), arg).directory(home).redirectErrorStream(true);
        builder.environment().put("SAXON_HOME", home.getPath());
        Process process = builder.start();
        // All output is read before waitFor, so the child cannot block on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), "UTF-8");
        // The output is the assertion message, so a child that exits non-zero shows what it
        // printed.
        assertEquals(output, 0, process.waitFor());
        return output;
    }

    @Test
    public void aMissingLicenceGrantsNothing() throws Exception {
        for (String verifier : new String[]{"J", "N"}) {
            String out = run(VerifierTest.class, verifier, dir.getRoot());
            assertTrue(out, out.startsWith("null"));
            assertTrue(out, out.contains("Error: license file saxon-license.xml not found. Tried in "
                    + dir.getRoot() + "/bin/saxon-license.xml"));
        }
    }

    @Test
    public void aLicenceWhoseSignatureDoesNotVerifyGrantsNothing() throws Exception {
        dir.newFolder("bin");
        // The file goes at the path the missing-licence message names, so the verifier finds it
        // and fails on the signature instead.
        Files.writeString(new File(dir.getRoot(), "bin/saxon-license.xml").toPath(), LICENCE);
        for (String verifier : new String[]{"J", "N"}) {
            String out = run(VerifierTest.class, verifier, dir.getRoot());
            assertTrue(out, out.startsWith("null"));
            assertTrue(out, out.contains("Error: signature found in license file is invalid."));
        }
    }

    @Test
    public void aSuppliedKeyIsRefusedUnlessItIsASignedOemKey() {
        PlatformVerifier[] verifiers = {new JavaVerifier(), new DotNetVerifier()};
        for (int i = 0; i < verifiers.length; i++) {
            // the second signature is as long as one made with a 2048-bit key, which the JDK does not check
            for (String licence : new String[]{LICENCE, LICENCE.replace("A".repeat(171) + "=", "A".repeat(342) + "==")}) {
                // LICENCE's SignatureValue is 172 Base64 characters, which is 128 bytes, the size
                // a 1024-bit key gives; the replacement is 344 characters, which is 256 bytes.
                // Both must fail with the same message.
                try {
                    verifiers[i].supplyLicenseKey(new BufferedReader(new StringReader(licence)));
                    // fail throws AssertionError, which is an Error, so the RuntimeException catch
                    // below does not swallow it.
                    fail();
                } catch (RuntimeException e) {
                    assertEquals("Error: signature found in license file is invalid.", e.getMessage());
                }
            }
            try {
                verifiers[i].supplyLicenseKey(new BufferedReader(new StringReader("<license><Company>OEM</Company></license>")));
                fail();
            } catch (RuntimeException e) {
                assertEquals("Error: no signature found in license file.", e.getMessage());
            }
        }
    }
}
