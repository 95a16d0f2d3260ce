package com.welromex.extra;

import com.welromex.schema.Selection;
import com.welromex.validate.Watch;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tinytree.TinyBuilder;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.EmptySequence;

/**
 * This class defines a "watch" that is activated when a selected node is encountered
 * in the event stream; the watch then copies the node, building elements in a TinyTree,
 * and writes the copies to a SequencePusher.
 */

public class SubtreeCopyWatch implements Watch {

    Conduit conduit;
    Selection selection;
    SequenceExchanger.SequencePusher pusher;

    Stack builderStack = new Stack();
        // A stack of PendingItem/AttributeCopier objects, one entry for each activation
        // of this watch that has not yet been deactivated.

    List pendingOutput = new ArrayList(5);
        // A list of NodeInfo objects representing elements that have been built in a TinyBuilder
        // but cannot yet be sent to the output stream, because they may be contained within
        // an enclosing element that has not yet been built.

    PipelineConfiguration pipe;   // The pipeline in which the consuming expression is running
    /**
     * Counts how many outermost activations have reused previousBuilder since it was created.
     */
    int forestSize = 0;

    /**
     * The TinyBuilder shared by outermost activations until forestSize reaches 50.
     */
    TinyBuilder previousBuilder;


    /**
     * Create a watch that copies the nodes matched by the given selection
     */

    public SubtreeCopyWatch(Selection selection, PipelineConfiguration pipe, Conduit conduit) throws XPathException {
        this.conduit = conduit;
        this.selection = selection;
        this.pipe = pipe;

        pusher = new SequenceExchanger.SequencePusher(conduit);
        pusher.setPipelineConfiguration(pipe);
        // The pusher is opened here, so it accepts items from the first activation onward. close()
        // closes it.
        pusher.open();
    }

    public Receiver activate() throws ValidationException {
        // Element content is built in a TinyTree. Otherwise the match is handled by an
        // AttributeCopier, which writes straight to the pusher.
        if (selection.canMatchElementContent()) {
            TinyBuilder builder;
            if (pendingOutput.size() == 0) {
                // at the outermost level, reuse the previous TinyTree forest, but
                // occasionally start a new forest, to avoid unlimited growth
                if (forestSize >= 50 || previousBuilder == null) {
                    forestSize = 0;
                    builder = new TinyBuilder();
                    previousBuilder = builder;
                } else {
                    builder = previousBuilder;
                    forestSize++;
                }
            } else {
                // nested within an element that is still being built
                builder = new TinyBuilder();
            }
            builder.setPipelineConfiguration(pipe);
            // The placeholder reserves this item's output position, so results keep the order in
            // which they started even though inner elements finish first.
            PendingItem pi = new PendingItem(pendingOutput.size(), builder);
            pendingOutput.add(EmptySequence.getInstance());
            builderStack.push(pi);
            return builder;
        } else {
            AttributeCopier checker = new AttributeCopier(selection, pusher);
            builderStack.push(checker);
            return checker;
        }
    }

    public void deactivate() throws XPathException {
        // Activations and deactivations must nest: the entry popped is the one pushed by the
        // matching activate().
        Object o = builderStack.pop();
        if (o instanceof PendingItem) {
            PendingItem pi = (PendingItem) o;
            TinyBuilder builder = pi.builder;
            int sequence = pi.sequence;
            NodeInfo doc = builder.getCurrentRoot();
            // The finished tree replaces the placeholder at its reserved position.
            pendingOutput.set(sequence, doc);
        }
        // Output is released only when no activation is open. An enclosing element, which reserved
        // the earlier slot, is therefore written before the elements nested within it.
        if (builderStack.isEmpty()) {
            for (int i=0; i<pendingOutput.size(); i++) {
                pusher.write((NodeInfo)pendingOutput.get(i));
            }
            pendingOutput.clear();
        }
    }

    public void close() throws XPathException {
        pusher.close();
    }

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    public void setNamespaceResolver(NamespaceResolver resolver) {}

    public void setOriginDepth(int depth) {}

    public int getOriginDepth() {
        return -1;
    }

    public Selection getSelection() {
        return selection;
    }

    private static class PendingItem {
        // a TinyBuilder containing a subtree that needs to be written to the output
        public int sequence;  // position within pendingOutput
        public TinyBuilder builder;

        public PendingItem(int p, TinyBuilder b) {
            sequence = p;
            builder = b;
        }
    }


}
