/*
 * Compiles an xs:field or xs:selector child of an identity constraint. @xpath is parsed with a
 * static context that resolves prefixes from the namespaces in scope on this node. The result is
 * wrapped in an IdentityField or an IdentitySelector, chosen by the local name, so after
 * prepareAttributes exactly one of the two getters returns non-null.
 */
package com.welromex.sdoc;

import com.welromex.schema.IdentityField;
import com.welromex.schema.IdentitySelector;
import com.welromex.schema.PathSelection;
import com.welromex.schema.SchemaStructure;
import com.welromex.schema.Selection;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.IndependentContext;
import net.sf.saxon.trans.StaticError;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

/**
 * Compiles a field or selector declaration within an identity constraint. This
 * may contain xs:annotation
 */
public class XSDFieldOrSelector extends AnnotationParent {

    /**
     * Holds either an IdentityField or an IdentitySelector; the getters tell them apart with
     * instanceof.
     */
    private SchemaStructure fieldOrSelector = null;

    public void prepareAttributes() throws SchemaException {

        boolean field = getLocalPart().equals("field");
        AttributeCollection atts = getAttributeList();

        allowAttributes(atts, new String[]{"id", "xpath"});

        String xpath = atts.getValue("", "xpath");

        if (xpath == null) {
            missingAttribute("xpath");
            // A missing @xpath is reported and '.' is parsed instead, so a component is still
            // built.
            xpath = ".";
        }

        XPathStaticContext env = new XPathStaticContext(this, getConfiguration());
        Selection selection = null;

        try {
            // The field flag tells the parser whether the expression is a field or a selector.
            selection = new SelectionParser().parseSelector(xpath, env, field);
        } catch (XPathException err) {
            error(err.getMessage());
            // On a parse error an empty path selection takes the place of the parsed one, so
            // compilation can go on.
            NodeTest[] p = new NodeTest[0];
            selection = new PathSelection(p, false, null);
        }
        processId();

        if (field) {
            // The stored expression text is the @xpath value, or '.' when the attribute was
            // missing.
            fieldOrSelector = new IdentityField(xpath);
            ((IdentityField) fieldOrSelector).setSelection(selection);
        } else {
            fieldOrSelector = new IdentitySelector(xpath);
            ((IdentitySelector) fieldOrSelector).setSelection(selection);
        }

    }

    /**
     * @return the field, or null if this is a selector
     */
    /*@Nullable*/
    public IdentityField getIdentityField() {
        if (fieldOrSelector instanceof IdentityField) {
            return (IdentityField) fieldOrSelector;
        } else {
            return null;
        }
    }


    /*@Nullable*/
    public IdentitySelector getIdentitySelector() {
        if (fieldOrSelector instanceof IdentitySelector) {
            return (IdentitySelector) fieldOrSelector;
        } else {
            return null;
        }
    }


    private static class XPathStaticContext extends IndependentContext {

        private final XSDFieldOrSelector fs;

        public XPathStaticContext(XSDFieldOrSelector fs, Configuration config) {
            super(config);
            this.fs = fs;
        }

        /**
         * Get the URI for a prefix, using the namespaces in scope on the field or selector element
         */

        public String getURIForPrefix(String prefix) throws XPathException {
            String uri = new InscopeNamespaceResolver(fs).getURIForPrefix(prefix, true);
            if (uri == null) {
                // An undeclared prefix fails the parse with a StaticError, which prepareAttributes
                // catches as an XPathException and reports.
                throw new StaticError("Prefix " + prefix + " has not been declared");
            }
            return uri;
        }
    }


}
