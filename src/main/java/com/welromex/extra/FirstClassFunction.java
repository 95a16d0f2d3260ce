package com.welromex.extra;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.SuppliedParameterReference;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.VendorFunctionLibrary;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trans.StaticError;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.ObjectValue;

/**
* A FirstClassFunction object represents a function as a first-class object. The value is
* implemented as a UserFunctionCall, which means that it can represent only a call of a
* UserFunction.
*/

public class FirstClassFunction extends ObjectValue {

    /**
     * The call's arguments are SuppliedParameterReference placeholders, filled in by invoke.
     */
    public FirstClassFunction(UserFunctionCall call) {
        setValue(call);
    }

    public int getArity() {
        // The arity is the number of placeholder arguments the call was bound with.
        return ((UserFunctionCall)getObject()).getNumberOfArguments();
    }

    /**
    * Bind the function
    * @param fingerprint The function's fingerprint
    * @param uri The function's URI
    * @param localname The function's local name
    * @param arity The function's arity
    * @param env The static context
    * @return the function object
    * @throws XPathException if no user-defined function with matching name and arity exists
    */

    public static FirstClassFunction bind(int fingerprint, String uri, String localname,
                                          int arity, StaticContext env) throws XPathException {
        FunctionLibrary lib = env.getFunctionLibrary();
        // Placeholder i stands for the i-th supplied argument.
        Expression[] args = new Expression[arity];
        for (int i=0; i<arity; i++) {
            args[i] = new SuppliedParameterReference(i);
        }
        Expression fcall = lib.bind(fingerprint, uri, localname, args);
        // Only a confirmed call to a user function is accepted. Any other kind of call, or one the
        // library cannot confirm, is a static error.
        if (fcall instanceof UserFunctionCall && ((UserFunctionCall)fcall).isConfirmed()) {
            return new FirstClassFunction((UserFunctionCall)fcall);
        } else {
            throw new StaticError("There is no user-defined function named " +
                    "{" + uri + "}" + localname + " with " + arity +
                    VendorFunctionLibrary.pluralArguments(arity));
        }

    }

    /**
    * Invoke the function, supplying the values of the arguments
    */

    public ValueRepresentation invoke(ValueRepresentation[] args, XPathContext context) throws XPathException {
        // args must hold one value per placeholder, in order.
        return ((UserFunctionCall)getObject()).dynamicCall(args, context);
    }

}
