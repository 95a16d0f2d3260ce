package com.welromex.validate;

import com.welromex.schema.AllCompositor;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.ElementParticle;
import com.welromex.schema.UserComplexType;

import java.util.Iterator;

import net.sf.saxon.Err;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.sort.IntHashMap;
import net.sf.saxon.sort.IntIterator;
import net.sf.saxon.style.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Whitespace;

/**
 * Validator for a complex type whose content is an xs:all group. Particles are held in two maps
 * keyed by fingerprint, one for required and one for optional elements. Each entry is removed when
 * it is matched, so a child can match its particle at most once. Whatever is left in
 * requiredElements at endElement is missing.
 */
public class AllElementValidator extends AttributeValidator {

    private ComplexType type;
    boolean mixed;
    IntHashMap optionalElements = new IntHashMap(10);
    IntHashMap requiredElements = new IntHashMap(10);
    ContentValidator childValidator;
    boolean ignoreIgnorable;

    /**
     * Constructor
     */

    public AllElementValidator(UserComplexType typeDef) throws ValidationException {
        try {
            type = typeDef;
            mixed = typeDef.isMixedContent();
            setAnnotation(typeDef.getFingerprint());
            setAttributeGroup(typeDef.getCombinedAttributeGroup());

            AllCompositor all = typeDef.getAllCompositor();
            if (all==null) {
                throw new IllegalStateException("Calling 'all' validator, cannot find 'all' compositor");
            }
            Iterator iter = all.iterateParticles();
            while(iter.hasNext()) {
                ElementParticle p = (ElementParticle)iter.next();
                int fp = p.getFingerprint();
                if(p.getMinOccurs()==0) {
                    optionalElements.put(fp, p);
                } else {
                    requiredElements.put(fp, p);
                }
            }
        } catch(UnresolvedReferenceException ure) {
            throw new ValidationException(ure);
        }

    }

