/*
 * Builds an ElementWildcard from the attributes of an xs:any element. prepareAttributes creates
 * the wildcard and fills in its namespace constraint, minOccurs, maxOccurs and processContents,
 * and getWildcard hands it on afterwards; it returns null before prepareAttributes has run. An
 * ##any or ##other token in a namespace list of more than one token makes prepareAttributes return
 * early, before the occurrence attributes, processContents and the id have been processed.
 */
package com.welromex.sdoc;

import com.welromex.schema.AbstractParticle;
import com.welromex.schema.ElementWildcard;
import com.welromex.schema.SchemaNames;

import java.util.StringTokenizer;

import net.sf.saxon.Err;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.type.SchemaException;

/**
 * Class in the schema element tree representing an xs:any element in a model group
 */

public class XSDAny extends AnnotationParent {

    /**
     * maxOccurs value that means no upper bound; it is mapped to AbstractParticle.UNBOUNDED.
     */
    private static final String MAX_OCCURS_WILDCARD = "unbounded";
    private ElementWildcard wildcard = null;

    /**
     * Get the simplified attributes of the node
     */

    public void prepareAttributes() throws SchemaException {

        // A new wildcard is created on each call, replacing any earlier one; the locator and
        // schema are set before any attribute is read.
        wildcard = new ElementWildcard();

        wildcard.setLocator(this);
        wildcard.setSchema(getSchema());

        AttributeCollection atts = getAttributeList();

        String[] permitted = {
            "id",
            "maxOccurs",
            "minOccurs",
            "namespace",
            "processContents"
        };

        allowAttributes(atts, permitted);

        String namespace = atts.getValue("", "namespace");
        if (namespace != null) {
            StringTokenizer tok = new StringTokenizer(namespace);
            int tokens = tok.countTokens();
            // A namespace attribute that is empty or only whitespace yields no tokens and allows
            // no namespaces at all.
            if (tokens == 0) {
                wildcard.setNoNamespacesAllowed();
            } else while (tok.hasMoreTokens()) {
                String s = tok.nextToken();
                // ##any and ##other must stand alone. For example, "##other urn:a" has two tokens,
                // so the first token is reported and parsing stops.
                if (tokens > 1 && ("##any".equals(s) || "##other".equals(s))) {
                    error(s + " is not valid when multiple namespaces are listed.");
                    return;
                } else if (s.equals("##targetNamespace")) {
                    wildcard.addNamespace(getXSDSchema().getTargetNamespace());
                } else if (s.equals("##local")) {
                    wildcard.addNamespace("");
                } else if (s.equals("##other")) {
                    // A lone ##other excludes the target namespace instead of listing the
                    // namespaces allowed.
                    wildcard.setDisallowedNamespace(getXSDSchema().getTargetNamespace());
                } else if (s.equals("##any")) {
                    // no action
                } else if (s.indexOf("##") >= 0) {
                    // Any other token containing ## is reported, but the loop goes on to the
                    // remaining tokens.
                    error("Invalid namespace URI " + Err.wrap(s));
                } else {
                    wildcard.addNamespace(s);
                }
            }
        }

        String maxOccurs = atts.getValue("", "maxOccurs");
        if (maxOccurs != null) {
            if (MAX_OCCURS_WILDCARD.equals(maxOccurs)) {
                wildcard.setMaxOccurs(AbstractParticle.UNBOUNDED);
            } else {
                try {
                    // Accepts a non-negative decimal integer; anything parseInt rejects, such as
                    // "many", is reported as needing to be numeric or 'unbounded'.
                    int val = Integer.parseInt(maxOccurs);
                    if (val < 0) {
                        invalidAttributeValue("maxOccurs", maxOccurs, "The value is negative");
                    }
                    wildcard.setMaxOccurs(val);
                } catch (NumberFormatException err) {
                    invalidAttributeValue("maxOccurs", maxOccurs, "Must be numeric or 'unbounded'");
                }
            }
        }

        String minOccurs = atts.getValue("", "minOccurs");
        if (minOccurs != null) {
            try {
                int val = Integer.parseInt(minOccurs);
                if (val < 0) {
                    invalidAttributeValue("minOccurs", minOccurs, "The value is negative");
                }
                wildcard.setMinOccurs(val);
            } catch (NumberFormatException err) {
                invalidAttributeValue("minOccurs", minOccurs, "Must be numeric");
            }
        }

        // This uses the wildcard's defaults for any attribute that was absent.
        int max = wildcard.getMaxOccurs();
        // A maximum of -1 is exempt from the comparison. For example, minOccurs="3" with
        // maxOccurs="2" gives 3 > 2 and reports the error.
        if (max != -1 && wildcard.getMinOccurs() > max) {
            error("maxOccurs must not be less than minOccurs");
        }

        String processContents = atts.getValue("", "processContents");
        if (processContents != null) {
            // SchemaNames.isProcessName decides which processContents values are accepted; any
            // other value is reported as invalid.
            if (SchemaNames.isProcessName(processContents)) {
                wildcard.setProcessContents(processContents);
            } else {
                invalidAttributeValue("processContents", processContents, null);
            }
        }

        processId();
    }

    public ElementWildcard getWildcard() {
        return wildcard;
    }
}
