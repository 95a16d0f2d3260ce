package com.welromex.schema;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * An object representing a reference to a named schema component such
 * as a type or an attribute declaration. A reference is created
 * during schema compilation, as a placeholder in place of a reference
 * to a component which has not yet been encountered. Once all components
 * have been read, the component reference becomes usable.
 */

public interface ComponentReference extends SourceLocator {

    /**
     * Returns the schema in which the reference appears.
     */
    public PreparedSchema getSchema ();

    /**
     * Attempt to resolve the component reference. If resolution
     * fails (typically because an uncompiled include or import has not
     * been followed up) do nothing, in anticipation that resolution
     * will be possible later. Otherwise, modify the handle to point directly
     * at the resolved resource.
     */

    public void tryToResolve(PreparedSchema container);

     /**
     * Determine whether the reference has been resolved.
     */

    public boolean isResolved ();

    /**
     * Get the resolved object referenced by this handle.
     *
     * @return the resolved schema component: although in practice this is
     *         always a schema type, it is typed here only as a SchemaComponent
     * @throws UnresolvedReferenceException
     *          if the reference cannot be resolved
     */

    public SchemaComponent getTarget() throws UnresolvedReferenceException;

    /**
     * Get the name fingerprint of the referenced object
     *
     * @return the fingerprint of the name by which the object is referenced
     */

    public int getFingerprint();

    /**
     * Get the symbol space of the reference
     *
     * @return the symbolic identity of the name space in which the name appears
     */

    public int getSymbolSpace();
}
