package com.welromex.sdoc;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:documentation element in a schema document
 */

public class XSDDocumentation extends SchemaElement {



    /**
     * Method to process the attributes of the xs:documentation element
     */

    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        // Only the source attribute is accepted. The content is never checked because
        // validateSubtree does nothing.
        allowAttributes(atts, new String[]{"source"});
    }

    public void validate() {
        // no action
    }

    /**
     * The content of the documentation is not validated
     */

    public void validateSubtree() {
        // no action - content is ignored
    }

} // end of class XSDDocumentation
