/*
 * Builds a Notation component for an xs:notation element, filling in its name, fingerprint and
 * optional public and system identifiers from the attributes.
 */
package com.welromex.sdoc;

import com.welromex.schema.Notation;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.style.StandardNames;
import net.sf.saxon.type.SchemaException;

public class XSDNotation extends AnnotationParent {

    private Notation notation;

    public void prepareAttributes() throws SchemaException {

        // Created before the attributes are checked, so getNotation returns it even when attribute
        // errors are reported.
        notation = new Notation(getSchema(), this);

        AttributeCollection atts = getAttributeList();
        allowAttributes(atts, new String[] {"id", "name", "public", "system"});
        processId();

        String name = atts.getValue("", "name");
        // The name is set even when it is absent. Only a present name gets a fingerprint, and
        // StandardNames.XS_INVALID_NAME is used when it cannot be resolved in the target
        // namespace.
        notation.setName(name);
        if (name != null) {
            int fingerprint;
            try {
                fingerprint = getFingerprint(name, REQUIRE_TARGET_NS);
            } catch (SchemaException err) {
                error(err.getMessage());
                fingerprint = StandardNames.XS_INVALID_NAME;
            }
            notation.setFingerprint(fingerprint);
        }


        String pubID = atts.getValue("", "public");
        // The public and system identifiers are optional; their setters are skipped when the
        // attribute is absent.
        if (pubID != null) {
            notation.setNotationPublicId(pubID);
        }
        String sysID = atts.getValue("", "system");
        if (sysID != null) {
            notation.setNotationSystemId(sysID);
        }
    }

    public Notation getNotation() {
        return notation;
    }
}
