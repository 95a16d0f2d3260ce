/*
 * Turns a saxon:function(name, arity) call into a FirstClassFunction when the expression is
 * compiled. Both arguments must be literals, a string QName and an integer. The name is resolved
 * to a fingerprint, URI and local name, and FirstClassFunction.bind then fails if no confirmed
 * user function has that name and arity.
 */
package com.welromex.extra;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.functions.CompileTimeFunction;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.trans.StaticError;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.StringValue;

/**
 * The saxon:function function, which defines a first-class function
 */

public class DynamicFunction extends CompileTimeFunction {

    /**
    * Simplify the function call. The arguments must be literals
    */

    public Expression simplify(StaticContext env) throws XPathException {
        // The library declares both arguments as zero-or-more, but this check accepts only a
        // literal string followed by a literal integer.
        if (!(argument[0] instanceof StringValue && argument[1] instanceof IntegerValue)) {
            throw new StaticError("Arguments to saxon:function() must be literals");
        }
        // Masking with FP_MASK drops the prefix bits of the name code, leaving only the
        // fingerprint.
        NamePool pool = env.getNamePool();
        // The lexical QName is resolved with the static namespace context.
        int fingerprint = pool.allocateLexicalQName(
                ((StringValue)argument[0]).getStringValueCS(),
                false,
                env.getNamespaceResolver(),
                env.getConfiguration().getNameChecker())
                & NamePool.FP_MASK;
        CharSequence uri = pool.getURI(fingerprint);
        CharSequence local = pool.getLocalName(fingerprint);
        // The literal's long value is cast to int.
        int arity = (int)((IntegerValue)argument[1]).longValue();
        FirstClassFunction fcf = FirstClassFunction.bind(fingerprint, uri.toString(), local.toString(),
                arity, env);
        // The wrapped UserFunctionCall is adopted as a child of this call, and the returned
        // FirstClassFunction replaces the call.
        adoptChildExpression((UserFunctionCall)fcf.getObject());
        return fcf;
    }


}
