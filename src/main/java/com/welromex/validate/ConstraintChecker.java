package com.welromex.validate;

import com.welromex.extra.WatchManager;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.IdentityConstraint;
import com.welromex.schema.Key;
import com.welromex.schema.KeyRef;
import com.welromex.schema.Unique;

import java.util.Iterator;

import net.sf.saxon.trans.XPathException;

/**
* The class ConstraintChecker - checks that there is a Selector watch active for every KeyRef
*/

public class ConstraintChecker extends WatchManager {

    /**
     * Registers one watch per identity constraint of the declaration. All KeyRef watches are added
     * first; each Key or Unique watch is then linked to every RefSelectorWatch in watchList whose
     * referenced fingerprint equals its own fingerprint.
     */
    public void setElementDeclaration(ElementDecl decl) throws XPathException {

        Iterator iter = decl.getIdentityConstraints();
        while (iter.hasNext()) {
            IdentityConstraint ic = (IdentityConstraint)iter.next();
            if (ic instanceof KeyRef) {
                addWatch(new RefSelectorWatch(this, ic));
            }
        }

        // must ensure any Key/Unique is added after a covering KeyRef
        // this means a KeyRef can only check against a Key defined on the
        // same element.
        iter = decl.getIdentityConstraints();
        while (iter.hasNext()) {
            IdentityConstraint ic = (IdentityConstraint)iter.next();
            if (ic instanceof Unique || ic instanceof Key) {
                KeySelectorWatch ksw = new KeySelectorWatch(this, ic);
                addWatch(ksw);
                Iterator iter2 = watchList.iterator();
                while (iter2.hasNext()) {
                    Watch watch = (Watch)iter2.next();
                    if (watch instanceof RefSelectorWatch) {
                        KeyRef keyRef =
                            (KeyRef)((RefSelectorWatch)watch).getIdentityConstraint();
                        if (keyRef.getReferFingerprint() == ic.getFingerprint()) {
                            ksw.addKeyRef((RefSelectorWatch)watch);
                        }
                    }
                }

            }
        }
    }
}
