/*
 * Builds the schema objects for one xs:attribute element in three passes. prepareAttributes reads
 * and checks the element's attributes. It creates an AttributeDecl when @name is present, and an
 * AttributeUse for a local declaration or for any @ref. validate then checks which child elements
 * appear and in what order, and postValidate attaches an inline simpleType to the declaration.
 * validate reads the typeSpecified and isReference flags that prepareAttributes sets, so
 * prepareAttributes must run first. Enclosing handlers collect the result through getAttributeUse.
 */
package com.welromex.sdoc;

import com.welromex.schema.AttributeDecl;
import com.welromex.schema.AttributeUse;
import com.welromex.schema.PreparedSchema;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.style.StandardNames;
import net.sf.saxon.type.BuiltInSchemaFactory;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * Handler for xs:attribute declaration and reference elements
 */


public class XSDAttribute extends SchemaElement {

    private AttributeDecl attributeDecl = null;
    private AttributeUse attributeUse = null;
    /**
     * Set by validate while it scans children, to detect duplicates and misordered annotation.
     */
    private boolean foundAnnotation = false;
    private boolean foundSimpleType = false;
    private boolean typeSpecified = false;   // true if an explicit @type attribute is present
    private boolean isReference = false;          // true if a "ref"

    /**
     * Check the attributes on an xsd:attribute element
     */

    public void prepareAttributes() throws SchemaException {

        PreparedSchema schema = getSchema();
        AttributeCollection atts = getAttributeList();
        String formName = null;
        // A top-level declaration may not carry form, ref or use, and must be named. A local one
        // accepts all of these.
        if (isTopLevel()) {
            allowAttributes(atts, new String[]{"default", "fixed", "id", "name", "type"});
            requireAttribute(atts, "name");
        } else {
            allowAttributes(atts, new String[]{"default", "fixed", "form", "id", "name", "ref", "type", "use"});
        }

        // The reference status is decided once here and read again by the type check below and by
        // validate.
        isReference = atts.getValue("", "ref") != null;

        formName = atts.getValue("", "form");
        if (formName != null) {
            if (isReference) {
                mutuallyExclusiveAttributes("form", "ref");
            }
            // An invalid form is reported and then treated as qualified, so name resolution can
            // still proceed.
            if (!(formName.equals("qualified") || formName.equals("unqualified"))) {
                invalidAttributeValue("form", formName, "Must be 'qualified' or 'unqualified'");
                formName = "qualified";
            }

        } else {
            // Without @form, a top-level attribute is qualified, and a local one takes the
            // schema's attributeFormDefault, falling back to unqualified when that is absent.
            if (isTopLevel()) {
                formName = "qualified";
            } else {
                formName = getXSDSchema().getAttributeFormDefault();
                if (formName == null) {
                    formName = "unqualified";
                }
            }
        }

        String nameAtt = atts.getValue("", "name");
        if (nameAtt != null) {
            attributeDecl = new AttributeDecl(schema);
            attributeDecl.setLocator(this);

            if (nameAtt.equals("xmlns")) {
                error("The attribute name 'xmlns' is reserved");
            }

            // With both name and ref, the conflict is reported and the declaration keeps no name
            // code. The ref branch below then builds its own AttributeUse, replacing any use
            // created from the declaration.
            if (atts.getValue("", "ref") != null) {
                mutuallyExclusiveAttributes("name", "ref");
            } else {
                int nameCode;
                try {
                    // A qualified name must resolve into the target namespace, and an unqualified
                    // one into no namespace. A resolution failure is reported and XS_INVALID_NAME
                    // is stored, so the declaration still has a code.
                    if (formName.equals("qualified")) {
                        if (schema.getTargetNamespace().equals("http://www.w3.org/2001/XMLSchema-instance")) {
                            error("Attributes cannot be declared in the 'xsi:' namespace");
                        }
                        nameCode = getNameCode(nameAtt, REQUIRE_TARGET_NS);
                    } else {
                        nameCode = getNameCode(nameAtt, REQUIRE_NULL_NS);
                    }
                } catch (SchemaException e) {
                    error(e.getMessage());
                    nameCode = StandardNames.XS_INVALID_NAME;
                }
                attributeDecl.setNameCode(nameCode);
            }

            // A local named declaration is wrapped in an AttributeUse that points at the
            // declaration and copies its name code.
            if (!isTopLevel()) {
                attributeUse = new AttributeUse(schema);
                attributeUse.setNameCode(attributeDecl.getNameCode());
                attributeUse.setTarget(attributeDecl);
                attributeUse.setLocator(this);
            }
        }


        // The ref QName is resolved against the default namespace. If it fails, the error is
        // reported and the use keeps name code -1.
        String refAtt = atts.getValue("", "ref");
        if (refAtt != null) {
            attributeUse = new AttributeUse(schema);
            attributeUse.setLocator(this);
            int nameCode = -1;
            try {
                nameCode = getNameCode(refAtt, USE_DEFAULT_NS);
            } catch (SchemaException e) {
                error(e.getMessage());
            }
            attributeUse.setNameCode(nameCode);
        }

        // @default goes to the AttributeUse when there is one (a local declaration or a reference)
        // and only otherwise to the top-level declaration.
        String def = atts.getValue("", "default");
        if (def != null) {
            if (attributeUse != null) {
                attributeUse.setDefaultValue(def);
            } else if (attributeDecl != null) {
                attributeDecl.setDefaultValue(def);
            }
        }
        processId();

        String fix = atts.getValue("", "fixed");
        if (fix != null) {
            // Having both fixed and default is reported, yet both values are still stored below.
            if (atts.getValue("", "default") != null) {
                mutuallyExclusiveAttributes("fixed", "default");
            }
            // Unlike @default, @fixed goes to the declaration first. So for a local named
            // declaration it lands on the AttributeDecl, not the AttributeUse.
            if (attributeDecl != null) {
                attributeDecl.setFixedValue(new UntypedAtomicValue(fix));
            } else if (attributeUse != null) {
            	attributeUse.setFixedValue(new UntypedAtomicValue(fix));
            }
        }

        String typeAtt = atts.getValue("", "type");
        int fingerprint = -1;
        // An untyped named declaration starts as anySimpleType; postValidate may then attach an
        // inline simpleType to it.
        if (typeAtt == null) {
            if (attributeDecl != null) {
                attributeDecl.setTypeFingerprint(StandardNames.XS_ANY_SIMPLE_TYPE);
            }
        } else {
            typeSpecified = true;
            // Both early returns below skip the @use handling and the namespace-resolver step for
            // this element.
            if (isReference) {
                mutuallyExclusiveAttributes("type", "ref");
                return;
            }
            try {
                fingerprint = getFingerprint(typeAtt, USE_DEFAULT_NS);
            } catch (SchemaException e) {
                error(e.getMessage());
                return;
            }
            if (attributeDecl != null) {
                attributeDecl.setTypeFingerprint(fingerprint);
            }
        }

        String use = atts.getValue("", "use");
        if (use != null) {
            // @default combined with any @use other than optional is reported and coerced to
            // optional. An unknown @use value is also reported and treated as optional.
            boolean hasDefault = atts.getValue("", "default") != null;
            if (hasDefault && !use.equals("optional")) {
                error("When @default is present, the @use attribute must have the value \"optional\"");
                use = "optional";
            }
            short usecode;
            if (use.equals("required")) {
                usecode = AttributeUse.REQUIRED;
            } else if (use.equals("optional")) {
                usecode = AttributeUse.OPTIONAL;
            } else if (use.equals("prohibited")) {
                usecode = AttributeUse.PROHIBITED;
            } else {
                invalidAttributeValue("use", use, "Must be required|optional|prohibited");
                usecode = AttributeUse.OPTIONAL;
            }
            // The use code is stored only when an AttributeUse exists, so on a top-level
            // declaration it is dropped.
            if (attributeUse != null) {
                attributeUse.setUse(usecode);
            }
        }

        // The resolver lets the fixed or default text be interpreted later with this element's
        // in-scope namespaces.
        if (atts.getValue("", "fixed") != null || atts.getValue("", "default") != null) {

            // if the type is namespace sensitive, we need a namespace resolver
            boolean needsResolver = true;
            // The lookup runs only for an explicit @type with a fingerprint below 1024. The
            // resolver is dropped only when BuiltInSchemaFactory returns a SimpleType that is not
            // namespace-sensitive.
            if (!typeSpecified || fingerprint >= 1024) {
                // not a known built-in type: keep the resolver
            } else {
                SchemaType simpleType = BuiltInSchemaFactory.getSchemaType(fingerprint);
                if (simpleType instanceof SimpleType && !((SimpleType) simpleType).isNamespaceSensitive()) {
                    needsResolver = false;
                }
            }

            if (needsResolver) {
                if (attributeDecl != null) {
                    // The declaration and the use each get their own resolver over this element.
                    attributeDecl.setNamespaceResolver(new InscopeNamespaceResolver(this));
                }
                if (attributeUse != null) {
                    attributeUse.setNamespaceResolver(new InscopeNamespaceResolver(this));
                }
            }
        }
    }

