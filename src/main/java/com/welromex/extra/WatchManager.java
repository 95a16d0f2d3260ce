package com.welromex.extra;

import com.welromex.validate.Watch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;

/**
 * This class filters the events passed through it, notifying particular events to a set of watches
 */
public class WatchManager extends ProxyReceiver implements NamespaceResolver {

    private int[] elementStack = new int[20];
    private int[] receiverCountStack = new int[20];
    private int[] namespaceCountStack = new int[20];
    protected int elementStackTop = 0;      // number of entries on element stack
    private int[] namespaceStack = new int[20];
    private int namespaceStackTop = 0;      // number of entries on namespace stack
    protected List watchList = new ArrayList(10);    // list of watching expressions
    protected Stack activeWatchStack = new Stack();   // list of active watches (this is a stack
                                            // parallel to the element stack)
    private Stack activeReceiverStack = new Stack();     // the active receivers

    public static final List EMPTY_WATCH_LIST = Collections.EMPTY_LIST;

    /**
     * Notify the start of an element node
     * @param nameCode the element name code
     * @param typeCode the element type code, representing xsi:type
     * @throws XPathException if any of the downstream receivers throws an exception
     */

    public void startElement(int nameCode, int typeCode, int locationId, int properties)
    throws XPathException {

        // Increase the stack size, if necessary
        ValidationException error = null;
        // The three element-indexed arrays grow together and must stay the same length.
        if (elementStackTop+1 > elementStack.length) {
            int[] newelementstack = new int[elementStackTop * 2];
            System.arraycopy(elementStack, 0, newelementstack, 0, elementStackTop);
            elementStack = newelementstack;

            int[] newreceiverstack = new int[elementStackTop * 2];
            System.arraycopy(receiverCountStack, 0, newreceiverstack, 0, elementStackTop);
            receiverCountStack = newreceiverstack;

            int[] newnscountstack = new int[elementStackTop * 2];
            System.arraycopy(namespaceCountStack, 0, newnscountstack, 0, elementStackTop);
            namespaceCountStack = newnscountstack;
        }

        elementStack[elementStackTop] = nameCode;
        receiverCountStack[elementStackTop] = 0;
        namespaceCountStack[elementStackTop++] = 0;

        List matchedWatches = new ArrayList(0);
        for (int w=0; w<watchList.size(); w++) {
            Watch watch = (Watch)watchList.get(w);
            boolean matches = notifyWatch(watch);
            if (matches) {
                matchedWatches.add(watch);
            }
        }
        activeWatchStack.push(matchedWatches);
        
        // notify the event to all active receivers on the stack, including newly activated ones

        int size = activeReceiverStack.size();
        for (int r=0; r<size; r++) {
            Receiver receiver = (Receiver)activeReceiverStack.get(r);
            try {
                receiver.startElement(nameCode, typeCode, locationId, properties);
            } catch (ValidationException e) {
                // A validation error from one watch receiver is held back so that the remaining
                // receivers and the next receiver still get the event. Only the last such error is
                // rethrown.
                error = e;
            }
        }

        // If this element has matched one or more watches, then after sending the startElement event,
        // redeclare the namespaces that are in scope to the newly activated receivers

        for (int r=size-receiverCountStack[elementStackTop-1]; r<size; r++) {
            Receiver receiver = (Receiver)activeReceiverStack.get(r);
            for (int i=0; i<namespaceStackTop; i++) {
                receiver.namespace(namespaceStack[i], 0);
            }
        }

        nextReceiver.startElement(nameCode, typeCode, locationId, properties);

        if (error != null) {
            throw error;
        }
    }

    private boolean notifyWatch(Watch watch) throws XPathException {
        // The match is tested against the whole element path held on the stack, relative to the
        // watch's origin depth.
        boolean matches = watch.getSelection().matchesElement(elementStack, elementStackTop, watch.getOriginDepth());
        if (matches) {
            // notify a new watch
            Receiver receiver = watch.activate();
            if (receiver != null) {
                receiver.open();
                activeReceiverStack.push(receiver);
                // elementStackTop has already been incremented, so this counts the receiver
                // against the element just pushed. endElement pops exactly this many receivers.
                receiverCountStack[elementStackTop-1]++;
            }
            return true;
        }
        return false;
    }

