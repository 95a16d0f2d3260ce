package com.welromex;

import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaReference;
import com.welromex.sdoc.SchemaDocument;
import com.welromex.sdoc.SchemaDocumentManager;
import com.welromex.sdoc.SchemaReader;
import com.welromex.validate.SchemaAwareConfiguration;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.TransformerFactoryImpl;

/**
* A SchemaAwareTransformerFactory may be used to prepare schemas, which may then be used in
* subsequent transformations
*/

public class SchemaAwareTransformerFactory extends TransformerFactoryImpl {

    /**
     * Replaces the inherited configuration with a SchemaAwareConfiguration, so schemas prepared by
     * addSchema live in the same configuration this factory uses.
     */
    public SchemaAwareTransformerFactory() {
        setConfiguration(new SchemaAwareConfiguration());
    }


     /**
     * addSchema is a method specific to the SchemaAwareTransformerFactory: it
     * prepares a schema and adds it to the factory's configuration.
     */

     public void addSchema(Source schemaSource) throws TransformerException {

         Configuration config = getConfiguration();
         SchemaDocument schemaDocument = SchemaReader.read(
                 schemaSource,
                 config.makePipelineConfiguration(),
                 new SchemaDocumentManager(),
                 null);

         // Schema errors go to the factory's error listener. If validate throws, nothing is added
         // to the configuration.
         PreparedSchema schema = schemaDocument.validate(getErrorListener());
         config.addSchema(new SchemaReference(schema));
     }


}
