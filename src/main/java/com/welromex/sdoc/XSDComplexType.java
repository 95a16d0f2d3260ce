/*
 * Builds a UserComplexType from an xs:complexType element and checks its content model.
 * prepareAttributes must run first: it creates the complexType field that every later method
 * dereferences, gives it a name code or an anonymous one, and applies the mixed, abstract, block
 * and final attributes. validate walks the children once, enforcing their order and exclusions and
 * recording simple or complex content on the type. postValidate then settles the base type,
 * renaming the old definition inside xs:redefine and otherwise defaulting to xs:anyType, and
 * assembleParticles copies each child's attribute, wildcard or particle object into the type.
 */
package com.welromex.sdoc;

import com.welromex.schema.AttributeGroupReference;
import com.welromex.schema.AttributeUse;
import com.welromex.schema.AttributeWildcard;
import com.welromex.schema.Compositor;
import com.welromex.schema.ElementParticle;
import com.welromex.schema.GroupReference;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaNames;
import com.welromex.schema.SchemaTypeImpl;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserComplexType;

import net.sf.saxon.Err;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.style.StandardNames;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;

/**
 * Defines a complex type<br>
 * Parent: xs:schema, xs:redefine<br>
 * Children: xs:annotation?, (xs:simpleContent | xs:complexContent |
 * ( (xs:group | xs:all | xs:choice | xs:sequence)?,
 * (xs:attribute | xs:attributeGroup)*, xs:anyAttribute?))
 */

public class XSDComplexType extends SchemaElement {

    /**
     * Null until prepareAttributes creates it, so validate, postValidate and assembleParticles all
     * rely on that call having happened first.
     */
    private UserComplexType complexType = null;
    /**
     * True only when the parent element is xs:redefine. It turns off the duplicate-name check,
     * makes derived content mandatory in validate and selects the renaming branch of postValidate.
     */
    private boolean isRedefinition;

    /**
     * Process the attributes of the complexType element
     * @throws SchemaException if the element is invalid
     */

    public void prepareAttributes() throws SchemaException {
        PreparedSchema schema = getSchema();
        complexType = new UserComplexType(schema, this);
        isRedefinition = (getParent() instanceof XSDRedefine);

        AttributeCollection atts = getAttributeList();
        // Global definitions may carry all six attributes and must be named; nested ones are
        // limited to id and mixed.
        if (isTopLevel()) {
            allowAttributes(atts, new String[]{
                "abstract", "block", "final", "id", "mixed", "name"});
            requireAttribute(atts, "name");
        } else {
            allowAttributes(atts, new String[]{"id", "mixed"});
        }
        processId();
        // Null when the attribute is absent, which sends the type down the anonymous branch below.
        String name = atts.getValue("", "name");
        complexType.setLocalName(name);

        if (name != null) {
            int nameCode; // cannot be assigned final because of the catch block
            try {
                // The name is resolved against the target namespace; a failure here is recovered
                // from in the catch block rather than propagated.
                nameCode = getNameCode(name, REQUIRE_TARGET_NS);
            } catch (SchemaException err) {
                // The original local name was already stored on the type above, so the generated
                // replacement name only appears in a later duplicate report.
                nameCode = StandardNames.XS_INVALID_NAME; // recover by changing the type name
                name = "invalid-complex-type-definition-" + hashCode();
                error(err.getMessage());
            }
            complexType.setNameCode(nameCode);
            // Masking with FP_MASK drops the prefix bits of the name code, leaving the fingerprint
            // that the schema uses to look types up by expanded name.
            int fp = nameCode & NamePool.FP_MASK;
            // A redefinition deliberately shares its name with the type it replaces (postValidate
            // requires this), so it must not be reported as a duplicate.
            if (!isRedefinition) {
                // built-in type fingerprints (1023 and below) are not reported as duplicates
                if (schema.getSchemaType(fp)!= null && fp > 1023) {
                    duplicate("type",  name);
                }
            }
        } else {
            // Unnamed types get a generated name code and are registered with addAnonymousType
            // instead of being checked against named types.
            complexType.setNameCode(allocateAnonymousTypeCode());
            schema.addAnonymousType(complexType);
        }

        String mixed = atts.getValue("", "mixed");

        // Only the four xs:boolean forms are accepted; for example mixed="yes" goes to
        // invalidAttributeValue. When the attribute is absent setMixed is never called, so the
        // type keeps its own default.
        if (mixed!=null) {
            if (mixed.equals("true") || mixed.equals("1")) {
                complexType.setMixed(true);
            } else if (mixed.equals("false") || mixed.equals("0")) {
                complexType.setMixed(false);
            } else {
                invalidAttributeValue("mixed", mixed, "Must be true(1) or false(0)");
            }
        }

        String abstractAtt = atts.getValue("", "abstract");
        // Handled like mixed: "true"/"1" and "false"/"0" are accepted, anything else is reported,
        // and an absent attribute leaves the type's default untouched.
        if (abstractAtt!=null) {
            if (abstractAtt.equals("false") || abstractAtt.equals("0")) {
                complexType.setAbstract(false);
            } else if (abstractAtt.equals("true") || abstractAtt.equals("1")) {
                complexType.setAbstract(true);
            } else {
                invalidAttributeValue("abstract", abstractAtt, "Must be true(1) or false(0)");
            }
        }

        String block = atts.getValue("", "block");
        // Without a block attribute the enclosing schema's blockDefault applies; an explicit value
        // is parsed and replaces it completely.
        if (block == null) {
            complexType.setBlock(getXSDSchema().getBlockDefault());
        } else {
            complexType.setBlock(parseFinalOrBlock("block", block, 3));
        }

        String fin = atts.getValue("", "final");
        // final follows the same pattern, falling back to the schema's finalDefault.
        if (fin == null) {
            complexType.setFinalProhibitions(getXSDSchema().getFinalDefault());
        } else {
            complexType.setFinalProhibitions(parseFinalOrBlock("final", fin, 3));
        }

    }

