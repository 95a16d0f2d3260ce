package com.welromex.validate;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.style.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.TypeHierarchy;

/**
 * Removes type annotations from the whole subtree. ID and IDREFS information is kept as node
 * property bits, except when the host language is XQuery.
 */
public class StripValidator extends ContentValidator {

    boolean stripIdProperty = false;
    TypeHierarchy typeHierarchy;

    public StripValidator() {
    }

    /**
     * Set the pipeline configuration; ID properties are not added when the host language is XQuery
     */

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        super.setPipelineConfiguration(pipe);
        stripIdProperty = (pipe.getHostLanguage() == Configuration.XQUERY);
        typeHierarchy = pipe.getConfiguration().getNamePool().getTypeHierarchy();
    }

    /**
    * Notify the start of an element.
    * @param nameCode The name of the element.
     * @param typeCode Type annotation (SchemaType)
    * @param location Location of the element event
     * @param properties node properties
    */

    public void startElement(int nameCode, int typeCode, int location, int properties) throws XPathException {
        // Bit 0x2000 is set whenever this check runs, and the check is skipped when the bit is
        // already present. So the ID/IDREFS bits are derived at most once per node, from the
        // incoming annotation.
        if (!stripIdProperty && typeCode != StandardNames.XDT_UNTYPED &&
                (properties & 0x2000) == 0) {
            if (isDerivedFrom(typeCode, StandardNames.XS_ID)) {
                properties |= 0x800;
            } else if (isDerivedFrom(typeCode, StandardNames.XS_IDREF) || isDerivedFrom(typeCode, StandardNames.XS_IDREFS)) {
                properties |= 0x1000;
            }
            properties |= 0x2000;
        }
        super.startElement(nameCode, StandardNames.XDT_UNTYPED, location, properties);
    }

    /**
    * Notify an attribute. Attributes are notified after the startElement event, and before any
    * children.  Namespaces and attributes may be intermingled.
    * @param nameCode The name of the attribute.
     * @param typeCode  Type annotation (SchemaType)
     * @param value the attribute value
     * @param locationId Location of the attribute
    * @param properties node properties
    */

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties) throws XPathException {
        int code = StandardNames.XDT_UNTYPED_ATOMIC;
        if ((typeCode & NodeInfo.IS_DTD_TYPE) != 0) {
            code = typeCode;      // annotations with this flag bit set are kept
        }
        if (!stripIdProperty && typeCode != StandardNames.XDT_UNTYPED_ATOMIC &&
                (properties & 0x2000) == 0) {
            if (isDerivedFrom(typeCode, StandardNames.XS_ID)) {
                properties |= 0x800;
            } else if (isDerivedFrom(typeCode, StandardNames.XS_IDREF) || isDerivedFrom(typeCode, StandardNames.XS_IDREFS)) {
                properties |= 0x1000;
            }
            properties |= 0x2000;
        }
        super.attribute(nameCode, code, value, locationId, properties);
    }

    /**
     * Test whether a type annotation denotes a given built-in type or a type derived from it
     */

    private boolean isDerivedFrom(int typeCode, int fingerprint) {
        SchemaType type = getConfiguration().getSchemaType(typeCode & NamePool.FP_MASK);
        while (type != null && type.getFingerprint() != fingerprint) {
            type = type.getBaseType();
        }
        return type != null;
    }

    /**
    * Children are handled by this same validator
    */

    protected ContentValidator getChildValidator() {
        return this;
    }


}
