/*
 * Pipeline stage in front of a ValidationStack that acts on the xsi attributes of each start tag
 * before the element is passed on. It reads them from the StartTagBuffer it was given and loads
 * any schemas named by schema-location attributes into the configuration. It then resolves
 * xsi:type to a SchemaType for the stack, checks that xsi:nil is a boolean, and gives the stack
 * the buffer as its namespace resolver. Attribute events that follow get fixed built-in type
 * annotations for the four xsi attributes, and all other events pass through ProxyReceiver
 * unchanged.
 */
package com.welromex.validate;

import com.welromex.schema.SchemaReference;

import java.util.StringTokenizer;

import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.Err;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.expr.ExpressionLocation;
import net.sf.saxon.om.Name10Checker;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.style.StandardNames;
import net.sf.saxon.trans.DynamicError;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.ValidationErrorValue;

/**
 * This class is used in the Saxon input pipeline to process the schema location,
 * xsi:type and xsi:nil attributes found on each element, and to set fixed type
 * annotations on these attributes.
 */

public class XSIAttributeHandler extends ProxyReceiver {

    /**
     * Holds the attributes of the current start tag and resolves its prefixes; it is read here
     * before the element itself is forwarded.
     */
    private StartTagBuffer startTagBuffer;

    public XSIAttributeHandler(StartTagBuffer startTagBuffer, ValidationStack receiver) {
        this.startTagBuffer = startTagBuffer;
        setUnderlyingReceiver(receiver);
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties)
        throws XPathException{

        if (startTagBuffer.hasAttributes()) {
            // xsi:noNamespaceSchemaLocation
            String schemaloc = startTagBuffer.getAttribute(StandardNames.XSI_NO_NAMESPACE_SCHEMA_LOCATION);

            if (schemaloc!=null) {
                loadSchema(schemaloc, "");
            }

            // xsi:schemaLocation
            String nsschemaloc = startTagBuffer.getAttribute(StandardNames.XSI_SCHEMA_LOCATION);

            if (nsschemaloc!=null) {
                // The value is whitespace-separated pairs of namespace then location. For "urn:a
                // a.xsd urn:b b.xsd" the loop calls loadSchema("a.xsd", "urn:a") and then
                // loadSchema("b.xsd", "urn:b"); a trailing unpaired token is left in ns and never
                // loaded.
                StringTokenizer st = new StringTokenizer(nsschemaloc);
                String ns = null;
                while (st.hasMoreTokens()) {
                    String token = st.nextToken();
                    if (ns==null) {
                        ns = token;
                    } else {
                        loadSchema(token,ns);
                        ns = null;
                    }
                }
            }

            // xsi:type
            String xsitype = startTagBuffer.getAttribute(StandardNames.XSI_TYPE);

            if (xsitype!=null) {
                Configuration config = getConfiguration();
                // The QName's prefix is resolved against the start tag's bindings, and masking
                // with FP_MASK keeps only the fingerprint that the type lookup is keyed on.
                int typeNameCode = config.getNamePool().allocateLexicalQName(xsitype, true, startTagBuffer, config.getNameChecker());
                SchemaType stype = config.getSchemaType(typeNameCode & NamePool.FP_MASK);
                // Types come only from schemas already in the configuration, including any just
                // loaded from this same tag's schema-location attributes, because those are
                // processed first.
                if (stype==null) {
                    throw new ValidationException("Unknown type " + Err.wrap(xsitype) +
                        " specified in xsi:type attribute",
                        ExpressionLocation.getSourceLocator(locationId, getPipelineConfiguration().getLocationProvider()));
                }

                if (getUnderlyingReceiver() instanceof ValidationStack) {
                    ((ValidationStack)getUnderlyingReceiver()).setXSIType(stype);
                }
            }

            // xsi:nil
            String nil = startTagBuffer.getAttribute(StandardNames.XSI_NIL);
            if (nil!=null) {
                // Only lexical validity is checked: "true" or "0" pass and "yes" fails. The
                // converted value is not used further in this method.
                Object val = StringValue.convertStringToBuiltInType(
                                    nil, Type.BOOLEAN_TYPE, Name10Checker.getInstance());
                if (val instanceof  ValidationErrorValue) {
                    throw new ValidationException("The value of xsi:nil must be a boolean",
                        ExpressionLocation.getSourceLocator(locationId, getPipelineConfiguration().getLocationProvider()));
                }
            }

        }

        // Set on every element, with or without attributes, so the stack resolves names with the
        // current tag's bindings before it receives startElement.
        if (getUnderlyingReceiver() instanceof ValidationStack) {
            ((ValidationStack)getUnderlyingReceiver()).setNamespaceResolver(startTagBuffer);
        }
        nextReceiver.startElement(nameCode, typeCode, locationId, properties);
    }

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
        throws XPathException {

        // Replace the type annotation with fixed annotations for the xsi: attributes

        int fingerprint = nameCode & NamePool.FP_MASK;
        // The incoming annotation is replaced by a fixed type chosen by fingerprint; for example,
        // xsi:nil is always annotated xs:boolean. Attributes not listed keep their typeCode.
        if (fingerprint==StandardNames.XSI_NO_NAMESPACE_SCHEMA_LOCATION) {
            typeCode = StandardNames.XS_ANY_URI;
        } else if (fingerprint==StandardNames.XSI_SCHEMA_LOCATION) {
            typeCode = StandardNames.XSI_SCHEMA_LOCATION_TYPE;
        } else if (fingerprint==StandardNames.XSI_TYPE) {
            typeCode = StandardNames.XS_QNAME;
        } else if (fingerprint==StandardNames.XSI_NIL) {
            typeCode = StandardNames.XS_BOOLEAN;
        }
        nextReceiver.attribute(nameCode, typeCode, value, locationId, properties);
    }

    /**
    * Load a schema (during validation).
    * @param relativeUri  The schema location, resolved against the system ID of this receiver
    * @param namespace  The target namespace of the schema
    */
    private void loadSchema(String relativeUri, String namespace) throws XPathException {

        // Any schema registered as a SchemaReference, such as the one added by ValidatorImpl's
        // constructor, counts as loaded and blocks a second load for that namespace; any other
        // result, including none, leads to a read.
        if (getConfiguration().getSchema(namespace) instanceof SchemaReference) {
            // the schema has already been loaded
            return;
        }

        String location = relativeUri.trim();
        String baseUri = getSystemId();
        PipelineConfiguration pipe = null;
        try {
            pipe = getPipelineConfiguration();
            // The configuration must be a SchemaAwareConfiguration, or this cast throws
            // ClassCastException.
            SchemaAwareConfiguration config = (SchemaAwareConfiguration)pipe.getConfiguration();
            config.readSchema(pipe, baseUri, location, namespace);
            // The namespace is sealed only after a successful read; a failed read skips sealing.
            config.sealNamespace(namespace);
        } catch (SchemaException err) {
            // A schema that cannot be loaded is reported as two warnings, and validation continues
            // without it. Only if the listener rejects a warning does the failure become an
            // XPathException that aborts this start tag.
            try {
                pipe.getErrorListener().warning(err);
                pipe.getErrorListener().warning(
                        new SchemaException("Validation will continue without the schema at " + relativeUri));
            } catch (TransformerException err2) {
                throw DynamicError.makeDynamicError(err2);
            }
        }
    }

}
