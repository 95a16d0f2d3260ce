package com.welromex.extra;

import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.StandardErrorListener;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.DynamicError;

/**
 * XQueryErrorListener is a class that implements the JAXP ErrorListener interface for
 * XQuery. It differs from the Saxon StandardErrorListener in that it adds a stack trace.
 * It is the XQuery counterpart of {@link XSLTErrorListener}.
 * @see net.sf.saxon.StandardErrorListener
 */

public class XQueryErrorListener extends StandardErrorListener {

    private boolean doStackTrace = true;

    public StandardErrorListener makeAnother(int hostLanguage) {
        // An XSLT configuration gets the XSLT listener; every other code gets another XQuery
        // listener.
        if (hostLanguage==Configuration.XSLT) {
            return new XSLTErrorListener();
        }
        return new XQueryErrorListener();
    }

    public void setProduceStackTrace(boolean on) {
        doStackTrace = on;
    }

    /**
    * Called for a recoverable error: the standard report, then the stack trace
    */

    public void error(TransformerException exception) throws TransformerException {
        super.error(exception);
        printStackTrace(exception);
    }

    /**
    * Called for a fatal error: the standard report, then the stack trace
    */

    public void fatalError(TransformerException exception) throws TransformerException  {
        super.fatalError(exception);
        printStackTrace(exception);
    }

    /**
     * A trace is printed only for a DynamicError that carries a dynamic context, and only while
     * tracing is on. The levels that occur in a query (function calls, variables, predicates, path
     * steps, order by keys) are described as for a stylesheet.
     */

    private void printStackTrace(TransformerException exception) {
        if (exception instanceof DynamicError) {
            XPathContext context = ((DynamicError)exception).getXPathContext();
            if (context != null && doStackTrace) {
                XSLTErrorListener.printStackTrace(errorOutput, context);
            }
        }
    }

}
