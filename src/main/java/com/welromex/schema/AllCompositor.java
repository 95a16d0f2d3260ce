package com.welromex.schema;

import java.util.Iterator;
import java.util.List;

import net.sf.saxon.Err;
import net.sf.saxon.sort.IntHashMap;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * An "all" compositor: representing the xs:all compositor that allows
 * elements to appear in any order
 */

public class AllCompositor extends Compositor {

    /**
     * Emptiable when minOccurs is 0 or every particle is emptiable
     */
    public boolean isEmptiable() throws UnresolvedReferenceException {
        if (getMinOccurs() == 0) {
            return true;
        }
        for (int i=0; i<contentModel.size(); i++) {
            final Particle c = (Particle)contentModel.get(i);
            if (!c.isEmptiable()) {
                return false;
            }
        }
        return true;
    }

    /**
      * Check that the element declarations making up the compositor are acceptable:
      * no two element declarations in the compositor have the same expanded name,
      * the compositor is not nested within another compositor, and the contained
      * elements do not include elements from the substitution group of
      * another contained element.
      * @param declaredNames  A map to be populated with the names of
      *                       the declarations immediately within this
      *                       compositor; it must be empty on entry.
     * @param schema the schema
      * @return true if the element declarations are allowed,
      *         false if not (an error has then been reported).
        */

     protected boolean checkElements(IntHashMap declaredNames, PreparedSchema schema)
            throws SchemaException, UnresolvedReferenceException
    {
         if (declaredNames.size() > 0) {
             schema.error("<xs:all> cannot appear within the content model of another compositor", this);
             return false;
         }

         for (Iterator iter = contentModel.iterator(); iter.hasNext();) {
            ElementParticle item = (ElementParticle)iter.next();
            if (item==null) return false;
            int fp = item.getFingerprint();
            if (declaredNames.get(fp) == null) {
                declaredNames.put(fp, item.getDeclaration());
                continue;
            }
             schema.error("Two elements with the same name "
                     + Err.wrap(item.getName(), Err.ELEMENT) + " appear in the content model of <xs:all>", this);
             return false;
        }

         // If any of the elements appears in the substitution group of another element
         // in the content model, the content model is invalid

         for (Iterator iter = declaredNames.valueIterator(); iter.hasNext();) {
            ElementDecl declaration = (ElementDecl)iter.next();
            ElementDecl owner = declaration;
            while (true) {
                owner = owner.getSubstitutionGroupOwner();
                if (owner == null) {
                    break;
                }
                int fp = owner.getFingerprint();
                if (fp==-1) {
                    break;
                }
                ElementDecl found = (ElementDecl)declaredNames.get(fp);
                if (found != null) {
                    schema.error("An element " + Err.wrap(declaration.getDisplayName(), Err.ELEMENT) +
                            " in the content model of <xs:all> is in the substitution group of another element " +
                            Err.wrap(found.getDisplayName(), Err.ELEMENT) + " that is also in the content model", this);
                    return false;
                }
            }
         }
         return true;
    }

}
