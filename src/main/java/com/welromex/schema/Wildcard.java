package com.welromex.schema;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.type.SchemaException;

/**
 * Represents an XSD wildcard. Enumerates allowed namespaces
 * and/or one disallowed namespace.
 */

public abstract class Wildcard extends SchemaStructure {

    // If both allowedNamespaces and disallowedNamespace are null, all namespaces are allowed.
    // List of namespaces allowed by the wildcard; null if the ##other option is used; the list may be empty
    // to represent ##none

    private List allowedNamespaces = null;

    // Single disallowed namespace (as used by ##other)

    private String disallowedNamespace = null;

    // Process contents option: "strict", "lax", or "skip"

    private String _processContents = "strict";

    /**
     * Determine whether the Wildcard allows all namespaces
     * @return true if this is a ##any wildcard
     */

    public final boolean allowsAny() {
        return (allowedNamespaces == null && disallowedNamespace == null);
    }

    /**
     * Convenience method for decoding prepared schema definitions: declare that no namespaces are allowed
     */

    public void setNoNamespacesAllowed() {
        allowedNamespaces = new ArrayList(3);
    }

    /**
     * Convenience method for decoding prepared schema definitions: add an allowed namespace
     * @param ns the namespace to be added to the list of allowed namespaces
     */

    public void addNamespace(String ns) {
        if (allowedNamespaces==null) {
            allowedNamespaces = new ArrayList(3);
        }
        allowedNamespaces.add(ns);
    }

    /**
     * Convenience method for decoding prepared schema definitions: set the namespace that is disallowed
     * @param ns the disallowed namespace
     */

    public void setDisallowedNamespace(String ns) {
        disallowedNamespace = ns;
    }

    /**
     * Get the namespace that is disallowed, if applicable
     * @return a namespace uri in string form if the ##other option was used, or null otherwise
     */

    public String getDisallowedNamespace() {
        return disallowedNamespace;
    }

    /**
     * Test whether a namespace matches this wildcard
     * @param namespace the namespace URI to be tested against the wildcard, in string form
     * @return true if this wildcard allows the namespace
     */

    public boolean matches(String namespace) {
        // With ##other, both the named namespace and no namespace ("") are rejected.
        if (namespace.equals(disallowedNamespace)) {
            return false;
        }
        if (namespace.equals("") && disallowedNamespace!=null) {
            return false;
        }
        if (allowedNamespaces != null) {
            return allowedNamespaces.contains(namespace);
        } else {
            return true;
        }
    }

    /**
     * Get an Iterator over the allowed namespaces of this wildcard. Each
     * is represented in string form.
     */

    public Iterator getAllowedNamespaces() {
        if (allowedNamespaces == null) return null;
        return allowedNamespaces.iterator();
    }

    /**
     * Handling of "processContents" attribute if validation fails
     * @return the value of the processContents attribute: "strict",
     * "lax", or "skip"
     */

    public String getProcessContents() {
        return _processContents;
    }

    /**
     * Set the "processContents" value
     */

    public void setProcessContents(String s) {
        _processContents = s;
    }

    /**
     * Perform validation
     * @param schema the Schema
     * @return true: no action
     */

    public boolean validate(PreparedSchema schema) throws SchemaException {
        return true;
    }

    public String toString() {
        if (disallowedNamespace != null) {
            return "##other";
        } else if (allowedNamespaces==null) {
            return "##all";
        } else {
            StringBuffer sb = new StringBuffer(100);
            sb.append('{');
            for (Iterator iter = allowedNamespaces.iterator(); iter.hasNext();) {
                sb.append(iter.next());
                sb.append(' ');
            }
            if (allowedNamespaces.isEmpty()) {
                sb.append("}*");
            } else {
                sb.replace(sb.length()-1, sb.length(), "}*");
            }
            return sb.toString();
        }
    }


    /**
     * Test whether one wildcard is an intensional subset of another: informally, every namespace
     * matched by this wildcard is also matched by w2
     * @param w2 the second wildcard
     * @return true if the first wildcard is an intensional subset of the second
     */

    public boolean isIntensionalSubset(Wildcard w2) {
        // Any wildcard allows a subset of namespaces represented by any other wildcard
        if (w2.allowedNamespaces == null && w2.disallowedNamespace == null) {
            return true;
        }
        if (disallowedNamespace != null && disallowedNamespace.equals(w2.disallowedNamespace)) {
            return true;
        }
        // Enumeration against enumeration: every listed namespace must be matched by w2.
        if (allowedNamespaces != null) {
            if (w2.allowedNamespaces != null) {
                for (int i=0; i<allowedNamespaces.size(); i++) {
                    if (!w2.matches((String)allowedNamespaces.get(i))) return false;
                }
                return true;
            } else if (w2.disallowedNamespace != null) {
                // the second wildcard allows all namespaces except ones on a specific blacklist
                return !matches(w2.disallowedNamespace) && ! matches("");
            }
        }
        return false;
    }
}
