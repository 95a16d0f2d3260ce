package com.welromex;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.trans.XPathException;

/**
 * Receiver that accepts every event and ignores it; subclasses override only the events they
 * check. It stores just the system id and the pipeline configuration.
 */
public abstract class Checker implements Receiver {

    private PipelineConfiguration pipe;

    /**
     * Constructor
     */

    public Checker() {}

    private String systemId;

    /**
    * Get the system id of the document node
    */
    public String getSystemId() {
        return systemId;
    }

    public Configuration getConfiguration() {
        return pipe.getConfiguration();
    }

    /**
     * Get the associated pipeline configuration
     */

    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    /**
     * Set the associated pipeline configuration. This is expected to occur before the
     * first event is received.
     */

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    /**
     * Notify the start of the event stream
     */

    public void open() throws XPathException {
    }

    /**
     * Notify the end of the event stream
     */

    public void close() throws XPathException {
    }

    /**
     * Set the SystemId of the document
     */

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    /**
     * Notify the start of a document node
     */

    public void startDocument(int properties) throws XPathException {
    }

    /**
     * Notify the end of a document node
     */

    public void endDocument() throws XPathException {
    }

    /**
     * Notify the start of an element
     * @param nameCode  integer code identifying the name of the element within the name pool.
     * @param typeCode  integer code identifying the element's type.
     */

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
    }

    /**
     * Namespace, attribute, content-start and character events are dropped unless a subclass
     * overrides them.
     */
    public void namespace(int namespaceBinding, int properties) throws XPathException {
    }

    public void attribute(int attName, int typeCode, CharSequence value, int locationId, int properties) throws XPathException {
    }

    public void startContent() throws XPathException {
    }

    /**
     * End of element
     */

    public void endElement() throws XPathException {
    }

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
    }

    /**
     * Output a comment
     */

    public void comment(CharSequence chars, int locationId, int properties) throws XPathException {
    }

    /**
     * Output a processing instruction
     */

    public void processingInstruction(String name, CharSequence remainder, int locationId, int properties) throws XPathException {
    }

    /**
     * Notify an unparsed entity URI. Ignored.
     */

    public void setUnparsedEntity(String name, String systemId, String publicId) throws XPathException {
    }

}
