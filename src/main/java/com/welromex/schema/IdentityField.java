/*
 * Holds the path text of one identity constraint field and, once setSelection has been called, the
 * Selection for it; until then getSelection returns null.
 */
package com.welromex.schema;

/**
 * An xs:field of an identity constraint: the path, relative to a selected node, of the value that
 * forms one column of the key.
 */

public class IdentityField extends SchemaStructure {

    private String xpath;
    private Selection selection;

    public IdentityField(String xpath) {
        this.xpath = xpath;
    }

    public Selection getSelection() {
        return selection;
    }

    public void setSelection(Selection selection) {
        this.selection = selection;
    }
}
