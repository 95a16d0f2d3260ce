/*
 * Contract for a watch on the document being validated. A watch reports its Selection, receives
 * the pipeline configuration, a namespace resolver and an origin depth, and supplies a Receiver
 * from activate; deactivate and close may throw XPathException.
 */
package com.welromex.validate;

import com.welromex.schema.Selection;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;

/**
* This interface is the one used for all watches on the document being validated.
*/

public interface Watch {

    public Selection getSelection();

    public void setPipelineConfiguration(PipelineConfiguration pipe);

    public void setNamespaceResolver(NamespaceResolver resolver);

    public void setOriginDepth(int depth);

    public int getOriginDepth();

    public Receiver activate() throws ValidationException;

    public void deactivate() throws XPathException;

    public void close() throws XPathException;

}
