package com.welromex.validate;

import com.welromex.schema.Selection;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Value;

/**
* FieldWatch is part of the implementation of identity constraints (xs:unique, xs:key, and xs:keyref).
* It represents a watch over the parsing of one field of a key, keyref, or unique constraint.
* A FieldWatch delegates to a FieldChecker to perform the actual matching of the content, and to return
* the resulting value to the SelectorWatch to which it belongs.
*/


public class FieldWatch implements Watch {

    private Selection selection;   // an XPath path compiled into a finite state machine
    private int originDepth;
    private PipelineConfiguration pipe;       // used to create FieldChecker
    private NamespaceResolver namespaceResolver;
    private SelectorWatch parentWatch;
    /**
     * The same row array is handed to every FieldChecker this watch creates.
     */
    private Value[] currentRow;    // the row of tuples that is currently active

    private int column;            // the column of the row where the field value for this key or keyref will go

    /**
    * Create a FieldWatch to watch for a particular field in one or more
    * keys/keyrefs for a given element.
    * @param parent                 the parent selector watch
    * @param selection              the XPath Selection that selects the field
    * @param currentRow             the row currently being acted on
    * @param column                 the column to be acted on
    */

    public FieldWatch(SelectorWatch parent, Selection selection,
                         Value[] currentRow, int column) {
        this.parentWatch = parent;
        this.selection = selection;
        this.currentRow = currentRow;
        this.column = column;
    }

    public Selection getSelection() {
        return selection;
    }

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    public void setNamespaceResolver(NamespaceResolver namespaceResolver) {
        this.namespaceResolver = namespaceResolver;
    }

    public int getOriginDepth() {
            return originDepth;
        }

    /**
    * Set the depth of the origin element: the element whose children are being matched
    */

    public void setOriginDepth(int originDepth) {
        this.originDepth = originDepth;
    }

    /**
    * Activate the watch (usually on an element whose children are being matched).
    * @return a receiver that will see all the events that match the path
    */

    public Receiver activate() throws ValidationException {
        // Each activation creates a new checker writing to the same row and column. The pipeline
        // configuration and resolver must be set before activation, because they are read here.
        FieldChecker fc = new FieldChecker(parentWatch, selection, currentRow, column);
        fc.setPipelineConfiguration(pipe);
        fc.setNamespaceResolver(namespaceResolver);
        return fc;
    }

    /**
     * Deactivate the watch. (Used during cleanup and in error recovery). Note that the
     * watch may not be in the active state.
     */

    public void deactivate() throws ValidationException {

    }

    /**
    * Close the watch, ready to be reused
    */

    public void close() {
    }

}
