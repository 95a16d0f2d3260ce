/*
 * Runs an expression on one thread and reads its result as an iterator on another.
 * EvaluationThread pushes the expression's output into a SequencePusher, which forwards each item
 * to a shared Conduit, and Consumer pulls from that Conduit. The producer closes the conduit on
 * every path it catches, normally through the pusher's close or with the caught error, since take
 * waits for as long as the conduit is empty and open.
 */
package com.welromex.extra;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.DynamicError;
import net.sf.saxon.trans.XPathException;

/**
 * The parts that pass a sequence from one thread to another: an EvaluationThread evaluates an
 * expression in push mode, a SequencePusher writes the items it produces to a Conduit, and a
 * Consumer reads them from the Conduit as a SequenceIterator on the other thread.
 */

public class SequenceExchanger {

    /**
     * Evaluates an expression in push mode, with a SequencePusher on the conduit as the receiver.
     * The conduit is closed when the evaluation ends, with the error if it failed.
     */

    public static class EvaluationThread implements Runnable {

        private Expression expression;
        private PipelineConfiguration pipe;
        private XPathContext context;
        private Conduit conduit;

        /**
         * @param expression the expression to evaluate
         * @param pipe the pipeline configuration for the receiver
         * @param context the dynamic context of the caller; the thread works in a new context of its
         * own, since the caller goes on using this one
         * @param conduit the conduit that receives the items
         */

        public EvaluationThread(Expression expression, PipelineConfiguration pipe,
                                XPathContext context, Conduit conduit) {
            this.expression = expression;
            this.pipe = pipe;
            this.context = context.newContext();
            this.conduit = conduit;
        }

        public void run() {
            SequencePusher pusher = new SequencePusher(conduit);
            pusher.setPipelineConfiguration(pipe);
            // Each run takes yet another context from the stored one, so getAnother can hand the
            // same stored context to a new thread.
            XPathContext c2 = context.newContext();
            c2.setReceiver(pusher);
            try {
                pusher.open();
                // Items reach the pusher's write as the expression produces them, so the consumer
                // can read early items while later ones are still being computed.
                expression.process(c2);
                // Closing the pusher ends the conduit with no error; without it a waiting take
                // would never return.
                pusher.close();
            } catch (XPathException err) {
                conduit.close(err);
            } catch (RuntimeException err) {
                // Unchecked exceptions are wrapped too, so the failure reaches the consumer
                // through take rather than only ending this thread.
                conduit.close(new DynamicError(err));
            }
        }

    }

    /**
     * The consuming end: an iterator over the items written to a conduit.
     */

    public static class Consumer implements SequenceIterator {

        private Conduit conduit;
        private EvaluationThread producer;
        private Item current = null;
        private int position = 0;

        public Consumer(Conduit conduit, EvaluationThread producer) {
            this.conduit = conduit;
            this.producer = producer;
        }

        public Item next() throws XPathException {
            current = conduit.take();
            // Once the conduit reports the end, position becomes -1; if take throws, current and
            // position keep their previous values.
            position = (current == null ? -1 : position + 1);
            return current;
        }

        public Item current() {
            return current;
        }

        public int position() {
            return position;
        }

        /**
         * The items can be read only once, so the expression is evaluated again, on a new thread
         * writing to a new conduit.
         */

        public SequenceIterator getAnother() {
            Conduit c = new Conduit();
            // The new thread reuses the first producer's expression, pipeline configuration and
            // stored context, and the new consumer starts at position 0 with a conduit of its own.
            EvaluationThread pe = new EvaluationThread(producer.expression, producer.pipe, producer.context, c);
            Consumer another = new Consumer(c, pe);
            // The consumer exists before the thread starts; as the conduit is unbounded, the
            // thread runs to completion even if the new iterator is never read.
            new Thread(pe).start();
            return another;
        }

        public int getProperties() {
            // Zero claims none of the optional iterator properties.
            return 0;
        }
    }

    /**
     * A receiver that writes each item it is given to a conduit. Events that build a node are
     * made into a tree first, so that the complete node is written. Closing it closes the conduit.
     */

    public static class SequencePusher extends SequenceWriter {

        private Conduit conduit;

        public SequencePusher(Conduit conduit) {
            this.conduit = conduit;
        }

        public Conduit getConduit() {
            return conduit;
        }

        public void write(Item item) {
            // put drops the item once the conduit has been closed.
            conduit.put(item);
        }

        public void close() throws XPathException {
            super.close();
            conduit.close(null);
        }
    }

}
