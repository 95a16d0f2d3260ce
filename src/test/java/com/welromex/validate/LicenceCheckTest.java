/*
 * Runs SchemaAwareConfiguration's licence checks in a child JVM and inspects what that JVM prints.
 * Each test calls VerifierTest.run with this class, a platform letter and the temporary folder as
 * working directory, and gets the child's output back as one string. main prints three things in a
 * fixed order: whether XSLT is schema-aware, the licence message, and the
 * UnsupportedOperationException message that SchemaFactoryImpl throws. The assertions depend on
 * that order.
 */
package com.welromex.validate;

import static org.junit.Assert.assertTrue;

import com.welromex.schema.SchemaFactoryImpl;

import dotnet.DotNetPlatform;

import net.sf.saxon.Configuration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The licence checks as SchemaAwareConfiguration joins them; to join VerifierTest once
 * SchemaAwareConfiguration compiles.
 */
public class LicenceCheckTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Run in a child JVM: on the platform named by args[0] ("J" or "N"), ask whether XSLT is
     * schema-aware, display the licence message, and start a SchemaFactoryImpl.
     */
    public static void main(String[] args) {
        SchemaAwareConfiguration config = new SchemaAwareConfiguration();
        // Only "N" switches to DotNetPlatform; any other letter, such as "J", keeps the
        // configuration's default platform.
        if (args[0].equals("N")) {
            config.setPlatform(new DotNetPlatform());
        }
        System.out.println(config.isSchemaAware(Configuration.XSLT));
        config.displayLicenseMessage();
        try {
            new SchemaFactoryImpl();
        } catch (UnsupportedOperationException e) {
            System.out.println(e.getMessage());
        }
    }

    @Test
    public void withoutALicenceNothingIsSchemaAware() throws Exception {
        String out = VerifierTest.run(LicenceCheckTest.class, "J", dir.getRoot());
        // isSchemaAware is printed first, so without a licence the output must begin with its
        // "false" before any licence text.
        assertTrue(out, out.startsWith("false"));
        assertTrue(out, out.contains("This operation needs a license for schema-aware Saxon"));
    }

    @Test
    public void theDotNetPlatformInstallsDotNetVerifier() throws Exception {
        String out = VerifierTest.run(LicenceCheckTest.class, "N", dir.getRoot());
        // Only DotNetVerifier looks for the licence in the working directory with a backslash.
        assertTrue(out, out.contains(" and in " + dir.getRoot() + "\\saxon-license.xml"));
    }
}
