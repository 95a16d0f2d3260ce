/*
 * Compiles an xs:element schema node into an ElementDecl, an ElementParticle, or both, depending
 * on whether it has @name or @ref and whether it is top-level. prepareAttributes reads and checks
 * the attributes and builds these objects. It registers the particles built from a local @name or
 * from @ref with the schema. It also records the element's name code and whether @ref or @type
 * were present. validate then walks the children to enforce their order and which of them may
 * coexist with @ref or @type, using those flags. postValidate attaches inline simple or complex
 * types and identity constraints to the declaration, so it depends on prepareAttributes having run
 * first.
 */
package com.welromex.sdoc;

import com.welromex.schema.AbstractParticle;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.ElementParticle;
import com.welromex.schema.IdentityConstraint;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaTypeImpl;
import com.welromex.schema.TypeReference;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.style.StandardNames;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.StringValue;

/**
 * Compiles an element definition into an ElementDecl, or an element reference into an
 * ElementParticle
 */
public class XSDElement extends SchemaElement {

    private boolean foundTypeReference = false;
    private boolean isReference = false;
    private int elementNameCode;

    private ElementDecl element = null;        // Null in the case of an element reference
    private ElementParticle elementParticle = null;    // Null for a top-level element declaration


    public void prepareAttributes() throws SchemaException {

        PreparedSchema schema = getSchema();
        AttributeCollection atts = getAttributeList();
        // Decided from @ref alone, before the allowed-attribute check, so a top-level element
        // carrying @ref is still treated as a reference by later phases.
        isReference = (atts.getValue("", "ref") != null);

        // Top-level declarations may carry abstract, final and substitutionGroup but not form, ref
        // or the occurrence bounds; local elements allow the reverse.
        if (isTopLevel()) {
            allowAttributes(atts, new String[]{ "abstract",
            "block",
            "default",
            "final",
            "fixed",
            "id",
            "name",
            "nillable",
            "substitutionGroup",
            "type"});

            // Only top-level elements must have @name; a local one may use @ref instead, which is
            // checked further down.
            requireAttribute(atts, "name");

        } else {
            allowAttributes(atts, new String[]{ "block",
            "default",
            "fixed",
            "form",
            "id",
            "maxOccurs",
            "minOccurs",
            "name",
            "nillable",
            "ref",
            "type"});
        }

        String formDefault;
        String form = atts.getValue("", "form");
        if (form != null) {
            // Only the two literal values are accepted; an invalid value is reported but stays in
            // form, and since it is not 'qualified' the name below is then resolved with
            // REQUIRE_NULL_NS.
            if (!form.equals("qualified") && !form.equals("unqualified")) {
                invalidAttributeValue("form", form, "Must be 'qualified' or 'unqualified'");
            }
        } else {

            // If it is a top-level, the value is fixed at 'qualified'.
            // If it is inside a schema with elementForm='qualified', the form is 'qualified'
            // Otherwise it is 'unqualified'

            if (isTopLevel()) {
                form = "qualified";
            } else {
                // A local element without @form takes the enclosing schema's elementFormDefault,
                // and 'unqualified' when that is not set.
                formDefault = getXSDSchema().getElementFormDefault();
                if (formDefault == null) formDefault = "unqualified";
                form = formDefault;
            }
        }

        int nameCode = -1;

        String name = atts.getValue("", "name");
        if (name != null) {
            // A name always yields a declaration, top-level or local; the resolver gives the
            // declaration the namespaces in scope on this schema node.
            element = new ElementDecl(schema, this);
            element.setNamespaceResolver(new InscopeNamespaceResolver(this));
            try {
                // Top-level names and qualified local names resolve with REQUIRE_TARGET_NS;
                // unqualified local names resolve with REQUIRE_NULL_NS.
                if ("qualified".equals(form)) {
                    nameCode = getNameCode(name, REQUIRE_TARGET_NS);
                } else {
                    nameCode = getNameCode(name, REQUIRE_NULL_NS);
                }
            } catch (SchemaException err) {
                // On a bad name the error is reported and the XS_INVALID_NAME code is used, so the
                // declaration and particle can still be built.
                nameCode = StandardNames.XS_INVALID_NAME;
                error(err.getMessage());
            }
            elementNameCode = nameCode;

            element.setNameCode(nameCode);

            // A named local element also gets a particle that points at its own declaration and is
            // registered with the schema; a top-level declaration gets no particle here.
            if (!isTopLevel()) {
                elementParticle = new ElementParticle(schema, this);
                elementParticle.setNameCode(nameCode);
                elementParticle.setReference(element);
                schema.addComponent(elementParticle);
            }
        } else if (isReference) {
            // no action
        } else {
            // With neither @name nor @ref the error is reported, and placeholder components are
            // created further down.
            error("Either the @name or the @ref attribute must be supplied");
        }

        String ref = atts.getValue("", "ref");
        if (ref != null) {
            // Reset, so a failed @ref resolution leaves the particle with -1 rather than the code
            // taken from @name.
            nameCode = -1;
            try {
                nameCode = getNameCode(ref, USE_DEFAULT_NS);
                elementNameCode = nameCode;
            } catch (SchemaException err) {

                error(err.getMessage());
            }
            // This particle replaces any particle built from @name above; it carries only a name
            // code, with no declaration set on it.
            elementParticle = new ElementParticle(schema, this);
            elementParticle.setNameCode(nameCode);
            schema.addComponent(elementParticle);

            // Check the disallowed attributes

            checkMutuallyExclusiveAttributes("ref", "name");
            // Each check reports @ref combined with an attribute that only a declaration may
            // carry.
            checkMutuallyExclusiveAttributes("ref", "block");
            checkMutuallyExclusiveAttributes("ref", "default");
            checkMutuallyExclusiveAttributes("ref", "fixed");
            checkMutuallyExclusiveAttributes("ref", "form");
            checkMutuallyExclusiveAttributes("ref", "nillable");
            checkMutuallyExclusiveAttributes("ref", "type");
        }


        // If no element declaration is present, we need to create one anyway.
        // This is going to be an error case (in a top-level element only) and we
        // therefore don't have to worry about applying a legal format to the
        // element name (though the name we use must be distinct from any other
        // in the schema)

        if (element == null && isTopLevel()) {
            // The line number in the name keeps it apart from other names.
            element = new ElementDecl(
                    schema, this);
            element.setNamespaceResolver(new InscopeNamespaceResolver(this));
            // The placeholder name is allocated with an empty URI and prefix, so it is in no
            // namespace.
            element.setNameCode(
                getNamePool().allocate(
                    "", "", "unnamed-error-element-at-line-" + getLineNumber()));
        }


        // A local element with neither a name nor a ref still needs a
        // declaration and a particle, so we create them anyway.

        if (elementParticle == null && !isTopLevel()) {
            // Reached only for a local element with neither @name nor @ref, because both of those
            // paths already built a particle for a local element; the placeholder declaration and
            // particle share one name code.
            element = new ElementDecl(
                    schema, this);
            element.setNamespaceResolver(new InscopeNamespaceResolver(this));
            int code = getNamePool().allocate(
                    "", "", "unnamed-error-element-at-line-" + getLineNumber());
            element.setNameCode(code);
            elementParticle = new ElementParticle(schema, this);
            elementParticle.setNameCode(code);
        }
        // Runs for every element, whether it is a reference or not, once the components exist.
        processId();

        // A local element with only @ref has no declaration, so none of the attributes below are
        // applied to it.
        if (element != null) {        // Can be false for the case of element refs

            String abstrct = atts.getValue("", "abstract");
            if (abstrct != null) {
                // Accepts the four lexical forms of a boolean; any other value is reported and
                // leaves the abstract setting untouched.
                if (abstrct.equals("false") || abstrct.equals("0")) {
                    element.setAbstract(false);
                } else if (abstrct.equals("true") || abstrct.equals("1")) {
                    element.setAbstract(true);
                } else {
                    invalidAttributeValue("abstract", abstrct, "Must be true(1) or false(0)");
                }
            }

            String block = atts.getValue("", "block");
            if (block == null) {
                if (element != null) {
                    // Without @block the schema's blockDefault is inherited; @final below likewise
                    // falls back to finalDefault.
                    element.setBlock(getXSDSchema().getBlockDefault());
                }
            } else {
                element.setBlock(parseFinalOrBlock("block", block, 19));
            }

            String dflt = atts.getValue("", "default");
            if (dflt != null) {
                element.setDefaultValue(dflt);
            }

            String fnl = atts.getValue("", "final");
            if (fnl == null) {
                if (element != null) {
                    element.setFinalProhibitions(getXSDSchema().getFinalDefault());
                }
            } else {
                element.setFinalProhibitions(parseFinalOrBlock("final", fnl, 3));
            }

            String fixed = atts.getValue("", "fixed");
            if (fixed != null) {
                // When both @default and @fixed are present the clash is reported and the fixed
                // value is not set, so only the default value set above remains.
                if (atts.getValue("", "default") != null) {
                    mutuallyExclusiveAttributes("default", "fixed");
                } else {
                    element.setFixedValue(StringValue.makeStringValue(fixed));
                }
            }

            String headName = atts.getValue("", "substitutionGroup");
            if (headName != null) {
                try {
                    // The substitution group head is stored as a name code resolved with
                    // USE_DEFAULT_NS, the same mode used for @ref and @type.
                    element.setSubstitutionGroupHead(getNameCode(headName, USE_DEFAULT_NS));
                } catch (SchemaException err) {
                    error(err.getMessage());
                }
            }

            int typeFingerprint = -1;
            String typeName = atts.getValue("", "type");
            if (typeName != null) {
                // Set before resolution, so an unresolvable @type still counts as present for
                // validate's checks.
                foundTypeReference = true;
                try {
                    typeFingerprint = getFingerprint(typeName, USE_DEFAULT_NS);
                    TypeReference ref2 = new TypeReference(
                            typeFingerprint, schema, this);
                    element.setTypeReference(ref2);
                } catch (SchemaException err) {
                    error(err.getMessage());
                }
            }

            String nillable = atts.getValue("", "nillable");
            if (nillable != null) {

                // Only a true value changes the declaration; 'false' and '0' leave the nillable
                // setting as it was.
                if (nillable.equals("true") || nillable.equals("1")) {
                    element.setNillable(true);
                } else if (nillable.equals("false") || nillable.equals("0")) {
                    // no action
                } else {
                    invalidAttributeValue("nillable", nillable, "Must be true or false");
                }
            }
        }


        if (elementParticle != null) {   // Can be false in the case of a top-level element declaration

            // Check the particle attributes

            int min = 1;
            // min starts at 1, so the maxOccurs check below still has a lower bound when minOccurs
            // is absent; for example, maxOccurs='0' alone fails because 0 < 1.
            String minoccurs = atts.getValue("", "minOccurs");
            if (minoccurs != null) {
                try {
                    // Integer.parseInt rejects surrounding whitespace and values beyond the int
                    // range with NumberFormatException, and that is reported as non-numeric.
                    min = Integer.parseInt(minoccurs);
                    if (min < 0) {
                        invalidAttributeValue("minOccurs", minoccurs, "The value is negative");
                    }
                    elementParticle.setMinOccurs(min);
                } catch (NumberFormatException err) {
                    invalidAttributeValue("minOccurs", minoccurs, "Must be numeric");
                }
            }

            String maxoccurs = atts.getValue("", "maxOccurs");
            if (maxoccurs != null) {
                // 'unbounded' must match exactly, and it skips the comparison with minOccurs.
                if ("unbounded".equals(maxoccurs)) {
                    elementParticle.setMaxOccurs(AbstractParticle.UNBOUNDED);
                } else {
                    try {
                        int max = Integer.parseInt(maxoccurs);
                        if (max < 0) {
                            invalidAttributeValue("maxOccurs", maxoccurs, "The value is negative");
                        }
                        // Compared with the parsed minOccurs, or 1 when minOccurs is absent.
                        if (max < min) {
                            // For example, minOccurs='3' maxOccurs='2' gives min 3 and max 2 and
                            // reports this error; the maximum is still stored afterwards.
                            error("maxOccurs must not be less than minOccurs");
                        }
                        elementParticle.setMaxOccurs(max);
                    } catch (NumberFormatException err) {
                        invalidAttributeValue("maxOccurs", maxoccurs, "Must be numeric or 'unbounded'");
                    }
                }
            } else {
                // An absent maxOccurs means exactly 1, so minOccurs='2' alone fails the check
                // below: n is 2 and m is 1.
                elementParticle.setMaxOccurs(1);

                int m = elementParticle.getMaxOccurs();
                if (m != -1) {
                    int n = elementParticle.getMinOccurs();
                    if (n > m) {
                        error("maxOccurs must not be less than minOccurs");
                    }
                }
            }
        }
    }


