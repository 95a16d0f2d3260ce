/*
 * Indexes a sequence once, at construction, by evaluating a key expression with each item as the
 * context item and filing the item under every atomic key value it yields. Non-atomic key results
 * are atomized, and string keys are replaced by collation keys when a collator is given. find
 * applies the same key conversion before its HashMap lookup.
 */
package com.welromex.extra;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import net.sf.saxon.Platform;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.EmptyIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.ListIterator;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;

/**
* This class holds a sequence of items which has been analyzed to create an index. The index is an
* in-memory HashMap which maps each distinct key value to a list of items having that key value.
* The class also includes a method to find all items having a particular key value.
*/

public class IndexedSequence implements Serializable {

    private Value seq;
    private Expression key;
    private HashMap index;
    private Comparator collator;
    /**
     * This field is set only when a collator is present, and it is read only under that same
     * condition.
     */
    private Platform platform;

    public IndexedSequence(Value seq, Expression key, Comparator collator,
                           XPathContext context)
    throws XPathException {
        this.seq = seq;
        this.key = key;
        this.collator = collator;
        buildIndex(context);
    }

    private void buildIndex(XPathContext context) throws XPathException {
        index = new HashMap(50);
        SequenceIterator iter = seq.iterate(context);
        Item item;
        // The current iterator of the minor context is the sequence iterator, so each key
        // evaluation sees the item just read as its context item.
        XPathContext c2 = context.newMinorContext();
        c2.setCurrentIterator(iter);
         if (collator != null) {
            platform = context.getConfiguration().getPlatform();
        }

        while ((item=iter.next())!=null) {
            SequenceIterator k = key.iterate(c2);
            Item keyval;
            while ((keyval = k.next())!=null) {
                if (keyval instanceof AtomicValue) {
                    addToIndex((AtomicValue)keyval, item, platform);
                } else {
                    // A node or other non-atomic key is atomized, and the item is indexed under
                    // each of its typed values.
                    SequenceIterator atoms = keyval.getTypedValue();
                    AtomicValue atom;
                    while ((atom = (AtomicValue)atoms.next()) != null) {
                        addToIndex(atom, item, platform);
                    }
                }
            }
        }
    }

    private void addToIndex(AtomicValue keyval, Item item, Platform platform) {
        Object indexKey = keyval;
        if (keyval instanceof StringValue && collator != null) {
            indexKey = platform.getCollationKey(collator, keyval.getStringValue());
        }
        // If the key expression yields the same value twice for one item, that item is added twice
        // to the same list.
        List members = (List)index.get(indexKey);
        if (members==null) {
            members = new ArrayList(4);
            index.put(indexKey, members);
        }
        members.add(item);
    }


    public Value getSequence() {
        return seq;
    }


    /**
     * Non-string keys, and strings when no collator is present, are matched by the atomic value's
     * own equals and hashCode.
     */
    public SequenceIterator find(AtomicValue keyvalue) {
        Object indexKey = keyvalue;
        if (keyvalue instanceof StringValue && collator != null) {
             indexKey = platform.getCollationKey(collator, keyvalue.getStringValue());
        }
        List members = (List)index.get(indexKey);
        if (members==null) {
            // A key with no entry gives an empty iterator rather than null.
            return EmptyIterator.getInstance();
        } else {
            return new ListIterator(members);
        }
    }



}
