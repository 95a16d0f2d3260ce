package com.welromex.schema;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;

/**
 * A SequenceCompositor represents the element xs:sequence, which can also occur as
 * an implicit compositor.
 */

public class SequenceCompositor extends Compositor {

	/**
	 * Is the compositor emptiable - that is, can it match an empty sequence?
	 */
	public boolean isEmptiable() throws UnresolvedReferenceException {

        // With minOccurs 0 the whole sequence may be absent, so the particles need not be
        // examined.
        if (getMinOccurs() == 0) return true;

        for (int i=0; i<contentModel.size(); i++) {
				if (!((Particle)contentModel.get(i)).isEmptiable()) return false;
	    }

        return true;	
	}

    public boolean validate(PreparedSchema schema) throws SchemaException, ValidationException {
        if (containsAll()) {
            schema.error(
                "A sequence compositor must not contain an <xs:all> compositor",
                    this);
            return false;
        }
        return super.validate(schema);
    }


}