    /**
     * Set the pipeline configuration
     */

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        super.setPipelineConfiguration(pipe);
        ignoreIgnorable = (getConfiguration().getStripsWhiteSpace()!=Whitespace.NONE);
    }

    /**
     * Handle the start of a child element
     * @param elementName the element name code
     * @param typeAnnotation the type annotation of this element
     * @param locationId the location in the source document
     */

    public void startElement(int elementName, int typeAnnotation, int locationId, int properties)
                                throws XPathException {
        //start of a child element.
        //See if the element is allowed here; if so, see if there's a structure type

        int fp = elementName & NamePool.FP_MASK;
        SchemaType subType = null;
        ElementDecl subDecl = null;
        SchemaType subBaseType = null;
        NamePool pool = getConfiguration().getNamePool();
        // Look up the name in the required map first, then in the optional map. If neither
        // matches, retry with the substitution group head of the element's global declaration,
        // repeating up the chain until a particle matches or there is no head.
        while(true) {
            ElementParticle particle = (ElementParticle)requiredElements.get(fp);
            subDecl = (particle==null ? null : particle.getDeclaration());
            if(subDecl!=null && (!subDecl.isAbstract() || fp != (elementName & NamePool.FP_MASK))) {
                if(subType==null) {
                    subType = subDecl.getType();
                    if(subBaseType==null)
                        subBaseType = subType;
                }
                // Removing the entry means a second occurrence of this name no longer matches, and
                // the element is no longer reported as missing.
                requiredElements.remove(fp);
                break;
            }
            particle = (ElementParticle)optionalElements.get(fp);
            subDecl = (particle==null ? null : particle.getDeclaration());
            if(subDecl!=null && (!subDecl.isAbstract() || fp != (elementName & NamePool.FP_MASK))) {
                if(subType==null) {
                    subType = subDecl.getType();
                    if(subBaseType==null)
                        subBaseType = subType;
                }
                optionalElements.remove(fp);
                break;
            }
            ElementDecl globalDecl = (ElementDecl)getConfiguration().getElementDeclaration(fp);

            int substitutionHead = -1;

            if(globalDecl!=null) {
                // Once a match is made through substitution, subBaseType holds the type of the
                // element's own global declaration, not the head's or an intermediate head's. The
                // child is then validated against that type.
                if(subBaseType==null)
                    subBaseType = globalDecl.getType();
                // Only the element itself must not be abstract; a head further up the chain may be.
                if(globalDecl.isAbstract() && fp == (elementName & NamePool.FP_MASK)) {
                    String msg = "Element " + Err.wrap(pool.getDisplayName(elementName), Err.ELEMENT) + " is invalid: it is declared as abstract";
                    reportValidationError(msg, true, locationId);
                    super.startElement(elementName, StandardNames.XS_ANY_TYPE, locationId, properties);
                    return ;
                }
                substitutionHead = globalDecl.getSubstitutionGroupHead();
            }

            // try again using the head of the substitution group
            if(substitutionHead!=-1) {
                // subType is set before looping, so the matched head particle does not replace it
                // with the head's type.
                fp = substitutionHead;
                subType = globalDecl.getType();
                continue;
            }
            String msg = "Content model does not allow element " +
                    Err.wrap(pool.getDisplayName(elementName), Err.ELEMENT);
            reportValidationError(msg, true, locationId);
            super.startElement(elementName, StandardNames.XS_ANY_TYPE, locationId, properties);
            return;
        }
        if(fp != (elementName & NamePool.FP_MASK)) {
            // matched through a substitution group: the element's own declaration applies
            subDecl = (ElementDecl)getConfiguration().getElementDeclaration(elementName & NamePool.FP_MASK);
        }
        if(subType==null) {
            //system error
            throw new IllegalStateException("During 'all' validation, found an element declaration but no type");
        }
        try {
            childValidator = makeValidator(getConfiguration(), subBaseType, xsiType, subDecl);
            childValidator.setContainingElement(elementName&NamePool.FP_MASK, locationId);
        } catch (ValidationException err) {
            reportValidationError(err.getMessage(), true, locationId);
            childValidator = new StripValidator();
        }

        super.startElement(elementName, childValidator.getAnnotation(), locationId, properties);

    }

    /**
     * Once this element is invalid, each child is handed an AnyTypeValidator instead of the
     * validator chosen for it.
     */
    protected ContentValidator getChildValidator() {
        if (invalid) {
            return new AnyTypeValidator();
        } else {
            return childValidator;
        }
    }

    /**
     * Handle a contiguous sequence of characters (text node or CDATA)
     */

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        if (mixed) {
            super.characters(chars, locationId, properties);
            // don't check that whitespace is ignorable in mixed content
        } else if (Whitespace.isWhite(chars)) {
            if (!ignoreIgnorable) {
                super.characters(chars, locationId, properties);
            }
        } else {
            reportValidationError("The content model for the type " + type.getDescription() + " does not allow character content", true, locationId);
        }
    }


    /**
     * Notify the end of an element, reporting any required child elements that are missing.
     */

    public void endElement() throws XPathException {
       // Any fingerprints still in the map belong to required elements that never appeared.
       if(requiredElements.size()>0) {
           if(requiredElements.size()==1) {
               IntIterator iter = requiredElements.keyIterator();
               if(iter.hasNext()) {
                   int elem = iter.next();
                   String name = getConfiguration().getNamePool().getDisplayName(elem);
                   reportValidationError("Required element " + Err.wrap(name, Err.ELEMENT) + " is missing", true, getContainingElementLocationId());
               }

           } else {
               NamePool pool = getConfiguration().getNamePool();
               StringBuffer sb = new StringBuffer(80);
               IntIterator iter = requiredElements.keyIterator();
               if(iter.hasNext()) {
                   while(true) {
                       int elem = iter.next();
                       String name = pool.getDisplayName(elem);
                       sb.append(name);
                       if (!iter.hasNext()) break;
                       sb.append(", ");
                   }
               }
               reportValidationError(requiredElements.size() +
                       " required elements are missing (" + sb + ')', true, getContainingElementLocationId());
           }

       }
        super.endElement();
    }


}
