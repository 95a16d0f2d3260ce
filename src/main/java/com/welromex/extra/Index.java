/*
 * Implements saxon:index(), which takes a sequence, a prepared expression object and an optional
 * collation as the third argument. It builds an IndexedSequence from them, which indexes every
 * item under each key value at construction, and returns it wrapped in an ObjectValue.
 */
package com.welromex.extra;

import java.util.Comparator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.CollatingFunction;
import net.sf.saxon.functions.Evaluate;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trans.DynamicError;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.Value;

/**
* This class implements the extension function saxon:index(), which indexes
* a sequence using an expression supplied as the second argument. The result of the function
* is an object wrapping an IndexedSequence.
*/

public class Index extends CollatingFunction {

    /**
    * Evaluate in a general context
    */

    public Item evaluateItem(XPathContext context) throws XPathException {
        ValueRepresentation sourceval = ExpressionTool.lazyEvaluate(argument[0], context, 10);
        Comparator collator = getCollator(2, context);
        if (collator != null) {
            // A collation that cannot produce collation keys is refused, because the index stores
            // collation keys in place of string keys.
            if (!context.getConfiguration().getPlatform().canReturnCollationKeys(collator)) {
                throw new DynamicError("Collation used for saxon:index() must support generation of collation keys");
            }
        }

        AtomicValue subscript = (AtomicValue)argument[1].evaluateItem(context);
        // The second argument must be an ObjectValue that wraps an Evaluate.PreparedExpression;
        // only its inner expression is used as the key.
        if (!(subscript instanceof ObjectValue &&
                (((ObjectValue)subscript).getObject() instanceof Evaluate.PreparedExpression))) {
            DynamicError err = new DynamicError("Second argument of saxon:index must be an expression, " +
                    "as returned by saxon:expression");
            err.setXPathContext(context);
            err.setLocator(this);
            throw err;
        }
        Expression subs = ((Evaluate.PreparedExpression)
                ((ObjectValue)subscript).getObject()).expression;
        // The lazily evaluated source is turned into a Value here, and the whole index is built
        // before the constructor returns.
        IndexedSequence iseq = new IndexedSequence(Value.asValue(sourceval), subs, collator, context);
        return new ObjectValue(iseq);
    }


}
