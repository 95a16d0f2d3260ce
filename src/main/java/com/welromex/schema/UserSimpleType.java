/*
 * Base behaviour shared by user-defined simple types in a compiled schema. Facets are looked up
 * through a FacetCollection that may be absent. Validation and cycle checks walk the chain of base
 * types. Derivation and whitespace rules recurse up getBaseType until a built-in type is reached,
 * or ask the item or member types for lists and unions. A node's typed value comes from parsing
 * its string value with a namespace resolver taken from the element itself or from its parent.
 */
package com.welromex.schema;

import java.util.Collections;
import java.util.Iterator;
import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.Value;
import net.sf.saxon.value.Whitespace;

/**
 * A user-defined simple type: atomic, list or union. It holds the facets defined on the type;
 * those of its base types are reached through the base type.
 */

public abstract class UserSimpleType extends SchemaTypeImpl implements SimpleType, UserSchemaComponent {

    /**
     * Null until setFacetCollection is called; every facet getter treats null as having no facets
     * rather than failing.
     */
    private FacetCollection facetCollection;

    public FacetCollection getFacetCollection() {
        return facetCollection;
    }

    public void setFacetCollection(FacetCollection facets) {
        facetCollection = facets;
    }

    /**
     * Get the facets of this type, those defined on the type itself first, then those of its
     * base types
     */
    public Iterator getFacets() throws ValidationException {
        if (facetCollection == null) {
            // With no collection an empty iterator is returned rather than null, so callers can
            // loop without a null check.
            return Collections.EMPTY_LIST.iterator();
        }
        return facetCollection.getFacets();
    }

    /**
     * Get the facets of this type and its base types that have a given name
     */
    public Iterator getFacets(String name) throws ValidationException {
        if (facetCollection == null) {
            return Collections.EMPTY_LIST.iterator();
        }
        return facetCollection.getFacets(name);
    }

    /**
     * Get the facet with a given name that applies to this type: the one defined on the type
     * itself, or else on the nearest base type. Null if there is none.
     */
    public Facet getFacet(String name) throws ValidationException {
        return (facetCollection == null ? null : facetCollection.getFacet(name));
    }

    public boolean isSimpleType() {
        return true;
    }

    public boolean isComplexType() {
        return false;
    }

    /**
     * getWhitespaceAction decides with these predicates, but isNamespaceSensitive tests the class
     * with instanceof, so a list or union subclass must override the matching predicate for both
     * methods to treat it alike.
     */
    public boolean isAtomicType() {
        return false;
    }

    public boolean isListType() {
        return false;
    }

    public boolean isUnionType() {
        return false;
    }

    /**
     * A compiled simple type holds no references that need fixing up
     */
    public boolean fixup(PreparedSchema schema) throws SchemaException {
        // Always true: nothing is resolved here, so calling it never changes the type.
        return true;
    }

    /**
     * Validate the type: a user-defined base type must be valid too
     */
    public boolean validate(PreparedSchema schema) throws SchemaException, ValidationException {
        SchemaType base = getBaseType();
        // Succeeds only if every user-defined type up the base chain validates; the recursion
        // stops at the first built-in base, which counts as valid.
        if (base instanceof UserSimpleType) {
            return ((UserSimpleType)base).validate(schema);
        }
        return true;
    }

    /**
     * Check that the chain of base types does not lead back to this type
     */
    public void lookForCycles(PreparedSchema schema, Stack visited) throws SchemaException {
        // visited holds the types on the path walked so far; meeting this type again means the
        // base chain loops, e.g. A based on B based on A throws on the second visit to A.
        if (visited.contains(this)) {
            throw new SchemaException("The definition of the type " + getDescription() + " is circular", this);
        }
        TypeReference ref = getBaseTypeReference();
        // An unresolved reference or a built-in target ends the walk without error, so a loop is
        // found only once its references are resolved.
        if (ref != null && ref.isResolved() && ref.getTarget() instanceof UserSimpleType) {
            // Pushing before the recursive call and popping after it keeps visited equal to the
            // current path for the caller.
            visited.push(this);
            ((UserSimpleType)ref.getTarget()).lookForCycles(schema, visited);
            visited.pop();
        }
    }

    /**
     * Get the built-in type from which this type is ultimately derived
     */
    public SchemaType getBuiltInBaseType() throws ValidationException {
        SchemaType type = this;
        // Climbs past every user-defined type: a type restricting another user type that restricts
        // xs:decimal yields xs:decimal.
        while (type instanceof UserSimpleType) {
            type = type.getBaseType();
        }
        return type;
    }

    /**
     * A type is namespace-sensitive if its values are QNames or NOTATIONs, or (for a list or a
     * union) if its item type or any member type is
     */
    public boolean isNamespaceSensitive() {
        // A list depends only on its item type, and a union is sensitive if any one member is; the
        // cast assumes member references are already resolved.
        if (this instanceof UserListType) {
            return ((UserListType)this).getItemType().isNamespaceSensitive();
        }
        if (this instanceof UserUnionType) {
            for (Iterator iter = ((UserUnionType)this).iterateMemberTypeReferences(); iter.hasNext();) {
                if (((SimpleType)((TypeReference)iter.next()).getTarget()).isNamespaceSensitive()) {
                    return true;
                }
            }
            return false;
        }
        // An atomic type takes the answer of its base; a base that is not a simple type gives
        // false.
        SchemaType base = getBaseType();
        return base instanceof SimpleType && ((SimpleType)base).isNamespaceSensitive();
    }

