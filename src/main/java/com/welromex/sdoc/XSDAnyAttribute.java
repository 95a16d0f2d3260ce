/*
 * Builds an AttributeWildcard from the attributes of an xs:anyAttribute element. prepareAttributes
 * creates the wildcard and fills in its namespace constraint and processContents; unlike xs:any,
 * no occurrence attributes are read and no schema is set on the wildcard. getWildcard returns null
 * until prepareAttributes has run.
 */
package com.welromex.sdoc;

import com.welromex.schema.AttributeWildcard;
import com.welromex.schema.SchemaNames;

import java.util.StringTokenizer;

import net.sf.saxon.Err;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.type.SchemaException;

/**
* Class in the schema element tree representing an xs:anyAttribute element
*/

public class XSDAnyAttribute extends AnnotationParent {

    /**
     * Replaced by a new wildcard on each prepareAttributes call.
     */
    private AttributeWildcard wildcard = null;

    /**
     * Get the simplified attributes of the node
     */

    public void prepareAttributes() throws SchemaException {
        wildcard = new AttributeWildcard();
        wildcard.setLocator(this);

        AttributeCollection atts = getAttributeList();

        String[] permitted = {
            "id",
            "namespace",
            "processContents"
        };

        allowAttributes(atts, permitted);

        String namespace = atts.getValue("", "namespace");
        if (namespace != null) {
            StringTokenizer tok = new StringTokenizer(namespace);
            int tokens = tok.countTokens();
            // An empty or whitespace-only namespace attribute allows no namespaces at all.
            if (tokens == 0) {
                wildcard.setNoNamespacesAllowed();
            } else while (tok.hasMoreTokens()) {
                String s = tok.nextToken();
                // When more than one token is listed, ##any or ##other ends processing, and
                // processContents and the id are then left unread.
                if (tokens > 1 && ("##any".equals(s) || "##other".equals(s))) {
                    error(s + " is not valid when multiple namespaces are listed.");
                    return;
                } else if (s.equals("##targetNamespace")) {
                    wildcard.addNamespace(getXSDSchema().getTargetNamespace());
                } else if (s.equals("##local")) {
                    wildcard.addNamespace("");
                } else if (s.equals("##other")) {
                    // A lone ##other excludes the target namespace; ##local adds the empty string
                    // for unqualified attributes.
                    wildcard.setDisallowedNamespace(getXSDSchema().getTargetNamespace());
                } else if (s.equals("##any")) {
                    // no action
                } else if (s.indexOf("##") >= 0) {
                    error("Invalid namespace URI " + Err.wrap(s));
                } else {
                    wildcard.addNamespace(s);
                }
            }
        }

        String processContents = atts.getValue("", "processContents");
        if (processContents != null) {
            // Values accepted by SchemaNames.isProcessName are stored, and any other value is
            // reported as invalid.
            if (SchemaNames.isProcessName(processContents)) {
                wildcard.setProcessContents(processContents);
            } else {
                invalidAttributeValue("processContents", processContents, null);
            }
        }

        processId();
    }
    
    public AttributeWildcard getWildcard() {
    	return wildcard;
    }

}
