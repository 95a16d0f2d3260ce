/*
 * Serializer for the saxon:ptree output method. Every Receiver event is forwarded unchanged to a
 * TinyBuilder, and when the document ends the finished tree is handed to PTreeWriter as bytes. The
 * pipeline configuration is passed on to the builder when it is set, and close does nothing, so
 * all output depends on endDocument being called.
 */
package com.welromex.ptree;

import java.io.DataOutputStream;
import java.io.IOException;

import net.sf.saxon.event.Emitter;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.tinytree.TinyBuilder;
import net.sf.saxon.trans.DynamicError;
import net.sf.saxon.trans.XPathException;

/**
 * A PTreeEmitter is the Receiver for the output method saxon:ptree. It builds the result as a
 * TinyTree and, on close, writes it with PTreeWriter to the output stream of its StreamResult.
 */
public class PTreeEmitter extends Emitter {

	/**
	 * Holds the whole result in memory until endDocument; with one builder per emitter, each
	 * emitter serves one document.
	 */
	private TinyBuilder builder = new TinyBuilder();

	public void setPipelineConfiguration(PipelineConfiguration pipe) {
		super.setPipelineConfiguration(pipe);
		// The builder gets the same configuration, and with it the same name pool, so the name
		// codes in the forwarded events mean the same to it.
		builder.setPipelineConfiguration(pipe);
	}

	/**
	 * The tree is written as bytes, so no Writer is made for the output stream.
	 */
	public boolean usesWriter() {
		return false;
	}

	public void open() throws XPathException {
		builder.open();
	}

	public void startDocument(int properties) throws XPathException {
		builder.startDocument(properties);
	}


	public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
		builder.startElement(nameCode, typeCode, locationId, properties);
	}

	public void namespace(int namespaceCode, int properties) throws XPathException {
		builder.namespace(namespaceCode, properties);
	}

	public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties) throws XPathException {
		builder.attribute(nameCode, typeCode, value, locationId, properties);
	}

	public void startContent() throws XPathException {
		builder.startContent();
	}

	public void endElement() throws XPathException {
		builder.endElement();
	}

	public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
		builder.characters(chars, locationId, properties);
	}

	public void processingInstruction(String name, CharSequence data, int locationId, int properties) throws XPathException {
		builder.processingInstruction(name, data, locationId, properties);
	}

	public void comment(CharSequence chars, int locationId, int properties) throws XPathException {
		builder.comment(chars, locationId, properties);
	}

	/**
	 * Writes the tree to the StreamResult's output stream or, when it has none, to a file opened
	 * from its system ID. PTreeWriter closes the stream. This is done at the end of the document,
	 * because the result may be closed more than once, and first before the document is complete
	 * (when xsl:copy-of copies a document node through a validation pipeline).
	 */
	public void endDocument() throws XPathException {
		builder.endDocument();
		// The builder is closed before the tree is taken, so the tree is complete when it is
		// written.
		builder.close();
		if (streamResult.getOutputStream()!=null) {
			outputStream = streamResult.getOutputStream();
		} else {
			// Whatever makeWriter sets is checked next; a null outputStream means no byte stream
			// is available.
			makeWriter();
		}
		if (outputStream==null) {
			throw new DynamicError("The ptree output method needs an output stream, not a Writer");
		}
		try {
			// DataOutputStream gives PTreeWriter typed writes; an I/O failure becomes a
			// DynamicError carrying the cause.
			new PTreeWriter().writeTree(builder.getTree(), new DataOutputStream(outputStream));
		} catch (IOException err) {
			throw new DynamicError(err);
		}
	}

	/**
	 * Does nothing, so a repeated or early close cannot write a partial tree; endDocument does all
	 * the output.
	 */
	public void close() {
	}
}
