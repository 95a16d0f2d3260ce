package com.welromex.schema;

import java.util.Iterator;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.type.SchemaException;

/**
 * Implements the XML Schema notation definition
 */
public class Notation extends SchemaStructure implements UserSchemaComponent {

    /**
     * Name of the notation (an NCName)
     */
    private String name = null;

    private int fingerprint;

/**
 * Remember the SystemID of the notation
 */
    private String notationSystemId;

/**
 * Remember the PublicID of the notation
 */
    private String notationPublicId;



    /**
     * Create a new schema notation
     *
     * @param _schema a PreparedSchema
     * @param loc     a locator
     */
    public Notation(PreparedSchema _schema, SourceLocator loc) {
        super();
        setSchema(_schema);
        setLocator(loc);
    }


    /**
     * Set the name of the notation
     *
     * @param s the name of the notation
     */

    public void setName(String s) {
        name = s;
    }

    public void setFingerprint(int fp) {
        fingerprint = fp;
    }

    public int getFingerprint() {
        return fingerprint;
    }

/**
 * Set the notation SystemId.
 * @param id 
 */
public void setNotationSystemId(String id) {
	notationSystemId = id;
}

public void setNotationPublicId(String id) {
	notationPublicId = id;
}

public String getNotationSystemId() {
	return notationSystemId;
}

public String getNotationPublicId() {
	return notationPublicId;
}


    /**
     * Get the name of the Notation
     *
     * @return the name of the Notation
     */

    public String getName() {
        return name;
    }

    /**
     * Check local validity (if any).
     */

    public boolean validate(PreparedSchema thisPreparedSchema) throws SchemaException {
        return true;
    }

    /**
     * Resolve any references not yet done at validation time
     * @param thisPreparedSchema
     */

    public boolean fixup(PreparedSchema thisPreparedSchema) throws SchemaException {
        // A notation refers to no other components, so fixup is complete straight away.
        setFixupStatus(VALIDATED);
        return true;
    }

    /**
     * Iterate over the components of the schema (null in this case)
     */

    public Iterator getContainedComponents() {
        return null;
    }

    /**
     * Iterate over references to other schema components (null in this case)
     */

    public Iterator getComponentReferences() {
        return null;
    }
}