    /**
     * Get the AttributeDecl object which corresponds to this xsd:attribute element.
     * Returns null if this is a reference.
     */

    public AttributeDecl getAttributeDeclaration() {
        return attributeDecl;
    }

    /**
     * Get the AttributeUse object which corresponds to this xsd:attribute element.
     */

    public AttributeUse getAttributeUse() {
        return attributeUse;
    }

    /**
     * Determine if the element is valid in its context
     */

    public void validate() throws SchemaException {

        // At most one annotation is allowed, and it must come first. At most one simpleType is
        // allowed, and it conflicts with @type or @ref. Each flag is set whether or not an error
        // was reported.
        AxisIterator kids = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo) kids.next();
            if (child == null) break;
            String localName = child.getLocalPart();
            if ("annotation".equals(localName)) {
                if (foundAnnotation) {
                    duplicateElement("annotation");
                }
                if (foundSimpleType) {
                    mustBeFirstElement("annotation");
                }
                foundAnnotation = true;

            } else if ("simpleType".equals(localName)) {
                // Both checks depend on flags set earlier by prepareAttributes.
                if (typeSpecified) {
                    mutuallyExclusiveElementAndAttribute("simpleType", "type");
                }
                if (isReference) {
                    mutuallyExclusiveElementAndAttribute("simpleType", "ref");
                }
                if (foundSimpleType) {
                    duplicateElement("simpleType");
                }
                foundSimpleType = true;
            } else {
                illegalElement(child);
            }
        }
    }

    /**
     * Perform second-level validation. The context node is an xsd:attribute element in the source document.
     * <p/>
     * The only work that we do here is to look for the simple type definition if it is defined at the
     * attribute declaration level.
     */

    public void postValidate() throws SchemaException {
        AxisIterator kids = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo) kids.next();
            if (child == null) break;
            String localName = child.getLocalPart();
            // Only a named declaration takes the inline type. The cast assumes the simpleType
            // child's node is an XSDSimpleType handler.
            if ("simpleType".equals(localName) && attributeDecl != null) {
                SimpleTypeDefinition simpleType = ((XSDSimpleType) child).getSimpleTypeDefinition();
                attributeDecl.setSimpleType(simpleType);
                simpleType.setContainingDeclaration(attributeDecl.getFingerprint(), false);
            }

        }


    }

}
