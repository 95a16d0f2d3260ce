package com.welromex.sdoc;

import com.welromex.schema.PreparedSchema;
import com.welromex.schema.UserComplexType;

import java.util.Arrays;
import java.util.StringTokenizer;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Err;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.QNameException;
import net.sf.saxon.om.XMLChar;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.tree.ElementWithAttributes;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;

/**
 * This abstract class represents an element in a compiled xsd:schema document.
 * The tree structure is inherited from Saxon's tree implementation, so the
 * parent/child relationships are the same. The element needs properties, methods,
 * and a means of construction that are specialized to their function in the
 * xs:schema document; that is what is provided here.
 */

public abstract class SchemaElement extends ElementWithAttributes {

    private SchemaNodeFactory factory;
    private int lineNumber;

    /**
     * Values for the mode argument of getNameCode and getFingerprint.
     */
    public static final int USE_DEFAULT_NS = 0;
    public static final int REQUIRE_TARGET_NS = 1;
    public static final int REQUIRE_NULL_NS = 2;

    /**
     * Ask whether this node is a top-level component of the schema or not
     * @return true if the parent of this node is an xs:schema or xs:redefine element
     */

    protected boolean isTopLevel() {
    	// Children of xs:redefine count as top-level too, so redefined components are handled as
    	// global ones.
    	NodeInfo parent = getParent();
    	return parent instanceof XSDSchema || parent instanceof XSDRedefine;
    }

    /**
     * Set the SchemaNodeFactory (which registers ID values as they are allocated)
     */

    public void setSchemaNodeFactory(SchemaNodeFactory factory) {
        this.factory = factory;
    }

    /**
     * Get the SchemaNodeFactory for this schema processing
     */

    public SchemaNodeFactory getSchemaNodeFactory() {
        return factory;
    }
    
	public void setLineNumber(int lineNumber) {
    	this.lineNumber = lineNumber;
    }

    public int getLineNumber() {
    	return lineNumber;
    }

    /**
     * Process all the attributes of the schema element and all its descendant elements.
     */

