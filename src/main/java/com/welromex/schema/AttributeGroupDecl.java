package com.welromex.schema;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.Err;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.sort.IntHashMap;
import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.style.StandardNames;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Value;

/**
 * Model of an attribute group declaration in the schema: that is, a <xs:attributeGroup>
 * element at the top level of the schema document
*
*/

public final class AttributeGroupDecl extends SchemaStructure implements UserSchemaComponent {

    private List attributes;            // list of AttributeUse objects
    private List references;            // list of AttributeGroupReference objects
    private AttributeWildcard anyAttribute = null;  // wildcard defined locally in this group; null if there is none
    private int nameCode = -1;                      // name code of the name of this attribute group
    private PreparedSchema schema = null;           // need to remember this, we need it every time we do anything!
    private IntHashMap declaredAttributes = null;   // map giving local and inherited attribute uses, keyed by fingerprint

    /**
     * If this is a global definition that redefines another global definition,
     * the redefined definition is kept here. It is used only during validation.
     */

    private AttributeGroupDecl redefinedAttributeGroup;

    /**
     * Constructor
     */

    public AttributeGroupDecl(PreparedSchema schema) {
        setSchema(schema);
        attributes = new ArrayList(10);
        references = new ArrayList(10);
    }

    /**
     * Add an attribute to the attribute group
     * @param att the attribute use (in effect, the reference to the attribute declaration)
     */

    public void addAttribute(AttributeUse att) {
        if (att == null) return;
        attributes.add(att);
    }

    /**
     * Add a reference to another attribute group
     * @param ref an AttributeGroupReference defining the reference
     */

    public void addReference(AttributeGroupReference ref) {
        if (ref == null) return;
        references.add(ref);
    }

    public void setRedefinedAttributeGroupDecl(AttributeGroupDecl ag) {
        redefinedAttributeGroup = ag;
    }

    public Iterator getLocalAttributes() {
        return attributes.iterator();
    }

    public Iterator getLocalAttributeGroupReferences() {
        return references.iterator();
    }

    /**
     * Determine whether the group is defined recursively, that is, whether it's definition contains a reference
     * to itself
     * @param schema the schema being checked
     * @param stack a stack of AttributeGroupDecl objects that have already been checked
     * @throws net.sf.saxon.type.SchemaException if the schema is invalid in consequence of this check
     */

    public void lookForCycles(PreparedSchema schema, Stack stack) throws SchemaException {
        if (stack.contains(this)) {
            throw new SchemaException(
                    "The definition of attribute group " +
                            Err.wrap(getSchema().getNamePool().getDisplayName(getFingerprint())) + " is circular", this);
        }
        Iterator refs = getLocalAttributeGroupReferences();
        stack.push(this);
        while (refs.hasNext()) {
            AttributeGroupReference ref = (AttributeGroupReference) refs.next();
            ref.lookForCycles(schema, stack);
        }
        stack.pop();
    }

    /**
     * Get the attribute wildcard associated with this particular attributeGroup, without regard to anything inherited
     * @return the attribute wildcard defined explicitly in the xs:anyAttribute child of this attribute group;
     * null if none is defined
     */

    public AttributeWildcard getLocalAttributeWildcard() {
        return anyAttribute;
    }
/**
     * Get the attribute wildcard allowed by this attribute group, including anything implied as a result of
     * references to other attributeGroups
     * @param schema the prepared schema
     * @return the attribute wildcard allowed by the attribute group; null if none
     */

    public AttributeWildcard getAttributeWildcard(PreparedSchema schema) throws UnresolvedReferenceException {
        AttributeWildcard a = getLocalAttributeWildcard();

        // merge in any attribute wildcards defined in nested attributeGroups

        Iterator refs = getLocalAttributeGroupReferences();
        while (refs.hasNext()) {
            AttributeGroupReference att = (AttributeGroupReference) refs.next();
            AttributeWildcard b = att.getAttributeWildcard(schema);
            if (b != null) {
                // logically, we need to merge in any wildcard contributed by the referenced group
                if (a == null) a = b;
                else a = AttributeWildcard.makeIntersection(a, b);
            }
        }
        return a;
    }

    /**
     * Get the attribute uses defined explicitly in this attribute group and all ontained attribute groups
     * @return an Iterator over AttributeUse objects
     */

    public Iterator getAttributeUses() {
        List listOfAtts = new ArrayList(20);
        gatherAttributeUses(listOfAtts);
        return listOfAtts.iterator();
    }

