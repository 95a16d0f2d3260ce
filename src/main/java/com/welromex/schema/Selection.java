package com.welromex.schema;

import net.sf.saxon.type.ValidationException;

/**
 * A Selection expresses a set of element or attribute nodes, used in an XPath-like expression
 * contained within an identity constraint (the selectors and field descriptions)
 */

public interface Selection {

    /**
    * Test whether a node with a given nodename matches the selection.
    */

    public boolean matchesElement(int[] path, int depth, int nameCode);

    /**
    * Test whether an attribute node with a given name matches the selection. 
    */

    public boolean matchesAttribute(int nameCode) throws ValidationException;

    /**
     * Ask whether the Selection can possibly select attributes; if not, matchesAttribute will
     * never be called, so it is allowed to throw an UnsupportedOperationException.
     * @return true if attributes can possibly match
     */

    public boolean canMatchAttributes();

    /**
     * Ask whether the Selection can possibly select element content.; if not, matchesElement will
     * never be called, so it is allowed to throw an UnsupportedOperationException.
     * @return true if elements can possibly match
     */

    public boolean canMatchElementContent();
}
