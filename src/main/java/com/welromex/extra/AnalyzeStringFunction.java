/*
 * Rewrites each call of the analyze-string extension at compile time into an AnalyzeString
 * instruction, so the call itself is never evaluated. Argument 2 becomes a matching action that
 * calls that function with the context item and the groups captured by the current match. Argument
 * 3 becomes a non-matching action that gets only the context item. If the regex and flags are both
 * literal strings, the pattern is compiled once here. RegexGroupSequence supplies the captured
 * groups by reading the context's current regex iterator.
 */
package com.welromex.extra;

import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SimpleExpression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.CompileTimeFunction;
import net.sf.saxon.functions.VendorFunctionLibrary;
import net.sf.saxon.instruct.AnalyzeString;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.trans.StaticError;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.StringValue;

/**
* The saxon:analyze-string extension function.
*/
public class AnalyzeStringFunction extends CompileTimeFunction {

    /**
    * Simplify the function call by rewriting it as an AnalyzeString instruction.
    * The regular expression is precompiled if the regex and flags are literals.
    */

    public Expression simplify(StaticContext env) throws XPathException {
        // The inherited simplification runs first; the argument array is read only after it.
        super.simplify(env);

        Expression target = argument[0];
        Expression regex = argument[1];
        VendorFunctionLibrary vfl = env.getConfiguration().getVendorFunctionLibrary();
        // The action is built as a call of the vendor library's "call" function, so argument 2
        // must evaluate to something that function accepts as its first argument.
        Expression acceptor =  vfl.makeSaxonFunction("call", env, 
                new Expression[]{argument[2], new ContextItemExpression(), new RegexGroupSequence()});
        Expression rejector = vfl.makeSaxonFunction("call", env,
                new Expression[]{argument[3], new ContextItemExpression()});

        // With four arguments there are no flags, so the empty string is used.
        Expression options = 
                (getNumberOfArguments()==5 ? argument[4] : StringValue.EMPTY_STRING );


        // Stays null when either the regex or the flags is computed at run time, and AnalyzeString
        // is then given only the expressions.
        RegularExpression pre = null;
        if (regex instanceof StringValue  &&  options instanceof StringValue) {
            CharSequence flags = ((StringValue)options).getStringValueCS();
            try {
                pre = env.getConfiguration().getPlatform().compileRegularExpression(
                        ((StringValue) regex).getStringValueCS(),
                        true, flags);
            } catch (XPathException err) {
                // A bad literal pattern is reported as a static error while the expression is
                // compiled, not as a dynamic error.
                throw new StaticError("Error in regular expression: " + err);
            }
        }

        AnalyzeString as = new AnalyzeString(
                target, regex, options, acceptor, rejector, pre);
        // The new instruction takes this call's place in the tree, so it gets this call's parent.
        as.setParentExpression(getParentExpression());
        return as.simplify(env);
    }
    
    /**
    * Expression returning the captured groups of the current regex match
    */
    
    static class RegexGroupSequence extends SimpleExpression {
    
        /**
         * Get the implementation method.
         *
         * @return the method ITERATE_METHOD.
         */

        public int getImplementationMethod() {
            // Results are produced only through iterate().
            return ITERATE_METHOD;
        }
    
        public SequenceIterator iterate(XPathContext context) throws XPathException {
            return context.getCurrentRegexIterator().getRegexGroupIterator();
        }
    
        public int computeDependencies() {
            // Marks the groups as depending on the current match.
            return StaticProperty.DEPENDS_ON_REGEX_GROUP;
        }
     
    }
}