    /**
     * Notify an attribute
     */

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
        for (int r=0; r<activeReceiverStack.size(); r++) {
            Receiver receiver = (Receiver)activeReceiverStack.get(r);
            receiver.attribute(nameCode, typeCode, value, locationId, properties);
        }
        nextReceiver.attribute(nameCode, typeCode, value, locationId, properties);
    }

    public void namespace(int namespaceCode, int properties) throws XPathException {
        // Record the namespace that is in scope, in case this element is later notified to any of the watches
        namespaceCountStack[elementStackTop-1]++;
        if (namespaceStackTop >= namespaceStack.length) {
            int[] newnamespacestack = new int[namespaceStackTop*2];
            System.arraycopy(namespaceStack, 0, newnamespacestack, 0, namespaceStackTop);
            namespaceStack = newnamespacestack;
        }
        namespaceStack[namespaceStackTop++] = namespaceCode;

        // notify namespaces to active receivers on the stack, before passing them to the next receiver

        for (int r=0; r<activeReceiverStack.size(); r++) {
            Receiver receiver = (Receiver)activeReceiverStack.get(r);
            receiver.namespace(namespaceCode, properties);
        }
        nextReceiver.namespace(namespaceCode, properties);
    }

    /**
     * Notify character data
     */

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        for (int r=0; r<activeReceiverStack.size(); r++) {
            Receiver receiver = (Receiver)activeReceiverStack.get(r);
            receiver.characters(chars, locationId, properties);
        }
        super.characters(chars, locationId, properties);
    }

    /**
     * Notify the end of an element
     */

    public void endElement() throws XPathException {

        // notify end element events to the relevant nodes

        for (int r=0; r<activeReceiverStack.size(); r++) {
            // Every active receiver, including one activated by this element, sees the end tag
            // before the receivers opened here are closed.
            Receiver receiver = (Receiver)activeReceiverStack.get(r);
            receiver.endElement();
        }

        // reduce the stack size
        elementStackTop--;
        // This discards the namespaces declared on the closing element, so lookups only see the
        // bindings still in scope.
        namespaceStackTop -= namespaceCountStack[elementStackTop];

        // pop the recipient stack, closing any active receivers connected with this element

        int r = receiverCountStack[elementStackTop];
        receiverCountStack[elementStackTop] = 0;
        for (int i=0; i<r; i++) {
            Receiver receiver = (Receiver)activeReceiverStack.pop();
            receiver.close();
        }

        // deactivate the watches that matched this element

        List watches = (List)activeWatchStack.pop();
        for (int i=0; i<watches.size(); i++) {
            Watch watch = (Watch)watches.get(i);
            watch.deactivate();
        }

        // remove any watches whose origin is this element
        for (int w=0; w<watchList.size(); w++) {
            Watch watch = (Watch)watchList.get(w);
            // A watch is closed once the depth falls back to the origin depth that addWatch
            // recorded.
            if (watch.getOriginDepth() == elementStackTop) {
                watch.close();
                // Decrementing w keeps the element that shifts into this slot from being skipped.
                watchList.remove(w--);
            }
        }

        nextReceiver.endElement();
    }

    /**
     * Notify a comment
     */

    public void comment(CharSequence chars, int locationId, int properties) throws XPathException {
        for (int r=0; r<activeReceiverStack.size(); r++) {
            Receiver receiver = (Receiver)activeReceiverStack.get(r);
            receiver.comment(chars, locationId, properties);
        }
        nextReceiver.comment(chars, locationId, properties);
    }

    /**
     * Notify a processing instruction
     */

    public void processingInstruction(String target, CharSequence data, int locationId, int properties)
            throws XPathException {
        for (int r=0; r<activeReceiverStack.size(); r++) {
            Receiver receiver = (Receiver)activeReceiverStack.get(r);
            receiver.processingInstruction(target, data, locationId, properties);
        }
        nextReceiver.processingInstruction(target, data, locationId, properties);
    }

    public void startContent() throws XPathException {
        for (int r=0; r<activeReceiverStack.size(); r++) {
            Receiver receiver = (Receiver)activeReceiverStack.get(r);
            receiver.startContent();
        }
        nextReceiver.startContent();
    }

    /**
     * Add a watch to the manager
     * @param w the watch to be added. The watch must not already have been added
     * to another WatchManager
     */

    public void addWatch(Watch w) {
        watchList.add(w);
        w.setPipelineConfiguration(getPipelineConfiguration());
        w.setNamespaceResolver(this);
        w.setOriginDepth(elementStackTop);
    }

    // Implementation of NamespaceResolver interface so that a Watch can work out what
    // namespaces are in scope

    public String getURIForPrefix(String prefix, boolean useDefault) {
        NamePool pool = getNamePool();
        if (!useDefault && prefix.equals(""))
            return "";
        short prefixCode = pool.getCodeForPrefix(prefix);
        // A prefix with no code in the name pool cannot have been declared.
        if (prefixCode == -1)
            return null;
        // The search runs from the newest declaration back, so an inner binding shadows an outer
        // one. Each entry holds the prefix code in its high 16 bits and the URI code in its low 16
        // bits.
        for (int n=namespaceStackTop-1; n>=0; n--) {
            if (((namespaceStack[n]) >> 16) == prefixCode) {
                int uriCode = (namespaceStack[n]) & 0xffff;
                // URI code 0 records an undeclaration. The default namespace then reverts to no
                // namespace, and any other prefix becomes unbound.
                if (uriCode==0) {
                    if (prefixCode == 0) {
                        return "";
                    } else {
                        return null;
                    }
                }
                return pool.getURIFromURICode((short)uriCode);
            }
        }
        // An unbound default prefix resolves to no namespace rather than to null.
        if (prefixCode==0) {
            return "";
        }
        return null;
    }

    public Iterator iteratePrefixes() {
        NamePool pool = getNamePool();
        Set prefixes = new HashSet(5);
        IntHashSet deletedPrefixes = new IntHashSet(5);
        for (int n=namespaceStackTop-1; n>=0; n--) {
            int prefixCode = (namespaceStack[n]) >> 16;
            int uriCode = (namespaceStack[n]) & 0xffff;
            if (uriCode == 0) {
                // An undeclaration seen first hides every outer binding of the same prefix.
                deletedPrefixes.add(prefixCode);
            } else {
                if (!deletedPrefixes.contains(prefixCode)) {
                    prefixes.add(pool.getPrefixFromNamespaceCode(namespaceStack[n]));
                }
            }
        }
        return prefixes.iterator();
    }

}
