/*
 * Implements the JAXP Validator on top of Saxon. The constructor registers a prepared schema in
 * the pipeline's Configuration. validate then replays the source through a Sender with strict
 * schema validation, into either a serializer for the given Result or a discarding Sink. The error
 * handler, resolvers and properties are held in the shared PipelineConfiguration. The nested
 * ErrorListenerWrappingErrorHandler bridges Saxon's ErrorListener reports to a SAX ErrorHandler,
 * and ValidatorHandlerImpl uses it as well.
 */
package com.welromex.validate;

import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaReference;
import com.welromex.sdoc.LSSchemaResolver;

import java.io.IOException;
import java.util.Properties;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.validation.Validator;

import net.sf.saxon.AugmentedSource;
import net.sf.saxon.Configuration;
import net.sf.saxon.dom.URIResourceResolver;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.SerializerFactory;
import net.sf.saxon.event.Sink;
import net.sf.saxon.expr.ExpressionLocation;
import net.sf.saxon.om.Validation;

import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;

public class ValidatorImpl extends Validator {

    private PipelineConfiguration pipe;

    /**
     * Create a Validator and initialise it with a schema.
     * @param pipelineConfiguration the pipeline configuration used for validation
     * @param schema A PreparedSchema object
     */

    public ValidatorImpl(PipelineConfiguration pipelineConfiguration, PreparedSchema schema) {
        try {
            pipe = pipelineConfiguration;
            // The schema is added to the Configuration shared through the pipeline, so other users
            // of that Configuration see it too. Wrapping it in a SchemaReference also lets
            // XSIAttributeHandler skip loading that namespace again.
            pipe.getConfiguration().addSchema(new SchemaReference(schema));
        } catch (TransformerConfigurationException e) {
            // A configuration failure is rethrown unchecked, so construction either succeeds with
            // the schema registered or fails outright.
            throw new UnsupportedOperationException(e.getMessage());
        }
    }

    public void reset() {
        // no action
    }

    public void validate(Source source, Result result)
    throws SAXException, IOException {

        try {
            Receiver out;
            if (result==null) {
                // With no Result the output is discarded, and only the error reports matter.
                out = new Sink();
            } else {
                // An empty Properties object leaves every output setting at the serializer's
                // default.
                out = SerializerFactory.getReceiver(result, pipe, new Properties());
            }
            Sender sender = new Sender(pipe);
            // STRICT makes an element with no declaration in the loaded schemas an error instead
            // of letting it pass unvalidated.
            AugmentedSource as = AugmentedSource.makeAugmentedSource(source);
            // strict validation
            as.setSchemaValidationMode(Validation.STRICT);

            sender.send(as, out, true);
        } catch (TransformerException e) {
            // Causes are unwrapped so that a SAXException thrown by the user's ErrorHandler, or an
            // IOException from reading the source, reaches the caller as itself; any other failure
            // is wrapped in a new SAXException.
            if (e.getException() instanceof SAXException) {
                throw (SAXException)e.getException();
            } else if (e.getException() instanceof IOException) {
                throw (IOException)e.getException();
            } else {
                throw new SAXException(e);
            }
        }
    }


    public void setErrorHandler(ErrorHandler handler) {
        pipe.setErrorListener(new ErrorListenerWrappingErrorHandler(handler));
    }

    public ErrorHandler getErrorHandler() {
        // Returns null when the listener was installed by other means, for example directly on the
        // pipeline.
        ErrorListener errorListener = pipe.getErrorListener();
        if (errorListener instanceof ErrorListenerWrappingErrorHandler) {
            return ((ErrorListenerWrappingErrorHandler)errorListener).getErrorHandler();
        } else {
            return null;
        }
    }

    public void setResourceResolver(LSResourceResolver resolver) {
        pipe.setURIResolver(new URIResourceResolver(resolver));
        pipe.setSchemaURIResolver(new LSSchemaResolver(resolver));
    }

    public LSResourceResolver getResourceResolver() {
        URIResolver resolver = pipe.getURIResolver();
        if (resolver instanceof URIResourceResolver) {
            return ((URIResourceResolver)resolver).getLSResourceResolver();
        }
        return null;
    }

    public Configuration getConfiguration() {
        return pipe.getConfiguration();
    }

    public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
        // Unknown Saxon property names become SAXNotSupportedException.
        try {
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

    /**
     * Adapts a SAX ErrorHandler to the ErrorListener interface. Each method converts the report to
     * a SAXParseException and passes it to the handler. Any SAXException the handler throws is
     * converted back to a TransformerException and propagated, so the handler can stop validation
     * by throwing.
     */
    public static class ErrorListenerWrappingErrorHandler implements ErrorListener {

        private ErrorHandler handler;

        public ErrorListenerWrappingErrorHandler(ErrorHandler handler) {
            this.handler = handler;
        }

        public void warning(TransformerException e) throws TransformerException {
            try {
                handler.warning(toSAXException(e));
            } catch (SAXException err) {
                throw toJAXPException(err);
            }
        }

        public void error(TransformerException e) throws TransformerException {
            try {
                handler.error(toSAXException(e));
            } catch (SAXException err) {
                throw toJAXPException(err);
            }
        }

        public void fatalError(TransformerException e) throws TransformerException {
            try {
                handler.fatalError(toSAXException(e));
            } catch (SAXException err) {
                throw toJAXPException(err);
            }
        }

        private SAXParseException toSAXException(TransformerException err) {
            // If the report already wraps a SAXParseException, that object is reused, so its
            // original location and message reach the handler unchanged.
            if (err.getException() instanceof SAXParseException) {
                return (SAXParseException)err.getException();
            }
            SourceLocator locator = err.getLocator();
            // A SourceLocator that is not also a SAX Locator is adapted by ExpressionLocation; a
            // null locator passes through and gives a SAXParseException with no position.
            if (locator != null && !(locator instanceof Locator)) {
                locator = new ExpressionLocation(locator);
            }
            return new SAXParseException(err.getMessage(), (Locator)locator, err);
        }

        private TransformerException toJAXPException(SAXException err) {
            // Undoes the wrapping done on the way in. For example, if the handler simply rethrows
            // a SAXParseException built by toSAXException, its cause is the original
            // TransformerException, and that is returned instead of being wrapped a second time.
            if (err.getException() instanceof TransformerException) {
                return (TransformerException)err.getException();
            }
            return new TransformerException(err);
        }

        public ErrorHandler getErrorHandler() {
            return handler;
        }
    }

}
