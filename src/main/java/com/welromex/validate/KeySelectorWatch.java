package com.welromex.validate;

import com.welromex.schema.IdentityConstraint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Value;

/**
 * A KeySelectorWatch is a SelectorWatch
 * associated with an xs:key definition; it performs the same function
 * as a Selector watch, except that it must also collect a set of actual
 * key values for checking by the RefSelectorWatches (corresponding to
 * KeyRefs) that depend on it.
 */

public class KeySelectorWatch extends SelectorWatch {

    /**
     * Keyref watches that refer to this key, registered through addKeyRef.
     */
    private List keyrefs = new ArrayList(4);

    public KeySelectorWatch(ConstraintChecker parent, IdentityConstraint id) {
        super(parent, id);
    }

    public void addKeyRef(RefSelectorWatch w) {
        keyrefs.add(w);
    }

    /**
     * Check a row of field values, then notify each dependent keyref of the actual key value
     * @param values the field values
     * @param forKeyRef passed on to the superclass check
     * @throws ValidationException
     */

    protected void checkRow(Value[] values, boolean forKeyRef) throws ValidationException {
        super.checkRow(values, forKeyRef);
        Iterator it = keyrefs.iterator();
        while (it.hasNext()) {
            RefSelectorWatch keyref = (RefSelectorWatch)it.next();
            // Each keyref records the row against its own entries; RefSelectorWatch.close checks
            // the resulting counts.
            keyref.notifyActualKey(values);
        }
    }
}
