package com.welromex.extra;

import com.welromex.Checker;
import com.welromex.schema.Selection;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.trans.XPathException;

/**
* The AttributeCopier passes the selected attributes of an element on to the next receiver
*/

public class AttributeCopier extends Checker {

    /**
     * True until startContent; attributes can only arrive while this is true.
     */
    private boolean active = true;


    /**
    * Build the copier
    * @param selection The selection of attributes to be copied
    * @param next The rest of the pipeline
    */

    public AttributeCopier(Selection selection, Receiver next) {
        // The selection decides which attribute names are forwarded; everything else is dropped.
        this.selection = selection;
        nextReceiver = next;
    }

    /**
    * Notify an attribute
    */

    public void attribute(int nameCode, int typeCode,
                             CharSequence value, int locationId, int properties)
                             throws XPathException {
        if (active) {
            if (selection.matchesAttribute(nameCode)) {
                nextReceiver.attribute(nameCode, typeCode, value, locationId, properties);
            }
        }
    }

    /**
    * Notify the start of the content of the element
    */

    public void startContent() throws XPathException {
        // Once content starts, the attribute phase is over, and any later attribute calls are
        // ignored.
        active = false; // no more attributes!
    }


    // Private data

    private Selection selection;

    private Receiver nextReceiver;


}