    /**
     * Get the whitespace normalization of the type: given by its own or an inherited whiteSpace
     * facet, or by its built-in base type. A list collapses whitespace; a union leaves it to its
     * member types.
     */
    public int getWhitespaceAction(TypeHierarchy th) {
        // These two cases come before the facet lookup, so a list always collapses and a union
        // always preserves, whatever whiteSpace facet is present.
        if (isListType()) {
            return Whitespace.COLLAPSE;
        }
        if (isUnionType()) {
            return Whitespace.PRESERVE;
        }
        try {
            // getFacet returns the type's own facet or the nearest inherited one, so the closest
            // whiteSpace facet overrides the built-in base's rule.
            Facet f = getFacet("whiteSpace");
            if (f != null) {
                return ((WhitespaceFacet)f).getWhitespaceAction();
            }
        } catch (ValidationException err) {
            // fall back to the base type
        }
        SchemaType base = getBaseType();
        if (base instanceof SimpleType) {
            return ((SimpleType)base).getWhitespaceAction(th);
        }
        // Reached only when the base is not a simple type.
        return Whitespace.COLLAPSE;
    }

    /**
     * Test whether a simple type is validly derived from another type
     * @param derived the derived simple type
     * @param base the type from which it must be derived
     * @param block the derivation methods that are not allowed, a bitmap of DERIVATION_* values
     * @return null if the derivation is valid, otherwise the reason why not
     */
    public static String isTypeDerivationOK(SimpleType derived, SchemaType base, int block) {
        // Returns null for success or a message for failure; identical types succeed even when
        // block would forbid their derivation method.
        if (derived.isSameType(base)) {
            return null;
        }
        // Only this type's own derivation step is tested against block; each step higher up is
        // tested when the recursion reaches it.
        if ((derived.getDerivationMethod() & block) != 0) {
            return "Derivation of the type " + derived.getDescription() + " is blocked";
        }
        // every simple type is derived from anySimpleType and anyType
        if (base instanceof AnySimpleType || base instanceof AnyType) {
            return null;
        }
        SchemaType derivedBase = derived.getBaseType();
        // Climbs one step and retries, stopping before anySimpleType. Example: derived restricts
        // T, T restricts xs:string, base is xs:string; the retry with T as the derived type climbs
        // again and matches xs:string through isSameType.
        if (derivedBase instanceof SimpleType && !(derivedBase instanceof AnySimpleType) &&
                isTypeDerivationOK((SimpleType)derivedBase, base, block) == null) {
            return null;
        }
        // a type is derived from a union if it is derived from one of its member types
        if (base instanceof UserUnionType) {
            // Each member is tried against the original derived type, so derivation from any one
            // member counts as derivation from the union, and a member that is itself a union is
            // searched the same way by the recursion.
            for (Iterator iter = ((UserUnionType)base).iterateMemberTypeReferences(); iter.hasNext();) {
                SchemaType member = (SchemaType)((TypeReference)iter.next()).getTarget();
                if (isTypeDerivationOK(derived, member, block) == null) {
                    return null;
                }
            }
        }
        // Reached when neither the base chain nor any union member matched.
        return "The type " + derived.getDescription() + " is not validly derived from the type " +
                base.getDescription();
    }

    public void isTypeDerivationOK(SchemaType base, int block) throws SchemaException {
        // Same test with this type as the derived type, turning a failure message into a
        // SchemaException.
        String reason = isTypeDerivationOK(this, base, block);
        if (reason != null) {
            throw new SchemaException(reason);
        }
    }

    /**
     * Get the typed value of a node annotated with this type
     */
    public SequenceIterator getTypedValue(NodeInfo node) throws XPathException {
        // For an attribute or text node the in-scope namespaces come from the parent element; a
        // non-element node with no parent is given a null resolver.
        NodeInfo element = (node.getNodeKind() == Type.ELEMENT ? node : node.getParent());
        return getTypedValue(node.getStringValueCS(),
                (element == null ? null : new InscopeNamespaceResolver(element)),
                node.getConfiguration().getNameChecker());
    }

    public Value atomize(NodeInfo node) throws XPathException {
        // Reads the whole typed-value iterator into a SequenceExtent, so the atomized value can be
        // used more than once.
        return SequenceExtent.makeSequenceExtent(getTypedValue(node));
    }

    public void analyzeContentExpression(Expression expression, int kind, StaticContext env)
            throws XPathException {
        // Hands the static check of content expressions to the BuiltInAtomicType routine, with
        // this type as the target.
        BuiltInAtomicType.analyzeContentExpression(this, expression, env, kind);
    }
}
