package com.welromex.extra;

import com.welromex.schema.PathSelection;
import com.welromex.sdoc.SelectionParser;
import com.welromex.validate.Watch;

import java.io.PrintStream;
import java.util.Iterator;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sink;
import net.sf.saxon.expr.ComputedExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.MonoIterator;
import net.sf.saxon.expr.Optimizer;
import net.sf.saxon.expr.PathExpression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.Doc;
import net.sf.saxon.functions.Document;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;

/**
 * This class implements an optimization of a path expression (doc(href)/path)
 * inside a "copy" instruction. The document is read on a separate thread, and the
 * nodes selected by the path are passed back to the consumer through a Conduit.
 */

public class SequentialCopy extends ComputedExpression {

    /**
     * The doc() or document() call that supplies the input. It is the only subexpression reported.
     */
    Expression documentExp;
    /**
     * The rest of the path, compiled into a selection that the watch matches against the
     * document's events.
     */
    PathSelection selection;

    /**
     * Try to convert a path expression whose first step is a doc() or document() call
     * into a SequentialCopy; return null if this is not possible
     */

    public static Expression optimize(Expression source)
    throws XPathException {
        // Only doc(href)/path or document(href)/path qualifies, and the remaining steps must be
        // accepted by SelectionParser. Otherwise null leaves the expression unchanged.
        if (!(source instanceof PathExpression)) {
            return null;
        }
        PathExpression pe = (PathExpression)source;
        Expression first = pe.getFirstStep();
        Expression docExp;
        if (first instanceof Doc
                || first instanceof Document) {
            docExp = first;
        } else {
            return null;
        }
        Expression rem = pe.getRemainingSteps();
        PathSelection selection = SelectionParser.makePathSelection(rem, false);
        if (selection==null) return null;
        return new SequentialCopy(docExp, selection);
    }

    /**
     * Constructor
     */

    private SequentialCopy(Expression docExp, PathSelection selection) {
        this.documentExp = docExp;
        this.selection = selection;
    }

    protected int computeCardinality() {
        // A selection can match any number of nodes, so every cardinality is allowed.
        return StaticProperty.ALLOWS_ZERO_OR_MORE | StaticProperty.ALLOWS_ONE_OR_MORE;
    }

    public Expression optimize(Optimizer opt, StaticContext env, ItemType contextItemType) throws XPathException {
        return this;
    }

    public Expression typeCheck(StaticContext env, ItemType contextItemType) throws XPathException {
        return this;
    }

    public void display(int level, NamePool pool, PrintStream out) {
        out.println(ExpressionTool.indent(level) + "SequentialCopy");
        documentExp.display(level+1, pool, out);
    }

    /**
    * Determine the data type of the items returned by the expression.
    */

    public ItemType getItemType(TypeHierarchy th) {
        return selection.getItemType();
    }

    /**
     * Determine the special properties of this expression. The nodes come in document order, and
     * from a single document when the document expression returns at most one item.
     */

    public int computeSpecialProperties() {
        int p = StaticProperty.ORDERED_NODESET;
        if (!Cardinality.allowsMany(documentExp.getCardinality())) {
            p |= StaticProperty.SINGLE_DOCUMENT_NODESET;
        }
        return p;
    }

    /**
    * Compute the static dependencies. These are the dependencies of the base expression.
    */

    public int computeDependencies() {
        return documentExp.getDependencies();
    }

    /**
    * Return an iteration over the sub-expressions
    */

    public Iterator iterateSubExpressions() {
        return new MonoIterator(documentExp);
    }

    /**
     * Get the implementation method
     */

    public int getImplementationMethod() {
        return Expression.ITERATE_METHOD;
    }

    /**
     * Enumerate the results of the path expression
     * @param context the dynamic evaluation context
     */

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // The producer runs on its own thread, and the caller receives the consumer end of the
        // same conduit.
        Conduit conduit = new Conduit();

        SequenceExchanger.EvaluationThread pe =
                new SequenceExchanger.EvaluationThread(this,
                    context.getController().makePipelineConfiguration(),
                    context, conduit);
        SequenceExchanger.Consumer consumer =
                new SequenceExchanger.Consumer(conduit, pe);
        // The thread is started only after both ends of the conduit have been created.
        new Thread(pe).start();
        return consumer;
    }

    /**
     * Evaluate the expression in push mode. Note that in fact we perform the evaluation in pull
     * mode on a separate thread and push data across the thread boundary using a Conduit.
     */

    public void process(XPathContext context) throws XPathException {
        Receiver output = context.getReceiver();
        // On the producing thread the current receiver is a SequencePusher, from which this takes
        // the conduit. 8.7 puts this expression in place of the whole copy instruction, so any other
        // receiver is the copy's output, and gets the nodes that iterate() reads back.
        if (!(output instanceof SequenceExchanger.SequencePusher)) {
            super.process(context);
            return;
        }
        SequenceExchanger.SequencePusher producer = (SequenceExchanger.SequencePusher)output;
        Conduit conduit = producer.getConduit();

        // We create a separate Saxon pipeline to process the events sent on this wire.
        // The pipeline copies elements that are part of the result of the path expression, using
        // a WatchManager and a SubtreeCopyWatch

        WatchManager watchManager = new WatchManager();
        PipelineConfiguration pipe = output.getPipelineConfiguration();
        watchManager.setPipelineConfiguration(pipe);

        // Events not claimed by a watch go to a Sink and are discarded, so only the watch's copies
        // reach the conduit.
        watchManager.setUnderlyingReceiver(new Sink());
        XPathContext docContext = context.newContext();
        docContext.setReceiver(watchManager);

        Watch watch = new SubtreeCopyWatch(selection, pipe, conduit);

        watchManager.addWatch(watch);

        // doc() sends one document and document() may send several. Either way, all events pass
        // through the watch manager.
        if (documentExp instanceof Doc) {
            ((Doc)documentExp).sendDocument(context, watchManager);
        } else {
            ((Document)documentExp).sendDocuments(context, watchManager);
        }


    }


}
