/*
 * Checks an xs:simpleContent element: prepareAttributes accepts only an id attribute, and validate
 * makes one pass over the children, using three flags to report a repeated annotation, extension
 * or restriction, the presence of both extension and restriction, an annotation after either of
 * them, or any other child, and finally an error when neither extension nor restriction occurs.
 */
package com.welromex.sdoc;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

/**
 * Class corresponding to an xs:simpleContent element in a schema document.
 */

public class XSDSimpleContent extends SchemaElement {

    /**
     * Prepare an element for construction. Statically check attributes.
     */

    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        allowAttributes(atts, new String[] { "id" });
        processId();
    }

    public void validate() throws SchemaException {
        boolean foundAnnotation = false;
        boolean foundExtension = false;
        boolean foundRestriction = false;
        AxisIterator kids = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)kids.next();
            if (child == null) {
                break;
            }
            String ln = child.getLocalPart();
            // With the children extension then restriction, the conflict is reported once, when
            // the second of the two is met.
            if ("extension".equals(ln)) {
                if (foundExtension) {
                    duplicateElement("extension");
                }
                if (foundRestriction) {
                    mutuallyExclusive("extension", "restriction");
                }
                foundExtension = true;
            } else if ("restriction".equals(ln)) {
                if (foundRestriction) {
                    duplicateElement("restriction");
                }
                if (foundExtension) {
                    mutuallyExclusive("extension", "restriction");
                }
                foundRestriction = true;
            } else if (ln.equals("annotation")) {
                if (foundAnnotation) {
                    duplicateElement("annotation");
                }
                if (foundRestriction || foundExtension) {
                    // The loop stops here, so children after a misplaced annotation are not
                    // checked; the final check below still runs.
                    mustBeFirstElement("annotation");
                    break;
                }
                foundAnnotation = true;
            } else {
                illegalElement(child);
            }
        }
        // Runs even after the errors above, so an element that is empty or holds only an
        // annotation also gets this error.
        if (!foundRestriction && !foundExtension) {
            error("A 'simpleContent' must contain either a 'restriction' or an 'extension'");
        }
    }

}