    /**
     * Auxiliary recursive method used to get the complete list of attribute uses
     * @param listOfAtts the list to which the attribute uses defined explicitly in this attribute group,
     * and those defined within attribute groups contained by this one, are added
     */

    public void gatherAttributeUses(List listOfAtts) {
        Iterator atts = attributes.iterator();
        while (atts.hasNext()) {
            AttributeUse att = (AttributeUse) atts.next();
            listOfAtts.add(att);
        }

        for (int i=0; i<references.size(); i++) {
            AttributeGroupDecl a2 = (AttributeGroupDecl)((AttributeGroupReference)references.get(i)).getTarget();
            a2.gatherAttributeUses(listOfAtts);
        }
    }

    /**
     * Get the attribute group name, as a lexical QName
     * @return the lexical QName used to refer to the attribute group name
     */

    public String getDisplayName() {
        return schema.getNamePool().getDisplayName(nameCode);
    }

    /**
     * Set the contained wildcard attribute.
     * @param att the wildcard defined in the contained xs:anyAttribute
     */

    public void setAnyAttribute(AttributeWildcard att) {
        anyAttribute = att;
    }

    /**
     * Fix up a (globally declared) attribute group, including all the local attributes it contains.
     * If anything is invalid, report the error but do not throw the exception.
     */

    public boolean fixup(PreparedSchema schema) throws SchemaException {
        if (getFixupStatus() == UNVALIDATED) {
            // Status is set before visiting referenced groups, so a recursive fixup that reaches
            // this group again skips the block instead of looping.
            setFixupStatus(VALIDATING);
            for (Iterator locals=attributes.iterator(); locals.hasNext();) {
                AttributeUse au = (AttributeUse)locals.next();
                AttributeDecl ad = (AttributeDecl)schema.validateReference(au);
                if (ad == null) {
                    setFixupStatus(INVALID);
                    continue;
                }
                if (!ad.fixup(schema)) setFixupStatus(INVALID);
            }
            for (Iterator refs=references.iterator(); refs.hasNext();) {
                AttributeGroupReference ref = (AttributeGroupReference)refs.next();
                AttributeGroupDecl agd = (AttributeGroupDecl)schema.validateReference(ref);
                if (agd == null) {
                    // The failing reference is marked as well as the group, so its own validate
                    // later returns false without retrying.
                    ref.setFixupStatus(INVALID);
                    setFixupStatus(INVALID);
                    continue;
                }
                if (!agd.fixup(schema)) setFixupStatus(INVALID);
            }
            if (getFixupStatus() == INVALID) {
                return false;
            }

            Stack stack = new Stack();
            lookForCycles(schema, stack);
        } else if (getFixupStatus() == INVALID) {
            return false;
        }
        setFixupStatus(VALIDATED);
        return true;
    }

    /**
     * Validate the attribute group
     * @throws net.sf.saxon.type.SchemaException if a static error is encountered
     * @throws net.sf.saxon.type.ValidationException if an error occurs
     * @return true if the det of constraints is satisfied, false otherwise
     */

