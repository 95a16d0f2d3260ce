package com.welromex.schema;

import com.welromex.sdoc.LSSchemaResolver;
import com.welromex.validate.SchemaAwareConfiguration;
import com.welromex.validate.ValidatorImpl;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.URIResolver;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import net.sf.saxon.Configuration;
import net.sf.saxon.dom.URIResourceResolver;
import net.sf.saxon.type.SchemaException;

import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * This class is the Saxon implementation of the javax.xml.validation.SchemaFactory interface
 */

public class SchemaFactoryImpl extends SchemaFactory {

    SchemaAwareConfiguration config;

    /**
     * Every schema built by this factory is loaded into this single configuration. It fails at
     * construction when schema-aware processing is not available.
     */
    public SchemaFactoryImpl() {
        config = new SchemaAwareConfiguration();
        if (!config.isSchemaAware(50)) {
            throw new UnsupportedOperationException(
                    "This operation needs a license for schema-aware Saxon");
        }
    }

    /**
     * Is the specified schema language supported? Only W3C schema is recognized: the string
     * "http://www.w3.org/2001/XMLSchema"
     * @param schemaLanguage the language to check for (identified by its namespace)
     * @return true if the specified language can be handled
     */

    public boolean isSchemaLanguageSupported(String schemaLanguage) {
        return schemaLanguage.equals(XMLConstants.W3C_XML_SCHEMA_NS_URI);
    }

    /**
     * Set the error handler
     * @param handler the error handler to be used for reporting errors, overriding the system
     * default error handler
     */

    public void setErrorHandler(ErrorHandler handler) {
        // The handler is wrapped as an ErrorListener on the shared configuration, so it also
        // receives schema compilation errors.
        config.setErrorListener(new ValidatorImpl.ErrorListenerWrappingErrorHandler(handler));
    }

    /**
     * Get the error handler
     * @return the error handler in use
     */

    public ErrorHandler getErrorHandler() {
        // Returns null when the listener was installed other than through setErrorHandler().
        if (config.getErrorListener() instanceof ValidatorImpl.ErrorListenerWrappingErrorHandler) {
            return ((ValidatorImpl.ErrorListenerWrappingErrorHandler)config.getErrorListener()).getErrorHandler();
        } else {
            return null;
        }
    }

    /**
     * Set the resource resolver for the service
     * @param resourceResolver the resource resolver
     */

    public void setResourceResolver(LSResourceResolver resourceResolver) {
        // Installed both as the general URI resolver and as the schema resolver, so documents and
        // schema documents are fetched through the same resolver.
        config.setURIResolver(new URIResourceResolver(resourceResolver));
        config.setSchemaURIResolver(new LSSchemaResolver(resourceResolver));
    }

    /**
     * Get the resource resolver that was set using setResourceResolver(), or null
     * if no resolver was set
     * @return the resolver registered with setResourceResolver()
     */
    
    public LSResourceResolver getResourceResolver() {
        URIResolver r = config.getURIResolver();
        if (r instanceof URIResourceResolver) {
            return ((URIResourceResolver)r).getLSResourceResolver();
        } else {
            return null;
        }
    }

    /**
     * Create a schema from a source document
     * @param sources Array of {@link Source}s to be used as input
     * @return the resulting schema
     * @throws SAXException for example if there is a conflict between multiple definitions of the same element.
     */

    public Schema newSchema(Source[] sources) throws SAXException {
        try {
            for (int i=0; i<sources.length; i++) {
                config.addSchemaSource(sources[i]);
            }
        } catch (SchemaException e) {
            throw new SAXException(e);
        }
        // The result wraps the configuration's super schema, which covers every schema loaded into
        // this factory so far, not only these sources.
        return new SchemaReference(config.getSuperSchema());
    }

    /**
     * Create a Schema without specifying any external schema document. This enables a Validator to be
     * created that operates by using xsi:type and xsi:schemaLocation/xsi:noNamespaceSchemaLocation
     * causing schema components to be loaded from external documents.
     * @return the resulting Schema object
     * @throws SAXException never
     */

    public Schema newSchema() throws SAXException {
        return new SchemaReference(config.getSuperSchema());
    }

    /**
     * Get a property of this SchemaFactory
     * @param name the name of the property
     * @return the value of the property
     * @throws SAXNotSupportedException if the configuration rejects the property name
     */

    public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
        try {
            return config.getConfigurationProperty(name);
        } catch (IllegalArgumentException err) {
            // An unknown name is reported as not supported rather than not recognized.
            throw new SAXNotSupportedException(err.getMessage());
        }
    }

    /**
     * Set a property of this SchemaFactory
     * @param name the name of the property
     * @param value the value of the property
     * @throws SAXNotSupportedException if the configuration rejects the property name or value
     */

    public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
        try {
            config.setConfigurationProperty(name, value);
        } catch (IllegalArgumentException err) {
            throw new SAXNotSupportedException(err.getMessage());
        }
    }

    public Configuration getConfiguration() {
        return config;
    }
}
