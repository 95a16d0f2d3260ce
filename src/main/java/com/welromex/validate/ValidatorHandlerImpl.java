/*
 * Adapts Saxon's validation pipeline to the JAXP ValidatorHandler contract. Every SAX content,
 * lexical and DTD event is forwarded unchanged to a ReceivingContentHandler that feeds the
 * pipeline, and the typed output reaches the user's ContentHandler through a TypedContentHandler
 * proxy. The error handler, resource resolvers and properties are kept in the shared
 * PipelineConfiguration and its Configuration, so a change made here is seen by everything else
 * that uses that pipeline. setPipelineConfiguration, setReceivingContentHandler and setFinalProxy
 * must all be called before any event or handler call, because the delegating methods use those
 * fields without checks.
 */
package com.welromex.validate;

import com.welromex.sdoc.LSSchemaResolver;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.URIResolver;
import javax.xml.validation.TypeInfoProvider;
import javax.xml.validation.ValidatorHandler;

import net.sf.saxon.Configuration;
import net.sf.saxon.dom.TypedContentHandler;
import net.sf.saxon.dom.URIResourceResolver;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ReceivingContentHandler;

import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.ext.LexicalHandler;

public class ValidatorHandlerImpl extends ValidatorHandler
        implements ContentHandler, LexicalHandler, DTDHandler {

    /**
     * Entry point of the pipeline; it receives every forwarded event.
     */
    ReceivingContentHandler next;
    /**
     * Last stage of the pipeline; it holds the user's ContentHandler and supplies type information
     * for validated nodes.
     */
    TypedContentHandler finalProxy;
    LSResourceResolver resourceResolver;
    ErrorHandler errorHandler;
    /**
     * Shared pipeline state, where the error handler, resolvers and properties live.
     */
    PipelineConfiguration pipe;

    public ValidatorHandlerImpl() {
    }

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }


    public void setReceivingContentHandler(ReceivingContentHandler next) {
        this.next = next;
    }

    public void setFinalProxy(TypedContentHandler p) {
        this.finalProxy = p;
    }


    public void setContentHandler(ContentHandler handler) {
        // The handler is stored in the proxy rather than in this object, so finalProxy must
        // already be set; getContentHandler reads it back from the same place.
        finalProxy.setUnderlyingContentHandler(handler);
    }

    public ContentHandler getContentHandler() {
        return finalProxy.getUnderlyingContentHandler();
    }

    public void setErrorHandler(ErrorHandler handler) {
        // The SAX handler is wrapped so that Saxon, which reports through an ErrorListener, can
        // reach it; the wrapper converts exceptions in both directions.
        ErrorListener listener = new ValidatorImpl.ErrorListenerWrappingErrorHandler(handler);
        pipe.setErrorListener(listener);
    }

    public ErrorHandler getErrorHandler() {
        ErrorListener listener = pipe.getErrorListener();
        // Only a listener installed through setErrorHandler can be unwrapped; any other listener
        // on the shared pipeline yields null.
        if (listener instanceof ValidatorImpl.ErrorListenerWrappingErrorHandler) {
            return ((ValidatorImpl.ErrorListenerWrappingErrorHandler)listener).getErrorHandler();
        } else {
            return null;
        }
    }

    public void setResourceResolver(LSResourceResolver resolver) {
        // One LSResourceResolver backs two resolvers: one for documents fetched during processing
        // and one for schema documents loaded on demand.
        pipe.setURIResolver(new URIResourceResolver(resolver));
        pipe.setSchemaURIResolver(new LSSchemaResolver(resolver));
    }

    public LSResourceResolver getResourceResolver() {
        URIResolver resolver = pipe.getURIResolver();
        // The resolver is recovered from the document resolver only, so if that resolver was
        // replaced elsewhere this returns null even when a schema resolver is still set.
        if (resolver instanceof URIResourceResolver) {
            return ((URIResourceResolver)resolver).getLSResourceResolver();
        }
        return null;
    }


    public TypeInfoProvider getTypeInfoProvider() {
        return finalProxy.getTypeInfoProvider();
    }

    public void setDocumentLocator(Locator locator) {
        next.setDocumentLocator(locator);
    }

    public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
        try {
            // Names are Saxon Configuration property names. An unknown or unsuitable name raises
            // IllegalArgumentException there, and the caller sees it as SAXNotSupportedException,
            // never as SAXNotRecognizedException.
            return pipe.getConfiguration().getConfigurationProperty(name);
        } catch (IllegalArgumentException err) {
            throw new SAXNotSupportedException(err.getMessage());
        }
    }

    public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
        try {
            pipe.getConfiguration().setConfigurationProperty(name, value);
        } catch (IllegalArgumentException err) {
            throw new SAXNotSupportedException(err.getMessage());
        }
    }

    public Configuration getConfiguration() {
        return pipe.getConfiguration();
    }

    public void startDocument() throws SAXException {
        // From here on every callback forwards unchanged, in the order the caller sends them, so
        // the caller must keep start and end calls balanced.
        next.startDocument();
    }

    public void endDocument() throws SAXException {
        next.endDocument();
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        next.startPrefixMapping(prefix, uri);
    }

    public void endPrefixMapping(String prefix) throws SAXException {
        next.endPrefixMapping(prefix);
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        next.startElement(namespaceURI, localName, qName, atts);
    }

    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        next.endElement(namespaceURI, localName, qName);
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        next.characters(ch, start, length);
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        next.ignorableWhitespace(ch, start, length);
    }

    public void processingInstruction(String target, String data) throws SAXException {
        next.processingInstruction(target, data);
    }

    public void skippedEntity(String name) throws SAXException {
        next.skippedEntity(name);
    }

    /**
     * Lexical and DTD events are forwarded too, so comments, CDATA boundaries and entity
     * boundaries reach the pipeline.
     */
    public void startDTD(String name, String publicId, String systemId) throws SAXException {
        next.startDTD(name, publicId, systemId);
    }

    public void endDTD() throws SAXException {
        next.endDTD();
    }

    public void startEntity(String name) throws SAXException {
        next.startEntity(name);
    }

    public void endEntity(String name) throws SAXException {
        next.endEntity(name);
    }

    public void startCDATA() throws SAXException {
        next.startCDATA();
    }

    public void endCDATA() throws SAXException {
        next.endCDATA();
    }

    public void comment(char[] ch, int start, int length) throws SAXException {
        next.comment(ch, start, length);
    }

    public void notationDecl(String name, String publicId, String systemId) throws SAXException {
        next.notationDecl(name, publicId, systemId);
    }

    public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName) throws SAXException {
        next.unparsedEntityDecl(name, publicId, systemId, notationName);
    }
}
