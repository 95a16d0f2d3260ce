package com.welromex.validate;

import com.welromex.schema.IdentityConstraint;

import java.util.Iterator;
import java.util.List;

import net.sf.saxon.Err;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Value;

/**
 * A RefSelectorWatch is a SelectorWatch
 * associated with an xs:keyref definition; it performs the same function
 * as a Selector watch, except that it must also hold a set of references
 * to key values that must be checked after all elements have been read.
 */

public class RefSelectorWatch extends SelectorWatch {

    public RefSelectorWatch(ConstraintChecker parent, IdentityConstraint id) {
        super(parent, id);
    }

    /**
     * Each key row from the matching KeySelectorWatch goes through checkRow with forKeyRef set to
     * true.
     */
    public void notifyActualKey(Value[] contents) throws ValidationException {
        checkRow(contents, true);
    }

    /**
     * Call when all document processing is over, to perform the end-document checks
     *
     */

    public void close() throws ValidationException {
        Iterator rows = table.values().iterator();
        while (rows.hasNext()) {
            List rowlist = (List)rows.next();
            Iterator rls = rowlist.iterator();
            while (rls.hasNext()) {
                ValueEntry ent = (ValueEntry)rls.next();
                // Only entries that a row of this keyref refers to are tested.
                if ((ent.flags & 1) != 0) {
                    // the upper 16 bits hold the number of matching key values found
                    int numFound = ent.flags>>16;
                    // No match breaks clause 4.3 of cvc-identity-constraint. More than one match
                    // is an error too.
                    if (numFound==0) {
                        throw new ValidationException("No referenced value found for keyRef " +
                                Err.wrap(identityConstraint.getName()) + ": " + displayRow(ent.values));
                    } else if (numFound>1) {
                        throw new ValidationException("More than one referenced value found for keyRef " +
                                Err.wrap(identityConstraint.getName()) + ": " + displayRow(ent.values));
                    }
                }
            }
        }
    }

}
