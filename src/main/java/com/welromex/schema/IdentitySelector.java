/*
 * Holds the path text of an identity constraint's selector and, once setSelection has been called,
 * the Selection for it; until then getSelection returns null.
 */
package com.welromex.schema;

/**
 * The xs:selector of an identity constraint: the path selecting the nodes to which the constraint
 * applies, relative to the element that declares it.
 */

public class IdentitySelector extends SchemaStructure {

    private String xpath;
    private Selection selection;

    public IdentitySelector(String xpath) {
        this.xpath = xpath;
    }

    public Selection getSelection() {
        return selection;
    }

    public void setSelection(Selection selection) {
        this.selection = selection;
    }
}
