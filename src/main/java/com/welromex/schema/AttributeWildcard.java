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
        if (a.allowsAny()) {
            return b;
        }
        if (b.allowsAny()) {
            return a;
        }
        AttributeWildcard result = new AttributeWildcard();
        result.setLocator(a);
        result.setSchema(a.getSchema());
        result.setProcessContents(a.getProcessContents());
        // An enumeration keeps those of its namespaces that the other wildcard allows; two ##other
        // wildcards keep the first one's disallowed namespace.
        Wildcard other = b;
        Iterator namespaces = a.getAllowedNamespaces();
        if (namespaces == null) {
            other = a;
            namespaces = b.getAllowedNamespaces();
            if (namespaces == null) {
                result.setDisallowedNamespace(a.getDisallowedNamespace());
                return result;
            }
        }
        result.setNoNamespacesAllowed();
        while (namespaces.hasNext()) {
            String ns = (String)namespaces.next();
            if (other.matches(ns)) {
                result.addNamespace(ns);
            }
        }
        return result;
    }
}
