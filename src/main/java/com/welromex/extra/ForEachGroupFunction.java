/*
 * Rewrites saxon:for-each-group at compile time into a ForEachGroup instruction that groups by
 * key. The key and action functions become nested saxon:call expressions, the first applied to the
 * context item and the second to current-group(), and the simplified instruction replaces the
 * original call in the expression tree.
 */
package com.welromex.extra;

import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FunctionCall;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.functions.CompileTimeFunction;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.functions.VendorFunctionLibrary;
import net.sf.saxon.instruct.ForEachGroup;
import net.sf.saxon.trans.XPathException;

/**
* The saxon:for-each-group extension function. saxon:for-each-group($population, $key, $action)
* groups the population by the values that the function $key returns for each item, and calls the
* function $action once for each group, with the items of the group; the results are concatenated.
*/
public class ForEachGroupFunction extends CompileTimeFunction {

    /**
    * Simplify the function call by rewriting it as a ForEachGroup instruction, as xsl:for-each-group
    * with a group-by key would compile.
    */

    public Expression simplify(StaticContext env) throws XPathException {
        // Called for its effect on this call; the expression it returns is ignored because a
        // ForEachGroup takes this call's place.
        super.simplify(env);

        // The vendor library builds the saxon:call expressions, so they are checked as if written
        // in the source.
        VendorFunctionLibrary vfl = env.getConfiguration().getVendorFunctionLibrary();
        // The key function is called with each item of the population, which is the context item
        // while grouping keys are evaluated.
        Expression key = vfl.makeSaxonFunction("call", env,
                new Expression[]{argument[1], new ContextItemExpression()});
        // The action function is called once for each group, with the items of the current group.
        FunctionCall currentGroup = SystemFunction.makeSystemFunction("current-group", 0, env.getNamePool());
        // The argument array is set explicitly, and empty, since current-group takes no arguments.
        currentGroup.setArguments(new Expression[0]);
        Expression action = vfl.makeSaxonFunction("call", env,
                new Expression[]{argument[2], currentGroup});

        // Groups come out in order of first appearance; with no collator, strings are compared by
        // codepoint.
        ForEachGroup feg = new ForEachGroup(argument[0], action, (byte)ForEachGroup.GROUP_BY, key, null, null);
        // The replacement takes this call's place in the tree, so it must have the same parent
        // before it is simplified.
        feg.setParentExpression(getParentExpression());
        // What the compiler keeps is the simplified ForEachGroup, not this function call.
        return feg.simplify(env);
    }

}
