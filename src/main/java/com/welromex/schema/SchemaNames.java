/*
 * Groups static name tests used when reading schema documents; each compares by exact string
 * equality, so a null or prefixed name never matches.
 */
package com.welromex.schema;

/**
 * Tests on the local names of the elements and attribute values of a schema document.
 */

public final class SchemaNames {

    /**
     * Private, so the class is never instantiated.
     */
    private SchemaNames() {
    }

    /**
     * Test whether a name is that of a compositor: all, choice or sequence
     */
    public static boolean isCompositorName(String name) {
        return "all".equals(name) || "choice".equals(name) || "sequence".equals(name);
    }

    /**
     * Test whether a name is that of a model group: a compositor or a group reference
     */
    public static boolean isGroupName(String name) {
        return "group".equals(name) || isCompositorName(name);
    }

    /**
     * Test whether a name is a value of the processContents attribute: strict, lax or skip
     */
    public static boolean isProcessName(String name) {
        return "strict".equals(name) || "lax".equals(name) || "skip".equals(name);
    }
}
