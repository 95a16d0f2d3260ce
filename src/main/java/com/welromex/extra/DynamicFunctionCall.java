/*
 * Evaluates saxon:call by checking that the first argument yields a FirstClassFunction whose arity
 * equals the number of remaining arguments, then invoking it with those arguments bound lazily.
 * The value the function returns is handed back as an iterator. Compile-time evaluation is
 * switched off and a dependency on user functions is declared, so the call is always evaluated at
 * run time against the bound functions.
 */
package com.welromex.extra;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.functions.VendorFunctionLibrary;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trans.DynamicError;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.Value;

/**
* This class implements the saxon:call() extension function, which calls a first-class function
* (as returned by saxon:function) with the remaining arguments.
*/

public class DynamicFunctionCall extends SystemFunction {

    /**
     * Only the first argument is declared in the registration; the others may be any sequence.
     */

    protected SequenceType getRequiredType(int arg) {
        return (arg == 0 ? super.getRequiredType(0) : SequenceType.ANY_SEQUENCE);
    }

    /**
     * The call is never evaluated at compile time, because the user function it calls is bound
     * only when the whole stylesheet or query has been compiled.
     */

    public Expression preEvaluate(StaticContext env) {
        return this;
    }

    /**
     * Like a direct call of a user function, this depends on the user functions.
     */

    public int getIntrinsicDependencies() {
        return StaticProperty.DEPENDS_ON_USER_FUNCTIONS;
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // The supplied arguments must match the function's arity, one value per placeholder.
        Item f = argument[0].evaluateItem(context);
        // Every argument after the first goes to the function, so saxon:call($f, 1, 2) needs a
        // function of arity 2.
        int arity = getNumberOfArguments() - 1;
        String message = null;
        // An empty first argument makes evaluateItem return null, which fails this test and gets
        // the same message.
        if (!(f instanceof FirstClassFunction)) {
            message = "The first argument to saxon:call must be a function, as returned by saxon:function";
        } else if (((FirstClassFunction)f).getArity() != arity) {
            int n = ((FirstClassFunction)f).getArity();
            message = "The function called by saxon:call takes " + n +
                    VendorFunctionLibrary.pluralArguments(n) + ", not " + arity;
        }
        if (message != null) {
            DynamicError err = new DynamicError(message);
            err.setXPathContext(context);
            // The call itself serves as the locator, so the error is reported at this saxon:call
            // in the source.
            err.setLocator(this);
            throw err;
        }
        ValueRepresentation[] args = new ValueRepresentation[arity];
        for (int i=0; i<arity; i++) {
            // Arguments are wrapped for lazy evaluation here rather than evaluated, so each is
            // computed only when the invoked function reads it.
            args[i] = ExpressionTool.lazyEvaluate(argument[i+1], context, 10);
        }
        // invoke returns a value, not an iterator, so Value.asIterator adapts it to what iterate
        // must return.
        return Value.asIterator(((FirstClassFunction)f).invoke(args, context), context);
    }

}
