package com.welromex.schema;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;

public class ChoiceCompositor extends Compositor {
    /**
     * Determine whether an <xs:choice> compositor is emptiable
     * @return true if minOccurs is zero or at least one child particle is emptiable
     */

    public boolean isEmptiable() throws UnresolvedReferenceException {
        // With minOccurs zero the choice can be skipped, so the children need not be examined.
        if (getMinOccurs() == 0) {
            return true;
        }
        for (int i = 0; i < contentModel.size(); i++) {
            if (((Particle) contentModel.get(i)).isEmptiable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rewrite the compositor; this delegates to the superclass.
     */

    public void rewrite () {
        super.rewrite();
    }

    /**
     * Validate that the <xs:choice> does not contain an <xs:all> compositor
     * @param top the schema used for reporting errors
     * @return false if the compositor is invalid
     */

     public boolean validate(PreparedSchema top) throws SchemaException, ValidationException {
        if (containsAll()) {
            top.error("A choice compositor must not contain an <xs:all> compositor", this);
            return false;
        } else {
            return super.validate(top);
        }

     }

}
