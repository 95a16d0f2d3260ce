/*
 * Per-load bookkeeping for schema documents, keyed by system ID: a cache of documents already
 * read, the set still being read, and the pipeline configuration they share. A reader is expected
 * to call setBeingRead before reading a document and markAsRead once it is done.
 */
package com.welromex.sdoc;

import java.util.HashMap;
import java.util.HashSet;

import net.sf.saxon.event.PipelineConfiguration;

/**
 * A SchemaDocumentManager keeps track of the schema documents read while one schema is loaded,
 * by system ID: those already read, so that a document reached twice is read only once, and
 * those still being read, so that a document reached again through its own includes or imports
 * is not read recursively. It also holds the pipeline configuration that they are read with.
 */

public class SchemaDocumentManager {

    private HashMap schemaCache = new HashMap(20);
    /**
     * Holds system IDs between setBeingRead and markAsRead; only markAsRead removes an entry.
     */
    private HashSet beingRead = new HashSet(20);
    private PipelineConfiguration pipe;

    /**
     * Get the schema document already read from a given system ID
     * @return the xs:schema element of the document, or null if it has not been read
     */
    public XSDSchema getExistingSchemaDocument(String systemId) {
        return (XSDSchema)schemaCache.get(systemId);
    }

    public boolean isBeingRead(String systemId) {
        return beingRead.contains(systemId);
    }

    public void setBeingRead(String systemId) {
        beingRead.add(systemId);
    }

    /**
     * Record that the document with a given system ID has been read
     */
    public void markAsRead(String systemId, XSDSchema schema) {
        // Both steps together leave a finished system ID in the cache and no longer in the
        // being-read set; marking the same ID twice replaces the cached schema.
        beingRead.remove(systemId);
        schemaCache.put(systemId, schema);
    }

    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }
}
