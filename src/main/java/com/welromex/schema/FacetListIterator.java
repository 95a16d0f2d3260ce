/*
 * Chains the facets of a type with those of its base types into one pass, optionally filtered by
 * name. hasNext looks ahead and buffers the next matching facet, so repeated hasNext calls
 * followed by next consume it exactly once. The base iterator is drained as part of this one, so
 * neither can be restarted.
 */
package com.welromex.schema;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterates over the facets of a simple type: first those defined on the type itself, then those
 * of its base types, which come from a second FacetListIterator. A mask, if set, keeps only the
 * facets with a given name.
 */

public class FacetListIterator implements Iterator {

    private List facets;
    private FacetListIterator baseFacets;
    private int position = 0;
    private String mask = null;
    /**
     * Look-ahead slot filled by hasNext and cleared by next; null means nothing is buffered.
     */
    private Facet next = null;

    public FacetListIterator(List facets, FacetListIterator baseFacets) {
        this.facets = facets;
        this.baseFacets = baseFacets;
    }

    /**
     * Deliver only the facets with the given name
     */
    public void setMask(String name) {
        mask = name;
    }

    public boolean hasNext() {
        while (next == null) {
            Facet f;
            if (position < facets.size()) {
                f = (Facet)facets.get(position++);
            } else if (baseFacets != null && baseFacets.hasNext()) {
                f = (Facet)baseFacets.next();
            } else {
                return false;
            }
            // The mask filters base facets too, and a facet skipped here is lost; with mask
            // "maxLength", a pattern facet is passed over and the loop fetches another.
            if (mask == null || mask.equals(f.getName())) {
                next = f;
            }
        }
        return true;
    }

    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Facet f = next;
        next = null;
        return f;
    }

    public void remove() {
        throw new UnsupportedOperationException("remove() not supported on FacetListIterator");
    }
}