    public boolean validate(PreparedSchema schema) throws SchemaException, ValidationException {

        boolean ok = true;

        if (getFixupStatus() == UNVALIDATED) {
            ok = fixup(schema);
        }

        // A group whose fixup failed is reported invalid without revisiting its parts.
        if (getFixupStatus() == INVALID) {
            setValidationStatus(INVALID);
            return false;
        }

        switch (getValidationStatus()) {
            case VALIDATING:
                // reaching a group that is still being validated means the definition is circular
                schema.error("The definition of attribute group " +
                         Err.wrap(getSchema().getNamePool().getDisplayName(getFingerprint())) + " is circular", this);
                return false;
            case VALIDATED:
                return true;
            case INVALID:
                return false;
            default:
                // fall through
        }

        setValidationStatus(VALIDATING);
        for (Iterator locals=attributes.iterator(); locals.hasNext();) {
            UserSchemaComponent au = (UserSchemaComponent)locals.next();
            ok &= au.validate(schema);
        }
        for (Iterator refs=references.iterator(); refs.hasNext();) {
            UserSchemaComponent ags = (UserSchemaComponent)refs.next();
            ok &= ags.validate(schema);
        }
        if (!ok) {
            setValidationStatus(INVALID);
            return false;
        }

        // The wildcard is computed only after every reference validated, since
        // getAttributeWildcard throws on an unresolved reference.
        AttributeWildcard w = getAttributeWildcard(schema);
        if (w != null) {
            ok &= w.validate(schema);
        }

        if (ok) {       // the definition in its own right is valid (if anyAttribute contained an invalid QName, it isn't)

            // one final constraint is that the complete attr group can't contain two attrs with the same name

            String keepID = null;
            Iterator atts = getAttributeUses();
            IntHashSet putAtts = new IntHashSet(10);
            TypeHierarchy th = schema.getConfiguration().getNamePool().getTypeHierarchy();

            while (atts.hasNext()) {
                AttributeUse attUse = (AttributeUse)atts.next();
                ok &= attUse.validate(schema);
                if (ok) {

                    // There is a rule that you can't have more than one attribute of type ID

                    SimpleType typ = ((AttributeDecl)attUse.getTarget()).getSimpleType();
                    if (typ instanceof AtomicType && typ.getFingerprint() != StandardNames.XS_ANY_SIMPLE_TYPE) {
                        AtomicType att = (AtomicType)typ;
                        if (th.isSubType(att, Type.ID_TYPE)) {
                            if (keepID != null) {
                                schema.error("Attribute group contains more than one ID attribute (" +
                                             keepID + ", " + attUse.getDisplayName() + ')', this);
                                ok = false;
                            }
                            keepID = attUse.getDisplayName();
                        }
                    }
                    int f = attUse.getFingerprint();
                    if (putAtts.contains(f)) {
                        schema.error("Attribute " + Err.wrap(attUse.getDisplayName(), Err.ATTRIBUTE) + " appears more than once in attribute group", this);
                        ok = false;
                    } else {
                        putAtts.add(f);
                    }
                }
            }
        }
        if (redefinedAttributeGroup != null) {
            ok &= isValidRestriction(redefinedAttributeGroup, schema);
        }

        setValidationStatus(ok ? VALIDATED : INVALID);
        return ok;
    }

    /**
     * Check the content of the attribute group is a valid restriction of its base
     * attribute group (as used when xs:attributeGroup redefines an attribute group
     * defined in another schema)
     * @param baseAttributeGroup the attribute group being redefined
     * @param schema the schema
     * @return true if successful
     */

    public boolean isValidRestriction(AttributeGroupDecl baseAttributeGroup, PreparedSchema schema)
            throws SchemaException, ValidationException {
        boolean ok = true;
        Iterator atts = getAttributeUses();
        while (atts.hasNext()) {
            AttributeUse attUse = (AttributeUse)atts.next();
            int f = attUse.getFingerprint();
            AttributeUse baseAtt = baseAttributeGroup.getAttributeUse(f);
            if (baseAtt == null) {
                AttributeWildcard wc = baseAttributeGroup.getAttributeWildcard(schema);
                if (wc == null) {
                    schema.error("Invalid restriction: attribute " + Err.wrap(attUse.getDisplayName(), Err.ATTRIBUTE) + " is not defined in the base type", this);
                    ok = false;
                } else if (!wc.matches(schema.getNamePool().getURI(f))) {
                    schema.error("Invalid restriction: attribute " + Err.wrap(attUse.getDisplayName(), Err.ATTRIBUTE) + " is not defined in the base type", this);
                    ok = false;
                }
            } else {
                // A derived use may tighten optional to required, but not the reverse.
                if (baseAtt.isRequired() && !attUse.isRequired()) {
                    schema.error("Invalid restriction: attribute " + Err.wrap(attUse.getDisplayName(), Err.ATTRIBUTE) + " is optional but the base attribute is required", this);
                    ok = false;
                }
                // CHECK TYPE DERIVATION OK

                AttributeDecl attDecl1 = (AttributeDecl)attUse.getTarget();
                AttributeDecl attDecl2 = (AttributeDecl)baseAtt.getTarget();
                SimpleType type1 = attDecl1.getSimpleType();
                SimpleType type2 = attDecl2.getSimpleType();
                String msg = UserSimpleType.isTypeDerivationOK(type1, type2, 0);
                if (msg != null) {
                    schema.error("Invalid restriction: attribute " + Err.wrap(attUse.getDisplayName(), Err.ATTRIBUTE) + " is inconsistent with the base type. " + msg, this);
                    ok = false;
                }
                Value fixedValue = baseAtt.getFixedValue();
                if (fixedValue == null) fixedValue = attDecl2.getFixedValue();
                if (fixedValue != null) {
                    if (attUse.getUnderlyingDefaultValue() != null) {
                        schema.error("Invalid restriction: attribute " + Err.wrap(attUse.getDisplayName(), Err.ATTRIBUTE) + " has a default value but the base attribute is fixed", this);
                        ok = false;
                    }
                    Value fixedValue2 = attUse.getUnderlyingFixedValue();
                    if (fixedValue2 != null && !fixedValue2.equals(fixedValue)) {
                        schema.error("Invalid restriction: attribute " + Err.wrap(attUse.getDisplayName(), Err.ATTRIBUTE) + " has a fixed value different from that of the base attribute", this);
                        ok = false;
                    }
                }
            }
        }
        atts = baseAttributeGroup.getAttributeUses();
        while (atts.hasNext()) {
            AttributeUse baseAtt = (AttributeUse)atts.next();
            if (baseAtt.isRequired()) {
                AttributeUse newAtt = getAttributeUse(baseAtt.getFingerprint());
                if (newAtt == null) {
                    schema.error("Invalid restriction: base type has a required attribute " + Err.wrap(baseAtt.getDisplayName(), Err.ATTRIBUTE), this);
                    ok = false;
                }
            }
        }

        AttributeWildcard newWildcard = getAttributeWildcard(schema);
        if (newWildcard != null) {
            AttributeWildcard baseWildcard = baseAttributeGroup.getAttributeWildcard(schema);
            if (baseWildcard == null) {
                schema.error("Invalid restriction: this type has an <xs:anyAttribute> but the base type does not", this);
                return false;
            }
            Iterator newNamespaces = newWildcard.getAllowedNamespaces();
            if (newNamespaces != null) {
                while (newNamespaces.hasNext()) {
                    String ns = (String)newNamespaces.next();
                    if (!baseWildcard.matches(ns)) {
                        schema.error("Invalid restriction: this type has an <anyAttribute> allowing namespace " +
                                Err.wrap(ns) + ", which the base type does not allow", this);
                        return false;
                    }
                }
            } else {
                // forbid anything if the base wildcard forbids it
                String baseForbidden = baseWildcard.getDisallowedNamespace();
                if (baseForbidden != null && newWildcard.matches(baseForbidden)) {
                    if (baseForbidden.equals("")) baseForbidden = "##any";
                    schema.error("Invalid restriction: this type has an <anyAttribute> allowing namespace " +
                            Err.wrap(baseForbidden) + ", which the base type does not allow", this);
                    return false;
                }
            }
            // the processContents of the new wildcard must not be weaker than that of the base
            String newContents = newWildcard.getProcessContents();
            String baseContents = baseWildcard.getProcessContents();
            // Ranked by position in this string
            String contentsOrder = "skip lax strict";
            int newIndex = contentsOrder.indexOf(newContents);
            int oldIndex = contentsOrder.indexOf(baseContents);
            if (oldIndex > newIndex) {
                schema.error("Invalid <anyAttribute> restriction: this type has a weaker processContents than the base type", this);
                ok = false;
            }
        }

        return ok;
    }

