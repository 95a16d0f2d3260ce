package com.welromex.extra;

import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.MappingFunction;
import net.sf.saxon.expr.MappingIterator;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trans.DynamicError;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.ObjectValue;

/**
* This class implements the saxon:find() extension function
*/

public class Find extends SystemFunction {

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // Only an ObjectValue wrapping an IndexedSequence, as saxon:index returns, is accepted as
        // argument 0.
        ValueRepresentation val0 = ExpressionTool.lazyEvaluate(argument[0], context, 10);
        if (val0 instanceof ObjectValue && ((ObjectValue)val0).getObject() instanceof IndexedSequence) {
            IndexedSequence ix = (IndexedSequence)((ObjectValue)val0).getObject();
            // With one argument the whole indexed sequence is returned, not a lookup result.
            if (getNumberOfArguments() == 1) {
                // getting the indexed sequence itself
                return ix.getSequence().iterate(context);

            } else {
                // finding items in the index that match the supplied keys
                SequenceIterator keys = argument[1].iterate(context);
                // Each key is looked up in turn, and the results are concatenated in key order.
                FindMappingFunction map = new FindMappingFunction();
                map.indexedSequence = ix;
                return new MappingIterator(keys, map, context);

            }
        } else {
            // Any other first argument is a dynamic error, located at this call.
            DynamicError err = new DynamicError(
                "The first argument to saxon:find must be an indexed sequence, as returned by saxon:index");
            err.setXPathContext(context);
            err.setLocator(this);
            throw err;
        }
    }

    private static class FindMappingFunction implements MappingFunction {

        public IndexedSequence indexedSequence;

        /**
        * map a value in the controlling sequence to a set of corresponding values in the result sequence
         * @param item the value to be mapped
         * @return the set of values corresponding to the mapped value. May be null.
         */

        public Object map(Item item, XPathContext context) throws XPathException {
            // The cast holds because argument 1 is registered as atomic. A null result means the
            // key gives no items.
            return indexedSequence.find((AtomicValue)item);
        }

    }
}
