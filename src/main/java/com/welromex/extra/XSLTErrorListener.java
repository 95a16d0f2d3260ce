/*
 * Reports warnings, errors and fatal errors through the inherited Saxon listener, then adds a
 * stack trace for dynamic errors that carry an XPath context. printStackTrace starts at the
 * failing context and follows getCaller until it reaches null, printing one line per level. The
 * line for each level is chosen by the construct type that created that context. makeAnother picks
 * the listener class for a host language, and setProduceStackTrace can turn the trace off.
 */
package com.welromex.extra;

import java.io.PrintStream;

import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.StandardErrorListener;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.instruct.ApplyTemplates;
import net.sf.saxon.instruct.CallTemplate;
import net.sf.saxon.instruct.GeneralVariable;
import net.sf.saxon.instruct.Template;
import net.sf.saxon.instruct.UserFunction;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.style.StandardNames;
import net.sf.saxon.trace.InstructionInfo;
import net.sf.saxon.trace.InstructionInfoProvider;
import net.sf.saxon.trace.Location;
import net.sf.saxon.trans.DynamicError;
import net.sf.saxon.trans.XPathException;

/**
 * XSLTErrorListener is a class that implements the JAXP ErrorListener interface for
 * XSLT transformations. It differs from the Saxon StandardErrorListener in that
 * it adds a stack trace.
 * @see net.sf.saxon.StandardErrorListener
 */

public class XSLTErrorListener extends StandardErrorListener {

    /**
     * Starts true, so traces print unless setProduceStackTrace(false) is called; error and
     * fatalError both check it.
     */
    private boolean doStackTrace = true;

    /**
     * Configuration.XQUERY gives an XQueryErrorListener and any other host language a new
     * XSLTErrorListener; the new listener starts with traces on instead of copying this one's
     * setting.
     */
    public StandardErrorListener makeAnother(int hostLanguage) {
        if (hostLanguage==Configuration.XQUERY) {
            return new XQueryErrorListener();
        }
        return new XSLTErrorListener();
    }

    public void setProduceStackTrace(boolean on) {
        doStackTrace = on;
    }

    /**
    * Callback interface for XSLT processing: called for a warning
    */

    public void warning(TransformerException exception) throws TransformerException {
        // Warnings get only the inherited report, never a stack trace.
        super.warning(exception);
    }

    /**
    * Callback interface for XSLT processing: called for a recoverable error
    */

    public void error(TransformerException exception) throws TransformerException {
        super.error(exception);
        // Only a DynamicError is asked for its XPath context; other TransformerExceptions get just
        // the standard report.
        if (exception instanceof DynamicError) {
            XPathContext context = ((DynamicError)exception).getXPathContext();
            if (context != null && doStackTrace) {
                // errorOutput is the inherited output stream, so the trace follows the standard
                // message in the same place.
                printStackTrace(errorOutput, context);
            }
        }
    }

    /**
    * Callback interface for XSLT processing: called for a fatal error
    */

    public void fatalError(TransformerException exception) throws TransformerException  {
        super.fatalError(exception);
        // And, for good measure, print a stack trace
        if (exception instanceof DynamicError) {
            XPathContext context = ((DynamicError)exception).getXPathContext();
            if (context != null && doStackTrace) {
                printStackTrace(errorOutput, context);
            }
        }
    }


    /**
     * Print a description of each level of the dynamic context chain, starting at the given context
     */
    public static void printStackTrace(PrintStream out, XPathContext context) {

        // The name pool is taken once from the first context and used for the display names at
        // every level.
        NamePool pool = context.getNamePool();
        while (context != null) {
            try {
                int construct = context.getOriginatingConstructType();
                InstructionInfoProvider iip = context.getOrigin();
                InstructionInfo details = null;
                // iip is already declared as InstructionInfoProvider, so this test is false only
                // when it is null, and details then stays null.
                if (iip instanceof InstructionInfoProvider) {
                    details = iip.getInstructionInfo();
                }    
                if (construct == Location.CONTROLLER) {
                    out.println("    Called from external application");
                } else if (construct == Location.BUILT_IN_TEMPLATE) {
                    out.println("    Called from built-in template rule");
                } else if (construct == Location.FUNCTION_CALL) {
                    UserFunction target = (UserFunction) details.getProperty("target");
                    out.println("    In function " + pool.getDisplayName(target.getFunctionNameCode()) +
                                    " called from line " + details.getLineNumber() + " in " + details.getSystemId());
                } else if (construct == StandardNames.XSL_TEMPLATE) {
                    // A fingerprint of -1 marks an unnamed template, so name is empty and the line
                    // reads "In template at line ...".
                    int fingerprint = ((Template) details.getProperty("template")).getFingerprint();
                    String name = (fingerprint == -1 ? "" : " " + pool.getDisplayName(fingerprint));
                    // A line number of -1 is reported as a simplified stylesheet instead of a
                    // template line.
                    if (details.getLineNumber() == -1) {
                        out.println("    In simplified stylesheet " + details.getSystemId());
                    } else {
                        out.println("    In template" + name + " at line " + details.getLineNumber() +
                                " in " + details.getSystemId());
                    }
                } else if (construct == StandardNames.XSL_APPLY_TEMPLATES) {
                    ApplyTemplates inst = (ApplyTemplates)iip;
                    out.println("    Applied from line " + inst.getLineNumber() + " of " + inst.getSystemId());
                } else if (construct == StandardNames.XSL_CALL_TEMPLATE) {
                    CallTemplate inst = (CallTemplate)iip;
                    Template template;
                    try {
                        // Resolving the target template happens at run time against this context
                        // and may throw.
                        template = inst.getTargetTemplate(context);
                    } catch (XPathException e) {
                         out.println("    In unknown template");
                         // The trace goes on with the caller's level.
                         context = context.getCaller();
                         // continue skips the getCaller call at the end of the loop body, because
                         // the caller has already been taken here.
                         continue;
                    }
                    out.println("    In template "
                            + pool.getDisplayName(template.getFingerprint())
                            + " called from line " + inst.getLineNumber() +
                            " of " + inst.getSystemId());
                } else if (construct == StandardNames.XSL_VARIABLE) {
                    GeneralVariable var = (GeneralVariable)iip;
                    String varName = pool.getDisplayName(var.getVariableFingerprint());
                    out.println("    In evaluation of variable " + varName + " at line " + var.getLineNumber() + " of " + var.getSystemId());
                } else if (construct == Location.FILTER_EXPRESSION) {
                    out.println("    In predicate of filter expression");
                } else if (construct == Location.PATH_EXPRESSION) {
                    out.println("    In step of path expression");
                } else if (construct == Location.SORT_KEY) {
                    out.println("    In evaluation of sort key");
                } else if (construct == Location.GROUPING_KEY) {
                    // Construct types not listed above print nothing, but the loop still moves on
                    // to the caller.
                    out.println("    In evaluation of grouping key");
                }

                context = context.getCaller();
            } catch (Exception err) {
                // Any exception at one level, such as a null details or a failing cast, prints
                // this line with the exception and moves to the caller, so the rest of the trace
                // still prints.
                out.println("    In unidentified location (" + err + ')');
                context = context.getCaller();
            }
        }
    }

}
