package com.welromex.schema;

import java.io.Serializable;

import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;

/**
 * A PathSelection represents one branch of a selection - typically a selection
 * is simply a pathSelection, but a selection using '|' is represented by multiple
 * PathSelection branches. This allows a NodeSelector such as .//(A|B)/C/@D to be
 * decomposed into two paths .//A/C/@D and .//B/C/@D. The result of
 * a matching expression is true if any path matches; the matching of several
 * nodes in the result set is needed because they are accumulated in one bitset
 * while selecting the keys of the key table that apply to a particular element.
 *
 */
public class PathSelection implements Selection, Serializable {

    // the array of element names
    private NodeTest[] tests;

    // true if the path must be anchored at the document element (i.e. if the
    // first test represents the document element)
    private boolean anchored;

    // the terminating attribute test, or null if there is none: always
    // an AttributeNameTest or (at the exception level) a NodeKindTest with
    // kind=NodeKindTest.ATTRIBUTE
    private NodeTest attributeTest;

    /**
     * Construct a path selection from an array of node names, an indication of whether it
     * is anchored to the document root, and an optional attribute selector
     *
     * @param _tests
     * @param _anchored
     * @param _attributeTest
     */

    public PathSelection(NodeTest[] _tests, boolean _anchored, NodeTest _attributeTest) {
        tests = _tests;
        anchored = _anchored;
        attributeTest = _attributeTest;
    }

    /**
     * @see Selection#matchesElement(int[], int, int)
     */
    public boolean matchesElement(int[] elemStack, int numberOfElementsOnStack, int baseStackFrame) {
        // An anchored path must use exactly the levels below the base frame.
        if (anchored && tests.length != numberOfElementsOnStack - baseStackFrame - 1) return false;
        // An unanchored path may start lower down, but it can never need more levels than are
        // available.
        if (tests.length > numberOfElementsOnStack - baseStackFrame - 1) return false;
        // The tests are aligned with the top of the stack, so the last test meets the innermost
        // element.
        int offset = numberOfElementsOnStack - tests.length;
        for (int i = 0; i < tests.length; i++) {
            if (!tests[i].matches(Type.ELEMENT, elemStack[offset + i], -1)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Get the node test to select corresponding attributes, knowing that an element matches
     *
     * @return
     */
    public NodeTest getAttributeTest() {
        return attributeTest;
    }

    /**
     * Test whether an attribute matches
     *
     * @param nameCode the typeReference of the attribute
     * @return true if it matches the attribute name test
     */

    public boolean matchesAttribute(int nameCode) {
        return attributeTest.matches(Type.ATTRIBUTE, nameCode, -1);
    }

    /**
     * Test whether it is worth testing attributes
     *
     * @return true if there is an attribute selector
     */

    public boolean canMatchAttributes() {
        return attributeTest != null;
    }

    /**
     * Test whether it is worth testing element content
     *
     * @return true if there is an element selector
     */

    public boolean canMatchElementContent() {
        return attributeTest == null;
    }

    /**
     * Return an ItemType (in practice always a NodeTest) to which the values in the result set all match
     * @return an ItemType
     */

    public ItemType getItemType() {
        return tests[tests.length - 1];
    }

}
