package com.welromex.extra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.MappingFunction;
import net.sf.saxon.expr.MappingIterator;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.ListIterator;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.MemoClosure;
import net.sf.saxon.value.Value;

/**
* This class represents a function argument (with zero free variables) that
* offers an index.
*/

public class IndexedClosure extends MemoClosure {

    // indexes built so far, keyed by the subscript expression
    private HashMap indexIndex = new HashMap(3);


    public boolean isIndexable() {
        return true;
    }

    /**
    * Build an index because an indexed access has been requested. This will read
     * the members of the closure, evaluate the subscript for each node, and index the
     * node under each subscript value.
    * @param subscript an expression that calculates subscript values
    * @param context the XPath dynamic evaluation context
     */

    public HashMap buildIndex(Expression subscript, XPathContext context)
    throws XPathException {
        // Each item is added under every subscript value it yields. An item with no subscript
        // value is not indexed, and one yielding the same value twice appears twice in that list.
        // Keys are the atomic values themselves, matched by their equals and hashCode with no
        // collation.
        HashMap index = new HashMap(100);
        SequenceIterator iter = iterate(context);

        XPathContext c2 = context.newContext();
        // The subscript is evaluated with each closure item as the context item, through the
        // shared iterator.
        c2.setCurrentIterator(iter);

        Item item;
        while ((item=iter.next())!=null) {
            SequenceIterator subsIter = subscript.iterate(c2);
            AtomicValue oneSubs;
            while((oneSubs = (AtomicValue)subsIter.next())!=null) {
                List indexed = (List)index.get(oneSubs);
                if (indexed==null) {
                    indexed = new ArrayList(1);
                    index.put(oneSubs, indexed);
                }
                indexed.add(item);
            }
        }

        // save the resulting index information
        indexIndex.put(subscript, index);
        return index;
    }

    /**
    * find items by looking up in the index.
    * @param subscript the expression whose index is used
    * @param keys the key values to be found
    * @return a SequenceIterator over the items found
     */

    public SequenceIterator findItems(Expression subscript,
                                      SequenceIterator keys,
                                      XPathContext context)
    throws XPathException {
        // Indexes are cached per subscript expression object, so only the first lookup with a
        // given expression reads the closure.
        HashMap index = (HashMap)indexIndex.get(subscript);  // is there already an index for this subscript?
        if (index==null) {
            index = buildIndex(subscript, context);
        }
         
        // try to find an entry in the index for each key in turn; keys with no entry contribute nothing
         final HashMap finalIndex = index;
         // Items come out grouped by key, in the order the keys arrive. A key that occurs twice
         // yields its items twice.
         MappingFunction mapper = new MappingFunction() {
             public Object map(Item a, XPathContext c) {
                 List list = (List)finalIndex.get(a);
                 return (list==null ? null : new ListIterator(list));
             }
         };
         return new MappingIterator(keys, mapper, context);
     }

    /**
    * Materialize the sequence in memory and convert to a Value.
    */

    public Value materialize() throws XPathException {
        // 5: the closure is known to be empty
        if (state==5) {
            return EmptySequence.getInstance();
        } else {
            // Returning the closure itself keeps it an IndexedClosure, so the cached indexes stay
            // available.
            return this;
        }
    }
}
