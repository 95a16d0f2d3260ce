package com.welromex.schema;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.type.SchemaException;

/**
* An IdentityConstraint object represents a key, unique, or keyref construct in the schema.
 */
public abstract class IdentityConstraint extends SchemaStructure implements UserSchemaComponent {

    private String _name = null;
    private IdentitySelector selector = null;
    private List fields = null;
    private int fingerprint;


    protected IdentityConstraint(String name)
        throws SchemaException {

        setName(name);
        fields = new ArrayList(3);
    }

    public void addField(IdentityField field) {
        if (field != null) fields.add(field);
    }

    public Iterator iterateFields() {
        return fields.iterator();
    }

    /**
     * Get the list of IdentityFields
     *
     * @return the list of fields
     */

    public List getFields() {
        return fields;
    }

    public String getName() {
        return _name;
    }

    public IdentitySelector getSelector() {
        return selector;
    }

    public void setName(String name) throws SchemaException {
        if (name == null) {
            throw new SchemaException("The name of an IdentityConstraint must not be null.");
        }
        _name = name;
    }

    public void setSelector(IdentitySelector selector) throws SchemaException {
        this.selector = selector;
    }

    /**
     * Set the fingerprint corresponding to the name of this IdentityConstraint
     */

    public void setFingerprint(int fp) {
        fingerprint = fp;
    }

    /**
     * Get the fingerprint corresponding to the name of this IdentityConstraint
     */

    public int getFingerprint() {
        return fingerprint;
    }

    /**
     * Bind references to the Constraint
     * IdentityConstraints have no cross-references
     * @param schema
     * @throws net.sf.saxon.type.SchemaException
     */
    public boolean fixup(PreparedSchema schema) throws SchemaException {
        setFixupStatus(VALIDATED);
        return true;
    }

    public boolean validate(PreparedSchema schema)
        throws SchemaException {

        String msg = null; // error message, if any

        if (!schema.getConfiguration().getNameChecker().isValidNCName(_name)) {
            msg = "The name of an IdentityConstraint must be an NCName.";
        } else {
            if (selector == null) {
                msg = "Selector for IdentityConstraint cannot be null.";
            } else {
                if (fields.size() < 1) {
                    msg = "There must be at least one field in an identity constraint.";
                }
            }
        }

        if (msg != null) {
            schema.error(msg, this);
            return false;
        }
        return true;
    }


}
