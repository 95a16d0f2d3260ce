package com.welromex.sdoc;

import com.welromex.schema.PreparedSchema;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserSimpleType;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * Element handler for xs:simpleType. It builds a SimpleTypeDefinition in three passes: attributes,
 * then child structure, then (after all elements are read) redefinition handling or a
 * self-derivation check.
 */
public class XSDSimpleType extends SchemaElement {

    private boolean isRedefinition;     // true if this simpleType element is explicitly redefining
                                        // another simple type
    private SimpleTypeDefinition simpleTypeDef = null;      // The simple type object to be filled in
    /**
     * Set by validate() and read again by postValidate(), so it must survive between the passes.
     */
    boolean foundRestriction = false;

    public void prepareAttributes() throws SchemaException {
        PreparedSchema schema = getSchema();
        // A simpleType directly inside xs:redefine is treated as a redefinition, which relaxes the
        // duplicate-name check below.
        isRedefinition = getParent() instanceof XSDRedefine;

        AttributeCollection atts = getAttributeList();
        if (isTopLevel()) {
            allowAttributes(atts, new String[]{"final", "id", "name"});
            requireAttribute(atts, "name");
        } else {
            allowAttributes(atts, new String[]{"id"});
        }

        String name = atts.getValue("", "name");

        // The definition is created before any error can be reported, so getSimpleTypeDefinition()
        // is non-null once this method has run.
        simpleTypeDef = new SimpleTypeDefinition(schema);
        simpleTypeDef.setLocator(this);
        simpleTypeDef.setNamePool(schema.getNamePool());

        processId();

        if (name != null) {
            int nameCode = -1;
            try {
                nameCode = getNameCode(name, REQUIRE_TARGET_NS);
            } catch (SchemaException err) {
                // The error is reported, and the type still gets the name code -1. postValidate()
                // skips its self-base check for -1.
                error(err.getMessage());
            }
            simpleTypeDef.setNameCode(nameCode);
            simpleTypeDef.setLocalName(name);

            // test if the type is already defined. We allow this if the element is
            // redefining a simple type, but we don't at this stage decide whether the
            // redefinition is legitimate
            int fingerprint = nameCode & NamePool.FP_MASK;
            // The lookup uses the fingerprint part of the name code. Fingerprints of 1023 or
            // below are never reported as duplicates.
            if (!isRedefinition && schema.getSchemaType(fingerprint) != null && fingerprint > 1023) {
                duplicate("type", name);
            }
        } else {
            // Generate a unique name for the anonymous type
            simpleTypeDef.setNameCode(allocateAnonymousTypeCode());
            // Anonymous types are registered with the schema here. Named types are not registered
            // by this method.
            schema.addSimpleType(simpleTypeDef);
        }

        // Process the "final" attribute

        String finalAtt = atts.getValue("", "final");

        // Note, by specifying the Schema-defined default here, we avoid the need to take any account of
        // schema-defined defaults at check-time

        if (finalAtt==null) {
            // Applying the schema-wide default now means later checks never need to consult it.
            simpleTypeDef.setFinalProhibitions(getXSDSchema().getFinalDefault());

        } else {
            simpleTypeDef.setFinalProhibitions(parseFinalOrBlock("final", finalAtt, 13));
        }
    }

    public SimpleTypeDefinition getSimpleTypeDefinition() throws SchemaException {
        return simpleTypeDef;
    }

    public void validate() throws SchemaException {
        boolean seenAnnotation = false;
        boolean seenList = false;
        boolean seenUnion = false;

        // if we are redefining the simple type, we don't yet check whether the redefinition is legitimate.
        // This is done in postValidate(), once all the XSD elements have been read in;

        AxisIterator kids = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)kids.next();
            if (child == null) {
                break;
            }
            String local = child.getLocalPart();