    /**
     * Get the UserComplexType object that represents this definition in the
     * prepared schema
     * @return the corresponding UserComplexType
     */

    public UserComplexType getComplexType() throws SchemaException {
        // Returns null if prepareAttributes has not yet run.
        return complexType;
    }

    /**
     * Validate the element after all attributes have been processed. Validation
     * consists of checking that only legal children are present (but not that the
     * value of the child is valid, since the content of the child is polymorphic).
     * @throws SchemaException if the content of the element is invalid
     */

    public void validate() throws SchemaException {
        // Every recognised child clears first, so an annotation is accepted only as the very first
        // child. previousAttributeOrGroup and previousOther hold the name of the last
        // attribute-like child and the last group or compositor, for use in error messages.
        boolean first = true;
        boolean seenAnnotation = false, seenAnyAttribute = false;
        String previousAttributeOrGroup = null, previousOther = null;
        boolean seenSimpleContent = false, seenComplexContent = false;

        // Each child is checked against what has already been seen, so every ordering rule is
        // enforced from whichever child comes second. For example, attribute then simpleContent
        // reports mutuallyExclusive("simpleContent", "attribute"), while simpleContent then
        // attribute reports mutuallyExclusive("attribute", "simpleContent").
        AxisIterator children = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo curr = (NodeInfo)children.next();
            if (curr == null) {
                break;
            }
            String local = curr.getLocalPart();

            if ("anyAttribute".equals(local)) {
                // anyAttribute may occur once and not alongside simple or complex content. Once it
                // has been seen, any later attribute, group or content child triggers
                // mustBeLastElement.
                if (seenAnyAttribute) {
                    duplicateElement("anyAttribute");
                }
                if (seenComplexContent) {
                    mutuallyExclusive("anyAttribute", "complexContent");
                }
                if (seenSimpleContent) {
                    mutuallyExclusive("anyAttribute", "simpleContent");
                }
                seenAnyAttribute = true;
                first = false;

            } else if ("attribute".equals(local)) {

                if (seenComplexContent) {
                    mutuallyExclusive("attribute", "complexContent");
                }
                if (seenSimpleContent) {
                    mutuallyExclusive("attribute", "simpleContent");
                }
                if (seenAnyAttribute) {
                    mustBeLastElement("anyAttribute");
                }
                previousAttributeOrGroup = "attribute";
                first = false;

            } else if ("attributeGroup".equals(local)) {
                // Attribute groups here must be references; a defining attributeGroup is reported
                // even though the cast succeeds.
                XSDAttributeGroup att = (XSDAttributeGroup)curr;
                if (!att.isReference()) {
                    error("A <complexType> may contain referring attributeGroups, but not defining ones.");
                }
                if (seenComplexContent) {
                    mutuallyExclusive("attributeGroup", "complexContent");
                }
                if (seenSimpleContent) {
                    mutuallyExclusive("attributeGroup", "simpleContent");
                }
                if (seenAnyAttribute) {
                    mustBeLastElement("anyAttribute");
                }
                previousAttributeOrGroup = "attributeGroup";
                first = false;

            } else if ("simpleContent".equals(local)) {
                // simpleContent excludes every other kind of child except annotation, whether that
                // child is an attribute, a second content element, or a group or compositor.
                if (previousAttributeOrGroup != null) {
                    mutuallyExclusive("simpleContent", previousAttributeOrGroup);
                }
                if (seenComplexContent) {
                    mutuallyExclusive("simpleContent", "complexContent");
                }
                if (seenSimpleContent) {
                    duplicateElement("simpleContent");
                }
                if (previousOther != null) {
                    mutuallyExclusive("simpleContent", previousOther);
                }
                if (seenAnyAttribute) {
                    mustBeLastElement("anyAttribute");
                }
                seenSimpleContent = true;
                first = false;
                // Marked on the type during this pass so that the content kind is known before
                // postValidate runs.
                complexType.setSimpleContent(true);

            } else if ("complexContent".equals(local)) {
                if (previousAttributeOrGroup != null) {
                    mutuallyExclusive("complexContent", previousAttributeOrGroup);
                }
                if (seenSimpleContent) {
                    mutuallyExclusive("simpleContent", "complexContent");
                }
                if (seenComplexContent) {
                    duplicateElement("complexContent");
                }
                if (previousOther != null) {
                    mutuallyExclusive("complexContent", previousOther);
                }
                if (seenAnyAttribute) {
                    mustBeLastElement("anyAttribute");
                }
                seenComplexContent = true;
                first = false;
                complexType.setComplexContent(true);

            } else if (local.equals("group")){
                // A group after an attribute is an ordering error (mustPrecede) rather than an
                // exclusion, because attributes are allowed to follow a group.
                if (previousAttributeOrGroup != null) {
                    mustPrecede("group", previousAttributeOrGroup);
                }
                if (seenComplexContent) {
                    mutuallyExclusive("group", "complexContent");
                }
                if (seenSimpleContent) {
                    mutuallyExclusive("group", "simpleContent");
                }
                // A non-null previousOther means a group or compositor has already appeared; only
                // one particle is allowed.
                if (previousOther != null) {
                    mutuallyExclusive("group", previousOther);
                }
                if (seenAnyAttribute) {
                    mustBeLastElement("anyAttribute");
                }
                previousOther = local;
                first = false;

            } else if (SchemaNames.isCompositorName(local)){
                if (previousAttributeOrGroup != null) {
                    mustPrecede(local, previousAttributeOrGroup);
                }
                if (seenComplexContent) {
                    mutuallyExclusive(local, "complexContent");
                }
                if (seenSimpleContent) {
                    mutuallyExclusive(local, "simpleContent");
                }
                if (previousOther != null) {
                    mutuallyExclusive(local, previousOther);
                }
                if (seenAnyAttribute) {
                    mustBeLastElement("anyAttribute");
                }
                previousOther = local;
                first = false;

            } else if (local.equals("annotation")) {
                // Three outcomes: the first child is accepted; a later one after an earlier
                // annotation is a duplicate; a later one with no earlier annotation (e.g. sequence
                // then annotation) gives mustBeFirstElement.
                if (first) {
                    first = false;
                    seenAnnotation = true;
                } else {
                    if (seenAnnotation) {
                        duplicateElement("annotation");
                    } else {
                        mustBeFirstElement("annotation");
                    }
                }
            } else {
                // Any other child name, including element, is reported through illegalElement.
                illegalElement(curr);
            }
        }

