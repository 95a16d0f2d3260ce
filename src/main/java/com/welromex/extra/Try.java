package com.welromex.extra;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.ComputedExpression;
import net.sf.saxon.expr.ErrorExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.Optimizer;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.style.StandardNames;
import net.sf.saxon.tinytree.TinyBuilder;
import net.sf.saxon.trans.DynamicError;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.Value;

/**
 * Implements the saxon:try() call, which is evaluated as eagerly as possible
 * in order to catch any errors lurking (for example things like arithmetic overflow
 * that may not otherwise be noticed)
 */

public class Try extends SystemFunction {

    public Expression simplify(StaticContext env) throws XPathException {
        try {
            Expression e0 = argument[0].simplify(env);
            // A first argument that simplifies to a constant can no longer fail, so it replaces
            // the whole call. A DynamicError raised while simplifying it means the fallback is
            // used statically instead, unless it is a function to call with the error: then the
            // call stays, and the first argument raises the error when it runs.
            if (e0 instanceof Value) return e0;
            argument[0] = e0;
            adoptChildExpression(e0);

        } catch (DynamicError err) {
            argument[1] = argument[1].simplify(env);
            if (!(argument[1] instanceof FirstClassFunction)) return argument[1];
            argument[0] = new ErrorExpression(err);
            adoptChildExpression(argument[0]);
        }
        argument[1] = argument[1].simplify(env);
        return this;

    }

    public Expression typeCheck(StaticContext env, ItemType contextItemType)
            throws XPathException {
        try {
            argument[0] = argument[0].typeCheck(env, contextItemType);
            if (argument[0] instanceof Value) return argument[0];

        } catch (DynamicError err) {
            if (!(argument[1] instanceof FirstClassFunction)) return argument[1].typeCheck(env, contextItemType);
            argument[0] = new ErrorExpression(err);
            adoptChildExpression(argument[0]);
        }
        argument[1] = argument[1].typeCheck(env, contextItemType);
        // Arguments are checked only when the call survives, not when it has been folded to one
        // branch.
        checkArguments(env);
        return this;
    }

    public Expression optimize(Optimizer opt,
                               StaticContext env,
                               ItemType contextItem)
            throws XPathException {
        try {
            argument[0] = argument[0].optimize(opt, env, contextItem);
            if (argument[0] instanceof Value) return argument[0];

        } catch (DynamicError err) {
            if (argument[1] instanceof FirstClassFunction) {
                argument[0] = new ErrorExpression(err);
                adoptChildExpression(argument[0]);
                return this;
            }
            Expression newArg1 = argument[1].optimize(opt, env, contextItem);
            // The fallback replaces this call in the tree, so it takes over this call's parent.
            if (newArg1 instanceof ComputedExpression) {
                ((ComputedExpression)newArg1).setParentExpression(getParentExpression());
            }
            return newArg1;

        }
        argument[1] = argument[1].optimize(opt, env, contextItem);
        return this;
    }

    /**
     * Determine the static cardinality.
     */

    public int computeCardinality() {
        // The result may come from either branch, so both cardinalities are allowed.
        return Cardinality.union(argument[0].getCardinality(), argument[1].getCardinality());
    }

    /**
     * Determine the static item type.
     */

    public ItemType getItemType(TypeHierarchy th) {
        // Either branch may supply the result, so the type is their common supertype.
        return Type.getCommonSuperType(argument[0].getItemType(th), argument[1].getItemType(th), th);
    }


    /**
     * Evaluate the expression
     *
     * @param c the context for evaluation
     * @return a value
     * @throws XPathException    if any error occurs
     */

