package com.welromex.extra;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.MappingFunction;
import net.sf.saxon.expr.MappingIterator;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.UnaryExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.ArrayIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;

/**
 * Returns each string item unchanged; every other atomic item is returned
 * together with a copy converted to untypedAtomic.
 */

public final class StringMirrorExpression extends UnaryExpression {

    public StringMirrorExpression(Expression operand) {
        super(operand);
    }

    public int computeCardinality() {
        // One input item can produce two output items, and an empty operand gives none, so the
        // result allows any number of items.
        return StaticProperty.ALLOWS_ZERO_OR_MORE;
    }

    /**
     * Determine the data type of the items returned by the expression
     * @return the expression's static type
     */

    public ItemType getItemType(TypeHierarchy th) {
        return Type.ANY_ATOMIC_TYPE;
    }

    public int computeSpecialProperties() {
        return super.computeSpecialProperties() | StaticProperty.NON_CREATIVE;
    }

    /**
    * Iterate over the items in the value returned by the operand expression
    */

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return new MappingIterator(
                operand.iterate(context), new StringMirror(context), context);
    }

    protected String displayOperator(NamePool pool) {
        return "mirror as untypedAtomic";
    }

    /**
     * One instance serves a single call to iterate and reuses its two-slot array for every item.
     */
    private static class StringMirror implements MappingFunction {

        /**
         * The same array backs every ArrayIterator returned by map, so each pair must be read out
         * before the next item is mapped.
         */
        private Item[] pair = new Item[2];
        private XPathContext context;

        public StringMirror(XPathContext context) {
            this.context = context;
        }

        public Object map(Item item, XPathContext c) throws XPathException {
            // Strings pass through alone. Any other item is followed by its untypedAtomic copy;
            // for example, the integer 3 yields (3, untypedAtomic "3").
            if (item instanceof StringValue) {
                return item;
            } else {
                pair[0] = item;
                pair[1] =
                        ((AtomicValue)item).convertPrimitive(Type.UNTYPED_ATOMIC_TYPE, false, context);
                return new ArrayIterator(pair);
            }
        }
    }
}
