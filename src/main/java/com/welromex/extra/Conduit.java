/*
 * Hands items from a producer thread to a consumer thread through one unbounded list guarded by
 * the object's monitor. put appends an item and wakes waiters, close marks the end once and
 * records an optional error, and take blocks until an item or the close arrives. Items queued
 * before close are still delivered, and the error surfaces only after them.
 */
package com.welromex.extra;

import java.util.LinkedList;

import net.sf.saxon.om.Item;
import net.sf.saxon.trans.DynamicError;
import net.sf.saxon.trans.XPathException;

/**
 * A Conduit carries items from a producer thread to a consumer thread. The producer writes items
 * and finally closes the conduit, with an error if it failed; the consumer takes the items in the
 * order they were written, waiting while none is available.
 */

public class Conduit {

    /**
     * Items written and not yet taken. There is no limit, so the producer never waits, and always
     * finishes even if the consumer stops reading.
     */
    private LinkedList items = new LinkedList();
    /**
     * Set once by close and never cleared; after that, put drops items and take stops waiting.
     */
    private boolean closed = false;
    private XPathException error = null;

    /**
     * Write an item. Items written after the conduit is closed are ignored.
     */

    public synchronized void put(Item item) {
        if (!closed) {
            items.addLast(item);
            notifyAll();
        }
    }

    /**
     * Close the conduit: no more items will be written. Only the first close counts.
     * @param err the error that ended the production, or null if it ended normally
     */

    public synchronized void close(XPathException err) {
        if (!closed) {
            closed = true;
            error = err;
            notifyAll();
        }
    }

    /**
     * Take the next item, waiting until one is written or the conduit is closed
     * @return the next item, or null when the conduit is closed and all its items have been taken
     * @throws XPathException the error that the producer closed the conduit with, once the items
     * written before it have been taken
     */

    public synchronized Item take() throws XPathException {
        // A loop rather than a single wait, because notifyAll wakes every waiter and the list may
        // already be empty again; an interrupt ends the wait as a DynamicError.
        while (items.isEmpty() && !closed) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new DynamicError(e);
            }
        }
        if (!items.isEmpty()) {
            return (Item)items.removeFirst();
        }
        // Reached only when closed and empty, so every later call throws the same error again, or
        // returns null again after a normal close.
        if (error != null) {
            throw error;
        }
        return null;
    }

}