    public Item evaluateItem(XPathContext c) throws XPathException {
        try {
            // The first argument is evaluated eagerly so that any error it raises is thrown here,
            // inside the try block. A lazy result could fail later, outside the catch.
            return Value.asItem(ExpressionTool.eagerEvaluate(argument[0], c));
        } catch (XPathException err) {
            // A first-class function as the second argument is called with details of the error.
            // Any other expression is simply evaluated as the fallback value.
            if (argument[1] instanceof FirstClassFunction) {
                return Value.asItem(callCatchFunction((FirstClassFunction) argument[1], err, c));
            } else {
                return Value.asItem(ExpressionTool.eagerEvaluate(argument[1], c));
            }
        }
    }

    /**
     * Return an iteration over the result sequence
     *
     * @param context the XPath dynamic evaluation context
     * @return a SequenceIterator, an enumeration over a sequence of items,
     *         generally in the correct order for the sequence.
     */

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        try {
            return ExpressionTool.eagerEvaluate(argument[0], context).iterate(context);
        } catch (XPathException err) {
            if (argument[1] instanceof FirstClassFunction) {
                return Value.asIterator(
                        callCatchFunction((FirstClassFunction) argument[1], err, context),
                        context);
            } else {
                return argument[1].iterate(context);
            }
        }
    }

    private ValueRepresentation callCatchFunction(FirstClassFunction cf,
                                                  XPathException err,
                                                  XPathContext context)
            throws XPathException {
        int n = cf.getArity();
        // Only catch functions taking zero or one argument are supported; any higher arity raises
        // a dynamic error located at this call.
        if (n == 0) {
            return cf.invoke(ValueRepresentation.EMPTY_VALUE_ARRAY, context);
        } else if (n == 1) {
            NamePool pool = context.getNamePool();

            // Build an error document describing the caught error, to pass to the catch function
            TinyBuilder builder = new TinyBuilder();
            builder.setPipelineConfiguration(context.getController().makePipelineConfiguration());
            builder.open();
            builder.startDocument(0);
            builder.startElement(pool.allocate("", "", "error"), StandardNames.XDT_UNTYPED, 0, 0);
            String errcode = err.getErrorCodeLocalPart();
            if (errcode != null) {
                builder.attribute(pool.allocate("", "", "code"), StandardNames.XDT_UNTYPED_ATOMIC, errcode, 0, 0);
            }
            String errns = err.getErrorCodeNamespace();
            if (errns != null) {
                builder.attribute(pool.allocate("", "", "namespace"), StandardNames.XDT_UNTYPED_ATOMIC, errns, 0, 0);
            }
            SourceLocator locator = err.getLocator();
            if (locator != null) {
                String module = locator.getSystemId();
                if (module != null) {
                    builder.attribute(pool.allocate("", "", "module"), StandardNames.XDT_UNTYPED_ATOMIC, module, 0, 0);
                }
                // SourceLocator reports -1 when the line or column is unknown, and that case is
                // left out of the document.
                String line = "" + locator.getLineNumber();
                if (!"-1".equals(line)) {
                    builder.attribute(pool.allocate("", "", "line"), StandardNames.XDT_UNTYPED_ATOMIC, line, 0, 0);
                }
                String column = "" + locator.getColumnNumber();
                if (!"-1".equals(column)) {
                    builder.attribute(pool.allocate("", "", "column"), StandardNames.XDT_UNTYPED_ATOMIC, column, 0, 0);
                }
            }
            builder.startContent();
            builder.startElement(pool.allocate("", "", "message"), StandardNames.XDT_UNTYPED, 0, 0);
            builder.startContent();
            builder.characters(err.getMessage(), 0, 0);
            builder.endElement();
            builder.endElement();
            builder.endDocument();
            builder.close();
            DocumentInfo doc = (DocumentInfo) builder.getCurrentRoot();

            // The catch function receives the error document as its only argument. Its return
            // value becomes the result of the whole call.
            return cf.invoke(new ValueRepresentation[]{doc}, context);
        } else {
            DynamicError e = new DynamicError("Catch function has too many arguments");
            e.setLocator(this);
            throw e;
        }
    }


}
