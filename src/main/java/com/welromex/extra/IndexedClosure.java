package com.welromex.extra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.ListIterator;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.MemoClosure;
import net.sf.saxon.value.StringValue;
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
        // Each item's position is added under every subscript value it yields. An item with no
        // subscript value is not indexed. Keys are the atomic values themselves, matched by their
        // equals and hashCode with no collation.
        HashMap index = new HashMap(100);
        SequenceIterator iter = iterate(context);

        XPathContext c2 = context.newContext();
        // The subscript is evaluated with each closure item as the context item, through the
        // shared iterator.
        c2.setCurrentIterator(iter);

        int position = 0;
        while (iter.next()!=null) {
            SequenceIterator subsIter = subscript.iterate(c2);
            AtomicValue oneSubs;
            while((oneSubs = (AtomicValue)subsIter.next())!=null) {
                List indexed = (List)index.get(oneSubs);
                if (indexed==null) {
                    indexed = new ArrayList(1);
                    index.put(oneSubs, indexed);
                }
                indexed.add(Integer.valueOf(position));
            }
            position++;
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
        // The index agrees with "=" only where both sides are strings or untypedAtomic values;
        // otherwise null tells the caller to test the predicate item by item.
        TypeHierarchy th = context.getConfiguration().getNamePool().getTypeHierarchy();
        ItemType type = subscript.getItemType(th);
        if (type != Type.UNTYPED_ATOMIC_TYPE && !th.isSubType(type, Type.STRING_TYPE)) {
            return null;
        }
        HashMap index = (HashMap)indexIndex.get(subscript);  // is there already an index for this subscript?
        if (index==null) {
            index = buildIndex(subscript, context);
        }
         
        // try to find an entry in the index for each key in turn; keys with no entry contribute nothing.
        // Positions are gathered in a sorted set, so each item comes out once and in its order
        TreeSet found = new TreeSet();
        Item key;
        while ((key = keys.next()) != null) {
            if (!(key instanceof StringValue)) {
                return null;
            }
            List positions = (List)index.get(key);
            if (positions != null) {
                found.addAll(positions);
            }
        }
        List items = new ArrayList(found.size());
        for (Iterator it = found.iterator(); it.hasNext(); ) {
            items.add(itemAt(((Integer)it.next()).intValue()));
        }
        return new ListIterator(items);
     }

    /**
    * Materialize the sequence in memory and convert to a Value.
    */

    public Value materialize() throws XPathException {
        if (state==EMPTY) {
            return EmptySequence.getInstance();
        } else {
            // Returning the closure itself keeps it an IndexedClosure, so the cached indexes stay
            // available.
            return this;
        }
    }
}
