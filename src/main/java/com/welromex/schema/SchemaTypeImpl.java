/*
 * Holds the naming and derivation data shared by user-defined simple and complex types, and
 * derives from it the display text, fingerprint and identity used by schema checks. The name is
 * kept as a name code looked up in a NamePool. The base type is a TypeReference resolved during
 * fixup, so getBaseType is meaningful only after that. isTypeDerivationOK walks the getBaseType
 * links upward, checking the derivation method of each step against a block set.
 */
package com.welromex.schema;

import net.sf.saxon.Err;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * The common base of the user-defined types of a prepared schema, simple and complex. It holds
 * the name of the type, its base type and derivation method, and its final and block settings.
 */

public abstract class SchemaTypeImpl extends SchemaStructure implements SchemaType {

    /**
     * -1 marks a type with no name code yet; getFingerprint and getLocalName then treat the type
     * as unnamed.
     */
    private int nameCode = -1;
    private String localName;
    private NamePool namePool;
    private TypeReference baseTypeReference;
    /**
     * A type defined with no explicit derivation is a restriction of xs:anyType
     */
    private int derivationMethod = DERIVATION_RESTRICTION;
    private int block = 0;
    /**
     * The derivation methods (a bitmap of DERIVATION_* values) that this type does not allow
     */
    protected int finalProhibitions = 0;
    /**
     * Name code of the element or attribute declaration containing an anonymous type; -1 if none
     */
    private int containingDeclarationName = -1;
    private boolean containingDeclarationIsElement;

    public int getNameCode() {
        return nameCode;
    }

    public void setNameCode(int nameCode) {
        this.nameCode = nameCode;
    }

    public int getFingerprint() {
        // Masking with NamePool.FP_MASK keeps only the fingerprint part of the name code, so name
        // codes that differ only outside the mask give the same fingerprint.
        return (nameCode == -1 ? -1 : nameCode & NamePool.FP_MASK);
    }

    /**
     * Get the local name of the type as written in the schema; null for an anonymous type. A type
     * compiled from its definition has only the name code, so its name comes from the name pool.
     */
    public String getLocalName() {
        // An explicit local name wins; otherwise the name is read from the pool, unless its
        // namespace is the one the code reserves for anonymous types, in which case the unset
        // local name, null, is returned.
        if (localName == null && nameCode != -1 &&
                !getNamePool().getURI(nameCode).equals("http://ns.welromex.com/anonymous-type")) {
            return getNamePool().getLocalName(nameCode);
        }
        return localName;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    public NamePool getNamePool() {
        // Falls back to the owning schema's pool, so a schema must have been set when no pool was.
        return (namePool == null ? getSchema().getNamePool() : namePool);
    }

    public void setNamePool(NamePool pool) {
        namePool = pool;
    }

    public String getDisplayName() {
        return getNamePool().getDisplayName(nameCode);
    }

    /**
     * Describe the type for use in messages: its name, or for an anonymous type, the declaration
     * that contains it
     */
    public String getDescription() {
        // A type with no containing declaration shows its display name; an anonymous type inside
        // element e reads "anonymous type of element " followed by e's display name as Err.wrap
        // formats it.
        if (containingDeclarationName == -1) {
            return getDisplayName();
        }
        return "anonymous type of " + (containingDeclarationIsElement ? "element " : "attribute ") +
                Err.wrap(getNamePool().getDisplayName(containingDeclarationName));
    }

    public void setContainingDeclaration(int nameCode, boolean isElement) {
        containingDeclarationName = nameCode;
        containingDeclarationIsElement = isElement;
    }

    public int getContainingDeclarationName() {
        return containingDeclarationName;
    }

    public boolean containingDeclarationIsElement() {
        return containingDeclarationIsElement;
    }

    public TypeReference getBaseTypeReference() {
        return baseTypeReference;
    }

    public void setBaseTypeReference(TypeReference ref) {
        baseTypeReference = ref;
    }

    /**
     * Get the fingerprint of the name of the base type; -1 if no base type has been set
     */
    public int getBaseTypeFingerprint() {
        return (baseTypeReference == null ? -1 : baseTypeReference.getFingerprint());
    }

    public SchemaType getBaseType() throws UnresolvedReferenceException {
        // null means no base type was set, which isTypeDerivationOK treats as the top of the
        // chain.
        return (baseTypeReference == null ? null : (SchemaType)baseTypeReference.getTarget());
    }

    public int getDerivationMethod() {
        return derivationMethod;
    }

    public void setDerivationMethod(int method) {
        derivationMethod = method;
    }

    /**
     * Set the derivation method from the name of the element that defines it: restriction,
     * extension, union or list
     */
    public void setDerivationMethodName(String method) {
        // An unrecognised name leaves the method unchanged, so it stays at restriction by default.
        if (method.equals("restriction")) {
            derivationMethod = DERIVATION_RESTRICTION;
        } else if (method.equals("extension")) {
            derivationMethod = DERIVATION_EXTENSION;
        } else if (method.equals("union")) {
            derivationMethod = DERIVATION_UNION;
        } else if (method.equals("list")) {
            derivationMethod = DERIVATION_LIST;
        }
    }

    public void setFinalProhibitions(int fin) {
        finalProhibitions = fin;
    }

    public boolean allowsDerivation(int derivation) {
        // For example, with finalProhibitions set to DERIVATION_EXTENSION alone, asking about
        // DERIVATION_RESTRICTION gives true and asking about DERIVATION_EXTENSION gives false,
        // because the bits are distinct.
        return (finalProhibitions & derivation) == 0;
    }

    public int getBlock() {
        return block;
    }

    public void setBlock(int block) {
        this.block = block;
    }

    /**
     * Two objects are the same type if they are the same object, or if they have the same name and
     * were defined at the same place (as when one schema document is read twice)
     */
    public boolean isSameType(SchemaType other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SchemaTypeImpl)) {
            return false;
        }
        SchemaTypeImpl t = (SchemaTypeImpl)other;
        // A null system id makes two distinct objects unequal even when their name and position
        // match.
        return getFingerprint() == t.getFingerprint() &&
                getLineNumber() == t.getLineNumber() &&
                getColumnNumber() == t.getColumnNumber() &&
                getSystemId() != null && getSystemId().equals(t.getSystemId());
    }

    /**
     * Check that this type is validly derived from a given type, using no derivation step whose
     * method is in the blocked set
     * @param base the type from which this type must be derived
     * @param block the blocked derivation methods, a bitmap of DERIVATION_* values
     * @throws SchemaException if the derivation is not valid
     */
    public void isTypeDerivationOK(SchemaType base, int block) throws SchemaException {
        SchemaType type = this;
        // Walks up from this type and tests the method of each type passed over, but not that of
        // base itself. For example, if C extends B and B restricts A, checking C against A with
        // extension blocked throws at C before B is reached.
        while (type != null && !type.isSameType(base)) {
            if ((type.getDerivationMethod() & block) != 0) {
                throw new SchemaException("Derivation by " +
                        (type.getDerivationMethod() == DERIVATION_EXTENSION ? "extension" : "restriction") +
                        " is blocked");
            }
            type = type.getBaseType();
        }
        // Running off the top of the chain without meeting base means this type does not derive
        // from it.
        if (type == null) {
            throw new SchemaException("The type " + getDescription() + " is not derived from the type " +
                    base.getDescription());
        }
    }
}
