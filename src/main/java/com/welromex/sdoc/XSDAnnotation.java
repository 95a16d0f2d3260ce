package com.welromex.sdoc;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

/**
* This class represents an xs:annotation element in the schema document.
*/

public class XSDAnnotation extends SchemaElement {

    /**
     * Get the simplified attributes of the node
     */

    public void prepareAttributes() throws SchemaException {

        AttributeCollection atts = getAttributeList();

        String[] permitted = {
            "id"
        };

        allowAttributes(atts, permitted);

        processId();
    }

    public void validate() throws SchemaException {

        // check children: only appinfo and documentation are allowed

        AxisIterator children = iterateAxis(Axis.CHILD);

        while (true) {
            NodeInfo child = (NodeInfo)children.next();
            if (child == null) break;
            // Only the local name is compared, so appinfo or documentation in any namespace is
            // accepted.
            String nodeName = child.getLocalPart();
            if ("appinfo".equals(nodeName) ||
                    "documentation".equals(nodeName)) {
                // OK
            } else {
                illegalElement(child);
            }
        }
    }
}