        if (isRedefinition) {
            // A redefinition must derive from the old type, so it needs simpleContent or
            // complexContent.
            if (!(seenSimpleContent || seenComplexContent)) {
                error("A redefined complex type must be derived by extension or restriction");
            }
        }
    }

    /**
     * Perform cross-checks needed before the schema is finalized. For redefine,
     * the redefined type must have the type being redefined as its base type;
     * the old definition is renamed and added to the redefined schema alongside
     * the new one.
     * @throws SchemaException if the definitions are invalid
     */

    public void postValidate() throws SchemaException {
        if (isRedefinition) {
            PreparedSchema externalSchema = ((XSDRedefine)getParent()).getExternalSchema();
            PreparedSchema redefinedSchema = ((XSDRedefine)getParent()).getRedefinedSchema();
            // The base must be the type itself, i.e. the same fingerprint as the old definition
            // being replaced.
            if (complexType.getBaseTypeFingerprint() != complexType.getFingerprint()) {
                error("A redefined complex type must be based on the type with the same name");
            }
            // The old definition is looked up in the external schema under that shared
            // fingerprint.
            SchemaTypeImpl baseTypeInOldSchema =
                               (SchemaTypeImpl)externalSchema.getSchemaType(complexType.getFingerprint());
            if (baseTypeInOldSchema == null) {
                error("Cannot refine complex type " + Err.wrap(complexType.getLocalName()) +
                        " because it is not present in the redefined schema");
                // Returning here also skips assembleParticles, so no attributes or particles are
                // attached to the type.
                return;
            }
            if (baseTypeInOldSchema instanceof SimpleType) {
                error("Cannot refine a simple type " + Err.wrap(complexType.getLocalName()) +
                        "as a complex type");
            }

            PreparedSchema schema = getSchema();
            String targetNamespace = schema.getTargetNamespace();
            NamePool targetNamePool = schema.getNamePool();
            // The old type is renamed to the base local name, '_' and the new type's hash code;
            // for example "address" with hash code 4711 becomes "address_4711".
            String baseLocalName = targetNamePool.getLocalName(complexType.getFingerprint());
            String newLocalName;

            // give the old type a new name so that the redefinition can refer to it
            newLocalName = baseLocalName + '_' + complexType.hashCode();

            // The new name keeps the original prefix and the target namespace.
            int newNameCode = targetNamePool.allocate(
                    targetNamePool.getPrefix(complexType.getNameCode()),
                    targetNamespace,
                    newLocalName);
            int fingerprint = newNameCode & NamePool.FP_MASK;
            // The old type receives the fingerprint of the generated name, not the full name code.
            baseTypeInOldSchema.setNameCode(fingerprint);
            baseTypeInOldSchema.setLocalName(newLocalName);
            // Pointing the base reference at the renamed old type removes the self-reference
            // checked above, so the new type now extends or restricts the old one.
            TypeReference otRef = new TypeReference(fingerprint, schema, this);
            complexType.setBaseTypeReference(otRef);
            // Both the renamed old type and the new definition are added to the redefined schema.
            redefinedSchema.addType(baseTypeInOldSchema);
            redefinedSchema.addType(complexType);
        } else {
            // If no simpleContent or complexContent child set a base, the base becomes xs:anyType.
            // Its target is set directly to the AnyType singleton, so the reference is resolved
            // immediately.
            if (complexType.getBaseTypeReference() == null) {
                TypeReference otRef = new TypeReference(StandardNames.XS_ANY_TYPE, getSchema(), this);
                otRef.setTarget(AnyType.getInstance());
                complexType.setBaseTypeReference(otRef);
            }
            // Fires for a type whose derivation names itself; only the xs:anyType fingerprint is
            // exempt.
            if (complexType.getBaseTypeFingerprint() == complexType.getFingerprint()) {
                // xs:anyType is allowed to be its own base; any other self-based type is an error.
                if (complexType.getFingerprint() != StandardNames.XS_ANY_TYPE) {
                    error("A complex type must not be based on itself");
                }
            }
        }

        // Runs for non-redefinitions and for redefinitions that passed the lookup; the early
        // return above is the only way to skip it.
        assembleParticles();
    }

    /**
     * Assemble the list of particles that form the children (or attributes) of the type
     */

    private void assembleParticles() throws SchemaException {
        // A second pass over the children, made after validate has checked their order. Each
        // branch casts the node to its element class and asks it for the object it built.
        AxisIterator children = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo curr = (NodeInfo)children.next();
            if (curr == null) {
                break;
            }

            String local = curr.getLocalPart();

            // The wildcard replaces any earlier one; validate allows only one.
            if ("anyAttribute".equals(local)) {
                XSDAnyAttribute anyAtt = (XSDAnyAttribute)curr;
                AttributeWildcard wc = anyAtt.getWildcard();
                complexType.setAnyAttribute(wc);

            } else if ("attribute".equals(local)) {

                XSDAttribute att = (XSDAttribute)curr;
                AttributeUse attDecl = att.getAttributeUse();
                // Attribute uses and attribute group references accumulate in document order.
                complexType.addAttributeUse(attDecl);

            } else if ("attributeGroup".equals(local)) {

                XSDAttributeGroup att = (XSDAttributeGroup)curr;
                AttributeGroupReference attRef = att.getAttributeGroupReference();
                complexType.addAttributeGroupReference(attRef);

            } else if ("element".equals(local)) {

                XSDElement elem = (XSDElement)curr;
                ElementParticle p = elem.getElementParticle();
                // element, group and compositor children each call setParticle, so the type holds
                // whichever of them is assembled last.
                complexType.setParticle(p);

            } else if (local.equals("group")){

                XSDGroup p = (XSDGroup)curr;
                GroupReference refp = p.getGroupReference();
                complexType.setParticle(refp);

            } else if (local.equals("simpleContent")) {
                // no action

            } else if (local.equals("complexContent")) {
                // no action

            } else if (SchemaNames.isCompositorName(local)){

                XSDCompositor p = (XSDCompositor)curr;
                Compositor comp = p.getCompositor();
                complexType.setParticle(comp);

            } else if ("annotation".equals(local)) {
                // no action

            }
        }
    }

} // end of class XSDComplexType