    public ElementDecl getElementDeclaration() {
        return element;
    }


    public ElementParticle getElementParticle() {
        return elementParticle;
    }


    /**
     * Allowed children, in order: an optional annotation first, then at most one of simpleType or
     * complexType, then any number of key, keyref and unique.
     */
    public void validate() throws SchemaException {

        boolean annotationSeen = false;
        String prev = null;
        boolean simpleTypeSeen = false;
        boolean complexTypeSeen = false;

        // The loop ends when the child iterator returns null.
        for (AxisIterator kids = iterateAxis(Axis.CHILD); ;) {
            NodeInfo kid = (NodeInfo) kids.next();
            if (kid == null) break;
            String n = kid.getLocalPart();
            switch (kid.getFingerprint()) {

                case StandardNames.XS_ANNOTATION:
                    // prev is non-null once an identity constraint has been seen, so an annotation
                    // after key, keyref or unique is also reported as out of place.
                    if (simpleTypeSeen || prev != null || complexTypeSeen) {
                        mustBeFirstElement("annotation");
                    }
                    if (annotationSeen) {
                        duplicateElement("annotation");
                    }
                    annotationSeen = true;
                    break;

                case StandardNames.XS_SIMPLE_TYPE:
                    if (isReference) {
                        mutuallyExclusiveElementAndAttribute("simpleType", "ref");
                    }
                    if (simpleTypeSeen) {
                        duplicateElement("simpleType");
                    }
                    if (complexTypeSeen) {
                        mutuallyExclusive("simpleType", "complexType");
                    }
                    if (foundTypeReference) {
                        mutuallyExclusiveElementAndAttribute("simpleType", "type");
                    }
                    // An inline type after an identity constraint is reported as out of order,
                    // naming the last constraint kind seen.
                    if (prev != null) {
                        mustPrecede("simpleType", prev);
                    }
                    simpleTypeSeen = true;
                    break;

                case StandardNames.XS_COMPLEX_TYPE:
                    if (isReference) {
                        mutuallyExclusiveElementAndAttribute("complexType", "ref");
                    }
                    if (complexTypeSeen) {
                        duplicateElement("complexType");
                    }
                    if (simpleTypeSeen) {
                        mutuallyExclusive("simpleType", "complexType");
                    }
                    if (foundTypeReference) {
                        mutuallyExclusiveElementAndAttribute("complexType", "type");
                    }
                    if (prev != null) {
                        mustPrecede("complexType", prev);
                    }
                    complexTypeSeen = true;
                    break;

                case StandardNames.XS_KEY:
                case StandardNames.XS_KEYREF:
                case StandardNames.XS_UNIQUE:
                    if (isReference) {
                        mutuallyExclusiveElementAndAttribute(n, "ref");
                    }
                    // prev records the local name of the most recent identity constraint, for the
                    // ordering checks on later children.
                    prev = n;
                    break;

                default:
                    // Any other child is reported as illegal.
                    illegalElement(kid);
            }
        }
    }


