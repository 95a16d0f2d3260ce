/*
 * Combines attribute wildcards by their namespace constraints. A wildcard allows any namespace,
 * lists its namespaces (getAllowedNamespaces is not null) or is a ##other form with one disallowed
 * namespace. Intersection and union branch on which forms the two inputs take, and build a new
 * wildcard unless one input can be returned unchanged.
 */
package com.welromex.schema;

import java.util.Iterator;

/**
 * The wildcard of an xs:anyAttribute: the namespaces of the attributes that it allows, and how
 * their values are to be validated.
 */

public class AttributeWildcard extends Wildcard {

    /**
     * Make the intersection of two attribute wildcards, as needed when an attribute group or a
     * complex type refers to attribute groups that each have a wildcard. The result takes the
     * processContents of the first.
     * @return a wildcard allowing the namespaces that both wildcards allow
     */

    public static AttributeWildcard makeIntersection(AttributeWildcard a, AttributeWildcard b) {
        // Intersecting with a wildcard that allows any namespace changes nothing, so a itself is
        // returned, its processContents included.
        if (b.allowsAny()) {
            return a;
        }
        // When processContents differ the code falls through, and since a allows every namespace
        // the result copies b's constraint under a's processContents.
        if (a.allowsAny() && a.getProcessContents().equals(b.getProcessContents())) {
            return b;
        }
        AttributeWildcard result = new AttributeWildcard();
        result.setLocator(a);
        result.setSchema(a.getSchema());
        result.setProcessContents(a.getProcessContents());
        // An enumeration keeps those of its namespaces that the other wildcard allows; two ##other
        // wildcards keep the first one's disallowed namespace.
        Wildcard other = b;
        Iterator namespaces = a.getAllowedNamespaces();
        // A null iterator means a lists no namespaces; the roles then swap, so the listing
        // wildcard, if any, is iterated and the other one filters it.
        if (namespaces == null) {
            other = a;
            namespaces = b.getAllowedNamespaces();
            if (namespaces == null) {
                // Neither lists namespaces. Example: a allowing any namespace, with a different
                // processContents, and b as ##other excluding "u" give ##other excluding "u".
                result.setDisallowedNamespace(a.allowsAny() ? b.getDisallowedNamespace() : a.getDisallowedNamespace());
                return result;
            }
        }
        // The result starts with no namespaces and gains each match; for example {"u", "v"}
        // intersected with ##other excluding "u" keeps only "v".
        result.setNoNamespacesAllowed();
        while (namespaces.hasNext()) {
            String ns = (String)namespaces.next();
            if (other.matches(ns)) {
                result.addNamespace(ns);
            }
        }
        return result;
    }

    /**
     * Make the union of two attribute wildcards, as needed when a complex type derived by
     * extension has a wildcard and so has its base type. The result takes the processContents of
     * the first.
     * @return a wildcard allowing the namespaces that either wildcard allows
     */

    public static AttributeWildcard makeUnion(AttributeWildcard a, AttributeWildcard b) {
        AttributeWildcard result = new AttributeWildcard();
        result.setLocator(a);
        result.setSchema(a.getSchema());
        result.setProcessContents(a.getProcessContents());
        // The fresh result is returned before any namespace is added or disallowed.
        if (a.allowsAny() || b.allowsAny()) {
            return result;
        }
        Iterator na = a.getAllowedNamespaces();
        Iterator nb = b.getAllowedNamespaces();
        // Two listing wildcards give a list of a's namespaces followed by b's.
        if (na != null && nb != null) {
            while (na.hasNext()) {
                result.addNamespace((String)na.next());
            }
            while (nb.hasNext()) {
                result.addNamespace((String)nb.next());
            }
            return result;
        }
        // At least one is ##other, which leaves out its own namespace and no namespace
        String disallowed = (na == null ? a : b).getDisallowedNamespace();
        Wildcard other = (na == null ? b : a);
        if (other.getAllowedNamespaces() == null) {
            // two ##other wildcards leaving out different namespaces leave out only no namespace
            if (!disallowed.equals(other.getDisallowedNamespace())) {
                disallowed = "";
            }
        } else if (other.matches(disallowed)) {
            // the enumeration lists the namespace that ##other leaves out
            if (other.matches("")) {
                // The list covers both the excluded namespace and no namespace, so the fresh
                // result is returned with nothing disallowed.
                return result;
            }
            // Example: ##other excluding "u" with the list {"u"} becomes ##other excluding "".
            disallowed = "";
        }
        // Example: the list {"v"} with ##other excluding "u" keeps the exclusion of "u".
        result.setDisallowedNamespace(disallowed);
        return result;
    }
}