    /**
     * Test whether this attributeGroup declaration is the same as another one
     * @return true if the two objects represent the same object
     */

    public boolean isSameDeclaration(AttributeGroupDecl other) {
        if (this == other) return true;
        return getFingerprint() == other.getFingerprint()
                && getLineNumber() == other.getLineNumber()
                && getColumnNumber() == other.getColumnNumber()
                && getSystemId().equals(other.getSystemId());
    }

    /**
     * Set the name code of the attribute group
     * @param nameCode the name of the attribute group as an integer name code
     */

    public void setNameCode(int nameCode) {
        this.nameCode = nameCode;
    }

    public int getFingerprint() {
        return nameCode & NamePool.FP_MASK;
    }

    public void setSchema(PreparedSchema schema) {
        this.schema = schema;
    }

    public PreparedSchema getSchema() {
        return schema;
    }

    /**
     * Get all declared attributes as an IntHashMap in which the key is the
     * fingerprint of the attribute name and the value is an AttributeUse
     *
     * @return an IntHashMap of all declared attributes
     */

    public IntHashMap getDeclaredAttributes() {
        if (declaredAttributes == null) {
            IntHashMap table = new IntHashMap(10);
            Iterator atts = getAttributeUses();
            while (atts.hasNext()) {
                AttributeUse att = (AttributeUse)atts.next();
                table.put(att.getFingerprint(), att);
            }
            declaredAttributes = table;
        }
        return declaredAttributes;
    }

    /**
     * Get the attribute use corresponding to a particular attribute, given its name
     * @param fingerprint the fingerprint of the attribute's name
     * @return the AttributeUse, if it exists
     */

    public final AttributeUse getAttributeUse(int fingerprint) {
        Iterator atts = getAttributeUses();
        while (atts.hasNext()) {
            AttributeUse att = (AttributeUse)atts.next();
            if (att.getFingerprint()==fingerprint) {
                return att;
            }
        }
        return null;
    }
}