    /**
     * Copies the components built by the child nodes onto this element's declaration.
     */
    public void postValidate() throws SchemaException {

        // Some XSDElement components are pure references, which only need to
        // reference the element object. Such components don't need to be further processed.

        if (isReference) return;

        // The loop ends when the child iterator returns null.
        for (AxisIterator kids = iterateAxis(Axis.CHILD); ;) {
            NodeInfo kid = (NodeInfo) kids.next();
            if (kid == null) break;

            switch (kid.getFingerprint()) {

                case StandardNames.XS_SIMPLE_TYPE:
                    // The inline simple type becomes the declaration's type through a
                    // TypeReference whose target is set directly, and the type receives this
                    // element's name code as its containing declaration.
                    SchemaTypeImpl st = ((XSDSimpleType) kid).getSimpleTypeDefinition();
                    TypeReference ref2 = new TypeReference(
                            st.getFingerprint(), getSchema(), (XSDSimpleType) kid);
                    ref2.setTarget(st);
                    element.setTypeReference(ref2);
                    st.setContainingDeclaration(elementNameCode, true);

                    break;

                case StandardNames.XS_COMPLEX_TYPE:
                    // The same wiring as the simple-type case, applied to an inline complex type.
                    SchemaTypeImpl ct = ((XSDComplexType) kid).getComplexType();
                    TypeReference ref1 = new TypeReference(
                            ct.getFingerprint(), getSchema(), (XSDComplexType) kid);
                    ref1.setTarget(ct);
                    element.setTypeReference(ref1);
                    ct.setContainingDeclaration(elementNameCode, true);

                    break;

                case StandardNames.XS_KEY:
                case StandardNames.XS_KEYREF:
                case StandardNames.XS_UNIQUE:
                    // Each key, keyref or unique child adds its constraint to the declaration in
                    // document order; control then falls into the empty default.
                    IdentityConstraint ic = ((XSDIdentityConstraint) kid).getIdentityConstraint();
                    element.addIdentityConstraint(ic);

                default:
            }
        }
    }
}
