package com.welromex.schema;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;

/**
* FacetCollection represents the collection of facets defined within a simple type,
* whether derived by list, union, or restriction.
 */

public class FacetCollection {

    private UserSimpleType owner;
    private List facets = new ArrayList(10);

    public FacetCollection(UserSimpleType owner, List facets) {
        this.owner = owner;
        this.facets = facets;
    }

    /**
     * Add a Facet to the collection
     */

    public void addFacet(Facet f) {
        facets.add(f);
    }

    /**
     * Merge the enumeration facets into a single EnumerationFacetSet, and combine
     * the pattern facets into a single PatternFacet.
     *
     * @throws net.sf.saxon.type.SchemaException
     */

    public void mergeEnumerationFacets()
    	throws SchemaException, UnresolvedReferenceException {

        boolean enumerationFacetFound = false;
        EnumerationFacetSet newEnumerationSet = new EnumerationFacetSet();
        PatternFacet combinedPattern = null;
        // Iterates from the end so that removing the entry at i does not shift entries still to be
        // visited.
        for (int i = facets.size() - 1; i >= 0; i--) {
            if (facets.get(i) instanceof EnumerationFacet) {
                enumerationFacetFound = true;
                EnumerationFacet enum1 = (EnumerationFacet) facets.get(i);

                if (owner instanceof UserAtomicType) {
                	AtomicValue val = enum1.getTypedValue((UserAtomicType)this.owner);
                    newEnumerationSet.addEnumerationValue(val);
                } else {  // owner is a list type
                    newEnumerationSet.addEnumerationValue(StringValue.makeStringValue(enum1.getValue()));
                }
                facets.remove(i);

            } else if (facets.get(i) instanceof PatternFacet) {
                    // The first pattern met, which is the last in list order, stays in place and
                    // absorbs the others as extra branches. The rest are removed.
                    if (combinedPattern == null) {
                        combinedPattern = (PatternFacet)facets.get(i);
                    } else {
                        combinedPattern.addBranch(((PatternFacet)facets.get(i)).getValue());
                        facets.remove(i);
                    }
            }

        }
        if (enumerationFacetFound) {
            facets.add(newEnumerationSet);
        }
    }

    /**
     * This function finds a facet with the requested name
     */

    public Facet getFacet(String facetName) throws ValidationException {
        Iterator iter = getFacets(facetName);
        if (iter == null) {
            return null;
        }
        if (iter.hasNext()) {
            return (Facet)iter.next();
        } else {
            return null;
        }
    }

    /**
     * Get the list of all the facets
     */

    public List getFacetList() {
        return facets;
    }


    /**
     * This function returns an Iterator over all the facets matching the type supplied
     * in the first argument.
     */

    public Iterator getFacets(String fName) throws ValidationException {

        FacetListIterator baseFacets = null;

        // get the base type of the owner
        SchemaType base = owner.getBaseType();

        // if base type is a simple type, add the facets of the base type to the stack...
        if (base instanceof UserSimpleType && owner.getDerivationMethod() != SchemaType.DERIVATION_LIST) {
            Iterator baseIter = ((UserSimpleType)base).getFacets(fName);
            if (baseIter instanceof FacetListIterator) {
                baseFacets = (FacetListIterator)baseIter;
            } else {
                baseFacets = null;
            }
        } else {
            baseFacets = null;
        }

        FacetListIterator iter = new FacetListIterator(facets, baseFacets);
        iter.setMask(fName);
        return iter;
    }

    /**
     * This function returns an Iterator over all the facets for this schema object
     */

    public Iterator getFacets() throws ValidationException {

        FacetListIterator baseFacets = null;

        if (owner.getDerivationMethod() == SchemaType.DERIVATION_LIST) {
            // For list types, we don't consider the base type, which is anySimpleType
            return new FacetListIterator(facets, null);
        }

        // Get the Iterator for the facets of the base object (if possible)
        SchemaType base = owner.getBaseType();
        // The base != owner guard stops a type that is its own base from recursing forever.
        if (base instanceof UserSimpleType && base != owner) {
            // anySimpleType has no facets: if the base type is a built-in type, there are none
            Iterator baseIter = ((UserSimpleType)base).getFacets();
            if (baseIter instanceof FacetListIterator) {
                baseFacets = (FacetListIterator)baseIter;
            } else {
                baseFacets = null;
            }
        }


        return new FacetListIterator(facets, baseFacets);

    }

    /**
     * Convert the values of range facets to the target type of the simple type concerned.
     * This is done once all the components used in the schema are known.
     */

    public void convertFacetValues() throws SchemaException {
        for (Object facet : facets) {
            if (facet instanceof ValueRangeFacet)
                ((ValueRangeFacet)facet).convertToTargetType(owner, owner.getSchema().getConfiguration());
        }
    }


}
