/*
 * Combines two selections so that a node matches when either one matches, with each query sent to
 * the first selection and only sent to the second if the first returns false.
 */
package com.welromex.schema;

import net.sf.saxon.type.ValidationException;

/**
 * Selection that matches elements and attributes matched by either of two other selections (A|B)
 */

public class UnionSelection implements Selection {

    private Selection first;
    private Selection second;

    public UnionSelection(Selection s1, Selection s2) {
        first = s1;
        second = s2;
    }

    public boolean matchesElement(int[] path, int depth, int nameCode) {
        return first.matchesElement(path, depth, nameCode) || second.matchesElement(path, depth, nameCode);
    }

    public boolean matchesAttribute(int nameCode) throws ValidationException {
        return first.matchesAttribute(nameCode) || second.matchesAttribute(nameCode);
    }

    /**
     * The union can select attributes, or element content, whenever either branch can, and both
     * checks stop early in the same way.
     */
    public boolean canMatchAttributes() {
        return first.canMatchAttributes() || second.canMatchAttributes();
    }

    public boolean canMatchElementContent() {
        return first.canMatchElementContent() || second.canMatchElementContent();
    }

}