    public void processAllAttributes() throws SchemaException {
    	// Pre-order: this element's attributes are processed before those of any descendant.
    	prepareAttributes();
    	AxisIterator kids = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo) kids.next();
            if (child == null) break;
            if (child instanceof SchemaElement) ((SchemaElement)child).processAllAttributes();
        }
    }

    /**
	 * Process the attributes of this element of the schema.
     */

    public abstract void prepareAttributes() throws SchemaException;

    /**
     * Check that no attributes in no namespace are present apart from those listed
     * @param allowed Sorted array of the local names of permitted attributes on this element.
     */

    public void allowAttributes(AttributeCollection attributeList, String[] allowed) throws SchemaException {
        // Attributes in a namespace are always permitted; only no-namespace names are checked.
        // allowed must be sorted ascending, or binarySearch may miss entries.
        for (int i = 0; i < attributeList.getLength(); i++) {
            if ("".equals(attributeList.getURI(i)) &&
                    Arrays.binarySearch(allowed, attributeList.getLocalName(i))<0) {
                error("Attribute " + Err.wrap(attributeList.getLocalName(i), Err.ATTRIBUTE)
                        + " is not allowed on element " + Err.wrap(getDisplayName(), Err.ELEMENT));
            }
        }
    }

    /**
     * Check that a required attribute is present
     */

    public void requireAttribute(AttributeCollection attributeList, String name) throws SchemaException {
        // Only the no-namespace attribute counts; a prefixed attribute with the same local name
        // does not satisfy the requirement.
        if (attributeList.getValue("", name) == null) {
            missingAttribute(name);
        }
    }

    /**
     * Validate this node and all its descendants.
     */

    public void validateSubtree() throws SchemaException {
        // The text check and this element's own rules run before its children, and postValidate
        // runs only after the whole subtree has been validated.
        checkNoTextNodes();
        validate();
        validateChildren();
        postValidate();
    }

    /**
     * Check that there are no text node children.
     */

    private void checkNoTextNodes() throws SchemaException {
        AxisIterator kids = iterateAxis(Axis.CHILD);
        // The error is attached to the nearest preceding element child, or to this element when
        // the text comes before any element child.
        SchemaElement node = this;
        while (true) {
            NodeInfo child = (NodeInfo) kids.next();
            if (child == null) break;
            if (child instanceof SchemaElement) node = (SchemaElement)child;
            if (child.getNodeKind() == Type.TEXT) {
                node.error("Character data is not allowed as a child of " + Err.wrap(getDisplayName()));
            }
        }
    }

    /**
     * Validate the children of this element, recursively
     */

    protected void validateChildren() throws SchemaException {
        AxisIterator kids = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo) kids.next();
            if (child == null) break;
            if (child instanceof SchemaElement) ((SchemaElement)child).validateSubtree();
        }
    }

    /**
     * Validate this node. DEFAULT METHOD. This does nothing, and is therefore suitable
     * for elements where there are no additional constraints beyond checking the
     * attribute list and the content model
     */

    public void validate() throws SchemaException {
    }

    /**
     * Method to be called after validation
     */

    public void postValidate() throws SchemaException {
    }

    /**
     * Get the xsd:schema element owning this component
     */

    public XSDSchema getXSDSchema() throws SchemaException {
        // Starts at this node, so an XSDSchema returns itself.
        NodeInfo node = this;
        do {
            if (node instanceof XSDSchema) return (XSDSchema)node;
            node = node.getParent();
        } while (node != null);
        throw new SchemaException("Node does not have an xs:schema ancestor");
    }

    /**
     * Mutable schema details object for building XML Schema component definitions
     */

    public PreparedSchema getSchema() throws SchemaException {
        return getXSDSchema().getSchema();
    }

    /*@NotNull*/
    public UserComplexType getContainingComplexType() throws SchemaException {
        // Starts from the parent, so an xs:complexType finds the enclosing one, not itself.
        NodeInfo node = getParent();
        while(true) {
            if (node instanceof XSDComplexType) {
                return ((XSDComplexType)node).getComplexType();
            } else if (node == null) {
                throw new SchemaException("Found " + Err.wrap(getDisplayName()) + " with no xs:complexType ancestor");
            } else {
                node = node.getParent();
            }
        }
    }

    /**
     * Get the containing simple type.
     *
     * @return the appropriate SimpleTypeDefinition object
     * @throws SchemaException if there is no xs:simpleType ancestor
     */

    /*@NotNull*/
    public SimpleTypeDefinition getContainingSimpleType() throws SchemaException {
        // As above, the search begins at the parent, not at this element.
        NodeInfo node = getParent();
        while(true) {
            if (node instanceof XSDSimpleType) {
                return ((XSDSimpleType)node).getSimpleTypeDefinition();
            } else if (node == null) {
                throw new SchemaException("Found " + Err.wrap(getDisplayName()) + " with no xs:simpleType ancestor");
            } else {
                node = node.getParent();
            }
        }
    }

    /**
     * Report a validation error
     */

    public void error(String message) throws SchemaException {
        SchemaException err = new SchemaException(message, this);
        ErrorListener listener = getDocumentRoot().getConfiguration().getErrorListener();
        try {
            // The count is raised before reporting, so SchemaDocument.validate still fails when
            // the listener returns without throwing.
            getXSDSchema().incrementErrorCount();
        } catch (SchemaException e) {
            throw new IllegalStateException("Schema document contains no xs:schema element. Problem occurred while reporting error: " + message);
        }
        // With no ErrorListener the first error ends processing; with one, processing goes on
        // unless fatalError throws, and whatever it throws reaches the caller as a
        // SchemaException.
        if (listener == null) {
            throw err;
        } else {
            try {
                listener.fatalError(err);
            } catch (TransformerException e) {
                if (e instanceof SchemaException) {
                    throw (SchemaException)e;
                } else {
                    throw new SchemaException(e);
                }
            }
        }
    }

    /**
     * Report a warning
     */

    public void warning(String message) {
        SchemaException err = new SchemaException(message, this);
        ErrorListener listener = getDocumentRoot().getConfiguration().getErrorListener();
        try {
			// Exceptions from the listener are discarded, so a warning never stops processing.
			listener.warning(err);
		} catch (TransformerException e) {
			// no action
		}
    }


    /**
     * Get the fingerprint corresponding to the name of an xs:schema component referenced within some
     * schema component.
     * @param name the name of the component, which may be a lexical QName
     * @param nsMode how the namespace is determined, as for {@link #getNameCode}
     * @return the fingerprint.
     * @throws SchemaException if the name cannot be resolved
     */

    protected int getFingerprint(/*@NotNull*/ String name, int nsMode) throws SchemaException {
        // Masking with FP_MASK drops the prefix part of the name code, so one name written with
        // different prefixes gives one fingerprint.
        return getNameCode(name, nsMode)  & NamePool.FP_MASK;
    }

    /**
     * Get the name code corresponding to the name of an xs:schema component referenced within some
     * schema component.
     * <p/>
     * The <code>mode</code> parameter indicates how the treatment of the namespace can be varied.
     * <p/>
     * @param name the name of the component, which may be a lexical QName
     * @param mode USE_DEFAULT_NS - use the in-scope namespace for the prefix, or the default namespace if there is
     *             no prefix (the target namespace for a chameleon schema); the namespace must be the
     *             target namespace, an imported namespace, or the XML Schema namespace
     *             REQUIRE_TARGET_NS - apply the target namespace of the containing schema (no prefix allowed)
     *             REQUIRE_NULL_NS - apply the null namespace (no prefix allowed)
     * @return the name code
     * @throws SchemaException if the name cannot be resolved
     */

    protected int getNameCode(/*@NotNull*/ String name, int mode) throws SchemaException {
        try {
            XSDSchema schema = getXSDSchema();
            String[] parts = getConfiguration().getNameChecker().getQNameParts(name);
            String uri = null;
            if (parts[0].equals("")) {
                if (mode == USE_DEFAULT_NS) {
                    InscopeNamespaceResolver resolver = new InscopeNamespaceResolver(this);
                    // A chameleon schema takes the target namespace only when no default namespace
                    // is in scope.
                    uri = resolver.getURIForPrefix("", true);
                    if ("".equals(uri) && schema.isChameleon()) {
                        uri = schema.getTargetNamespace();
                    }
                } else if (mode == REQUIRE_TARGET_NS) {
                    uri = schema.getTargetNamespace();
                } else if (mode == REQUIRE_NULL_NS) {
                    uri = "";
                }
            } else if (mode == REQUIRE_TARGET_NS || mode == REQUIRE_NULL_NS) {
                throw new SchemaException("No namespace prefix is allowed in this name " + Err.wrap(name));
            } else {
                InscopeNamespaceResolver resolver = new InscopeNamespaceResolver(this);
                uri = resolver.getURIForPrefix(parts[0], true);
            }
            if (uri == null) {
                throw new SchemaException("Undeclared namespace prefix in " + Err.wrap(name));
            }
            // Only USE_DEFAULT_NS limits which namespaces may be referenced: the target namespace, an
            // imported one, or the XML Schema namespace, which always passes.
            if (mode == USE_DEFAULT_NS &&
                    !schema.getTargetNamespace().equals(uri) &&
                    !schema.isImportedNamespace(uri) &&
                    !uri.equals("http://www.w3.org/2001/XMLSchema")) {
                throw new SchemaException("Cannot reference schema components in " +
                    ("".equals(uri) ? "the null namespace" : ("namespace " + uri)) +
                    " as it has not been imported");
            }
            // The prefix is kept in the name code; callers that need a prefix-independent value
            // use getFingerprint.
            return getNamePool().allocate(parts[0], uri, parts[1]);
        } catch (QNameException e) {
            // QName syntax errors from getQNameParts reach the caller as a SchemaException.
            throw new SchemaException(e.getMessage());
        }
    }

    /**
     * Report the fact that an illegal element appears as a child of this element
     */

    public void illegalElement(NodeInfo child) throws SchemaException {
        // Text children are not reported here; checkNoTextNodes reports them during
        // validateSubtree.
        if (child.getNodeKind() == Type.TEXT) {
            return;
        }
        // An XSDSchema child, and any non-schema element, is reported at this element; other
        // SchemaElement children report at their own location.
        if (child instanceof XSDSchema) {
            error("Element " + Err.wrap(child.getDisplayName(), Err.ELEMENT) +
                    " is not allowed as a child of " + Err.wrap(getDisplayName(), Err.ELEMENT));
        } else {
            if (child instanceof SchemaElement) {
                ((SchemaElement) child).error(
                    "Element " + Err.wrap(child.getDisplayName(), Err.ELEMENT) +
                            " is not allowed as a child of " + Err.wrap(getDisplayName(), Err.ELEMENT));
           } else {
                error("Element " + Err.wrap(child.getDisplayName(), Err.ELEMENT) +
                        " is not allowed as a child of " + Err.wrap(getDisplayName(), Err.ELEMENT));
            }
        }
    }

    /**
     * Report the fact that an element appears more than once when only one occurrence
     * is allowed
     */

    public void duplicateElement(String child) throws SchemaException {
        error("Only one " + Err.wrap(child, Err.ELEMENT) +
                " is allowed as a child of " + Err.wrap(getDisplayName(), Err.ELEMENT));
    }

    /**
     * Report the fact that a components (e.g. complex type, or global element) is defined more than once
     */

    public void duplicate(String type, String name) throws SchemaException {
        error("The schema already contains " + indefiniteArticle(type, "a") + ' ' + type + " named " + Err.wrap(name));
    }

    /**
     * Report the fact that elements A and B must not both appear within the same parent element
     */

    public void mutuallyExclusive(String A, String B) throws SchemaException {
        // The same name given twice is reported with the duplicateElement message instead.
        if (A.equals(B)) {
            duplicateElement(A);
        } else {
            error("The " + Err.wrap(A, Err.ELEMENT) + " and " + Err.wrap(B, Err.ELEMENT) +
                    " elements must not both appear as children of the same " +
                    Err.wrap(getDisplayName(), Err.ELEMENT));
        }
    }

    /**
     * Report the fact that the element A must not appear if attribute B is present
     */

    public void mutuallyExclusiveElementAndAttribute(String A, String B) throws SchemaException {
        error(indefiniteArticle(A, "A") + ' ' + Err.wrap(A, Err.ELEMENT) +
                " element must not appear as a child of " +
                indefiniteArticle(getDisplayName(), "a") + ' ' + Err.wrap(getDisplayName(), Err.ELEMENT) +
                " with " + indefiniteArticle(B, "a") + ' ' +
                Err.wrap(B, Err.ATTRIBUTE) + " attribute");
    }

    /**
     * Report the fact that attributes A and B must not both appear within the same parent element
     */

    public void mutuallyExclusiveAttributes(String A, String B) throws SchemaException {
        error("The " + Err.wrap(A, Err.ATTRIBUTE) + " and " + Err.wrap(B, Err.ATTRIBUTE) +
                " attributes must not both appear on the same " +
                Err.wrap(getDisplayName(), Err.ELEMENT));
    }

    public void checkMutuallyExclusiveAttributes(String A, String B) throws SchemaException {
        AttributeCollection atts = getAttributeList();
        // Both checks look at no-namespace attributes only.
        if (atts.getValue("", A) != null && atts.getValue("", B) != null) {
            mutuallyExclusiveAttributes(A, B);
        }
    }

    /**
     * Report the fact that element A must come before element B
     */

    public void mustPrecede(String A, String B) throws SchemaException {
        error("The " + Err.wrap(A, Err.ELEMENT) + " must come before the " + Err.wrap(B, Err.ELEMENT) + " element");
    }

    /**
     * Report the fact that element A must appear as the first child of its parent
     */

    public void mustBeFirstElement(String A) throws SchemaException {
        error(indefiniteArticle(A, "A") + ' ' + Err.wrap(A, Err.ELEMENT) + " is allowed only as the first child of " +
                Err.wrap(getDisplayName(), Err.ELEMENT));
    }

    public String indefiniteArticle(String itemType, String article) {
        String a = article;
        if ("aeiouAEIOU".indexOf(itemType.charAt(0))>=0) a += "n";
        return a;
    }

    /**
     * Report the fact that the element A must appear as the last child of its parent
     */

    public void mustBeLastElement(String A) throws SchemaException {
        error(indefiniteArticle(A, "A") + ' ' + Err.wrap(A, Err.ELEMENT) + " is allowed only as the last child of " +
                Err.wrap(getDisplayName(), Err.ELEMENT));
    }

    /**
     * Report the fact that the attribute A of this element contains the invalid value B
     */

    public void invalidAttributeValue(String A, String B, String message) throws SchemaException {
        String buff = "The value " + Err.wrap(B, Err.VALUE) + " is not valid for the " +
                Err.wrap(A, Err.ATTRIBUTE) + " attribute of " +
                Err.wrap(getDisplayName(), Err.ELEMENT);
        // With a null message only the standard text is reported; otherwise the message follows
        // after a full stop.
        if (message != null) {
            buff += ". ";
            buff += message;
        }
        error(buff);
    }

    /**
     * Report the fact that a required attribute of this element is missing
     */

    public void missingAttribute(String A) throws SchemaException {
        error("The required attribute " + Err.wrap(A, Err.ATTRIBUTE) + " is missing from the " +
                Err.wrap(getDisplayName(), Err.ELEMENT) + " element");
    }

    /**
     * Report the fact that a required element is missing
     */

    public void missingChildElement(String A) throws SchemaException {
        error("The " + Err.wrap(getDisplayName(), Err.ELEMENT) + " element must have a child " +
                Err.wrap(A, Err.ELEMENT) + " element");
    }


	/**
     * Method to split a list of words, which form one of the values of a
     * block, blockDefault, final, or finalDefault attribute.
     * @param attribute Name of the attribute (for use in reporting errors)
     * @param value List of values encountered : words separated by whitespace
     * @param legal Bitmap of values that are allowed for this attribute
     * @return The bitmap representing the valid subset of values found in the input
     * @throws SchemaException if invalid values were found
     */

    public int parseFinalOrBlock(String attribute, String value, int legal)
    throws SchemaException {

        // "#all", with surrounding whitespace allowed, stands for every value that is legal here.
        if (value.trim().equals("#all")) return legal;

    	// Tokens are whitespace-separated and OR-ed together as bits. Repeated words change nothing,
    	// and an empty value gives 0.
    	int total = 0;
        StringTokenizer st = new StringTokenizer(value);

        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            int d = 0;
            if (token.equals("union")) {
            	d = SchemaType.DERIVATION_UNION;
            } else if (token.equals("list")) {
            	d = SchemaType.DERIVATION_LIST;
            } else if (token.equals("restriction")) {
            	d = SchemaType.DERIVATION_RESTRICTION;
            } else if (token.equals("extension")) {
            	d = SchemaType.DERIVATION_EXTENSION;
            } else if (token.equals("substitution")) {
            	d = SchemaType.DERIVE_BY_SUBSTITUTION;
            } else {
                // After an unknown word, 0 is returned if the listener lets error() return, so
                // none of the value takes effect.
                error("Invalid " + Err.wrap(attribute, Err.ATTRIBUTE) + " value " + Err.wrap(token, Err.VALUE));
                return 0;
            }
            // A known word whose bit lies outside legal is rejected.
            if ((d & ~legal) != 0) {
                error("The " + Err.wrap(attribute, Err.ATTRIBUTE) + " value " +
                      Err.wrap(token, Err.VALUE) + " is not allowed here");
                return 0;
            }
            total |= d;
            
        }
        return total;

    }


    /**
     * Register the id value if there is one.
     * @throws SchemaException
     */

    public void processId() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        String av = atts.getValue("", "id");
        if (av != null) {
            // registerId returns the problem instead of throwing it, so the locator is set to this
            // element before it is thrown.
            SchemaException err = getSchemaNodeFactory().registerId(av, this);
            if (err != null) {
            	err.setLocator(this);
            	throw err;
            }
        }
    }


    /**
     * Allocate a name code to an anonymous type, registering its name in the name pool.
     * @return the allocated name code
     */

    protected int allocateAnonymousTypeCode() {

        // The anonymous type is allocated a QName to enable it to be dynamically identified,
        // using a fixed prefix and a dedicated URI

        // Create local part
        // Assume system id + line number uniquely identifies this complex type

        // Get containing global element or type

        AxisIterator kids = iterateAxis(Axis.PRECEDING_OR_ANCESTOR, NodeKindTest.ELEMENT);
        // Reduce the system ID to its last path segment.
        String schemaFile = getSystemId();
        while (true) {
            int slash = schemaFile.indexOf('/');
            if (slash <= 0)
                break;
            if (slash == schemaFile.length() - 1) {
                schemaFile = schemaFile.substring(0, slash);
            } else { // retain the file/dir part
                schemaFile = schemaFile.substring(slash + 1);
            }
        }
        // A result that is not a valid NMTOKEN is replaced by a hash code, so the name stays
        // usable as part of a local name; different files may then share a hash.
        if (!XMLChar.isValidNmtoken(schemaFile)) {
            schemaFile = "module"+schemaFile.hashCode();
        }

        String globalName = "";
        int count = 0;
        // Walk back through preceding and ancestor elements to the first top-level one; count ends
        // as the number of steps taken, including the null step that ends an unsuccessful search.
        while (true) {
            SchemaElement element = (SchemaElement) kids.next();
            count++;
            if (element == null) {
                break;
            } else if (element.isTopLevel()) {
            	globalName = element.getAttributeList().getValue("", "name");
            	// A top-level element without a name contributes an empty string.
            	if (globalName == null) globalName = "";
                break;
            }
        }

        String localName =
                globalName + "_anonymous_type_" + count +
                "_at_line_" + this.getLineNumber() +
                "_of_" + schemaFile;

        // Every anonymous type name is allocated under this one prefix and namespace.
        return getNamePool().allocate("anon", "http://ns.welromex.com/anonymous-type", localName);

    }
}