            if ("annotation".equals(local)) {
                if (seenAnnotation) {
                    duplicateElement("annotation");
                }
                // Any annotation must come before the derivation child. A second or late
                // annotation is reported but does not stop the scan.
                if (seenList || seenUnion || foundRestriction) {
                    mustBeFirstElement("annotation");

                }
                seenAnnotation = true;

            } else if ("restriction".equals(local)) {
                if (foundRestriction) {
                    duplicateElement("restriction");
                }
                if (seenList) {
                    mutuallyExclusive("list", "restriction");
                }
                if (seenUnion) {
                    mutuallyExclusive("union", "restriction");
                }
                foundRestriction = true;
                // The derivation method records the last derivation child seen. Multiple
                // derivation children are reported as errors above.
                simpleTypeDef.setDerivationMethod(SchemaType.DERIVATION_RESTRICTION);

            } else if ("list".equals(local)) {
                if (seenList) {
                    duplicateElement("list");
                }
                if (foundRestriction) {
                    mutuallyExclusive("list", "restriction");
                }
                if (seenUnion) {
                    mutuallyExclusive("union", "list");
                }
                seenList = true;
                simpleTypeDef.setDerivationMethod(SchemaType.DERIVATION_LIST);

            } else if ("union".equals(local)) {
                if (seenUnion) {
                    duplicateElement("union");
                }
                if (foundRestriction) {
                    mutuallyExclusive("union", "restriction");
                }
                if (seenList) {
                    mutuallyExclusive("union", "list");
                }
                seenUnion = true;
                simpleTypeDef.setDerivationMethod(SchemaType.DERIVATION_UNION);

            } else {
                illegalElement(child);
            }
        }

        // The scan is complete and no derivation child was found; an element with only an
        // annotation ends here.
        if (!seenList && !seenUnion && !foundRestriction) {
            error("A <simpleType> must contain <restriction>, <union>, or <list>");
        }

    }

    public void postValidate() throws SchemaException {
        if (isRedefinition) {

            PreparedSchema externalSchema = ((XSDRedefine)getParent()).getExternalSchema();
            PreparedSchema redefinedSchema = ((XSDRedefine)getParent()).getRedefinedSchema();

            // Each check returns after reporting, so later steps never run on a definition already
            // known to be invalid.
            if (!foundRestriction) {
                error("A redefined simple type must be a restriction");
                return;
            }

            // The base reference was set by the nested restriction, so it must name this same
            // type.
            if (simpleTypeDef.getBaseTypeFingerprint() != simpleTypeDef.getFingerprint()) {
                error("A redefined simple type must be based on the type with the same name");
                return;
            }

            // check that the simple type being redefined is present in the original
            // schema, and is itself a user-defined type
            SimpleType bt = externalSchema.getSimpleType(simpleTypeDef.getFingerprint());
            if (bt==null) {
                error("Cannot refine the simple type " + simpleTypeDef.getDescription() +
                        " because it is not present in the redefined schema");
                return;
            } else if (!(bt instanceof UserSimpleType)) {
                error("Cannot refine a built-in simple type (" + simpleTypeDef.getDescription() + ')');
                return;
            }

            // The simpleTypeDef defined by this <xsd:simpleType> element is to have as its base class a new
            // UserSimpleType, with a nameCode that doesn't clash with any other nameCode

            UserSimpleType baseType = (UserSimpleType)bt;

            PreparedSchema schema = getSchema();
            String targetNamespace = schema.getTargetNamespace();
            NamePool pool = schema.getNamePool();
            String localname = pool.getLocalName(simpleTypeDef.getFingerprint());
            String prefix = pool.getPrefix(simpleTypeDef.getNameCode());
            // This gives the original type a fresh name so both versions can coexist.
            String newLocal = localname + '_' + simpleTypeDef.hashCode();
            int newNameCode = pool.allocate(prefix, targetNamespace, newLocal);

            // Rename the type that is being redefined so that the new element uses the old
            // definition as its base class

            baseType.setNameCode(newNameCode);
            baseType.setLocalName(newLocal);

            // Change the typeDef in this element to point to the updated base class

            TypeReference ref = new TypeReference(newNameCode & NamePool.FP_MASK, schema, this);
            simpleTypeDef.setBaseTypeReference(ref);

            // Now register both the redefined type declaration and this type declaration with the schema we are
            // building

            redefinedSchema.addType(baseType);
            redefinedSchema.addType(simpleTypeDef);

        } else {
            // Check that the simple type is not based (by restriction) on itself.
            // We only want to do the check for types actually defined in this schema.
            int fp = simpleTypeDef.getFingerprint();
            // A fingerprint of -1 marks a name that failed to parse, so there is nothing to
            // compare.
            if (fp != -1 && fp == simpleTypeDef.getBaseTypeFingerprint()){
                error("A simple type must not be based on itself");
            }
        }

    }

}
