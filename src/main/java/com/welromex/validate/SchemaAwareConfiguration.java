package com.welromex.validate;

import com.welromex.extra.ExtraFunctionLibrary;
import com.welromex.extra.OptimizerSA;
import com.welromex.extra.XQueryErrorListener;
import com.welromex.extra.XSLTErrorListener;
import com.welromex.ptree.PTreeEmitter;
import com.welromex.ptree.PTreeSource;
import com.welromex.schema.AttributeDecl;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaReference;
import com.welromex.sdoc.SchemaDocument;
import com.welromex.sdoc.SchemaDocumentManager;
import com.welromex.sdoc.SchemaReader;
import com.welromex.sdoc.StandardSchemaResolver;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.validation.Schema;
import javax.xml.validation.Validator;
import javax.xml.validation.ValidatorHandler;

import net.sf.saxon.Configuration;
import net.sf.saxon.Platform;
import net.sf.saxon.StandardErrorListener;
import net.sf.saxon.Version;
import net.sf.saxon.event.DocumentValidator;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.event.TreeReceiver;
import net.sf.saxon.expr.Optimizer;
import net.sf.saxon.functions.VendorFunctionLibrary;
import net.sf.saxon.instruct.DummyNamespaceResolver;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Validation;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.pattern.SubstitutionGroupTest;
import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInSchemaFactory;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SchemaURIResolver;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Whitespace;

/**
 * This is a Configuration adding schema-aware features: a registry of schemas by target namespace,
 * a superschema holding all their components, validation pipelines, and licence checks through a
 * PlatformVerifier.
 */
public final class SchemaAwareConfiguration extends Configuration {

    /**
    * The schemas added to this Configuration, indexed by target namespace. Created on first use.
    */
    private transient HashMap schemaCache = null;

    /**
     * The SuperSchema holding all schema components that are available for use during validation.
     */

    private transient PreparedSchema superSchema = new PreparedSchema(this);


	/**
	 * This defaults to the Java verifier and is replaced in setPlatform for the .NET platform.
	 */
	private PlatformVerifier verifier = new JavaVerifier();

    /**
    * The minimum and maximum occurrence limits used when compiling schemas
    */

    private int[] occurrenceLimits = new int[]{100, 250};

    /**
     * A list of namespaces that are not allowed to be used from within the current query or
     * stylesheet
     */

    private Set sealedNamespaces = new HashSet(20);

    /**
     * This is the fallback used by getSchemaURIResolver when no resolver has been set.
     */
    private SchemaURIResolver standardSchemaResolver = new StandardSchemaResolver(this);

    /**
    * Create a Configuration, using the Java PlatformVerifier
    */

    public SchemaAwareConfiguration() {
        init();

        setMultiThreading(true);
    }

    /**
     * The superclass is updated first, so getPlatform reflects the new platform. Only suffix "N"
     * replaces the verifier; any other suffix leaves the current one in place.
     */
    public void setPlatform(Platform p) {
        super.setPlatform(p);
        // load the corresponding PlatformVerifier
        String suffix = p.getPlatformSuffix();
        if (suffix.equals("N")) {
            verifier = new DotNetVerifier();
        }
    }


    public void supplyLicenseKey(BufferedReader in) {
        verifier.supplyLicenseKey(in);
    }

    /**
     * Results depend on whichever verifier setPlatform last left installed.
     */
    private String getFeature(String name) {
        return verifier.getFeature(name);
    }

    /**
     * Get the full name of the product. This includes a prefix, for example "Saxon-SA"
     */

    public String getProductTitle() {
        return "Saxon-SA " + Version.getProductVersion() + getPlatform().getPlatformSuffix() +
                " from Welromex";
    }

    /**
     * Determine whether this is the schema-aware version of the product
     *
     * @return true if this Configuration represents the schema-aware commercial product
     * @param hostLanguage XSLT, XQuery, or XSD
     */

    public final boolean isSchemaAware(int hostLanguage) {
        // Feature values are compared with "yes".equals, so a missing (null) feature simply counts
        // as not granted. Schema-Aware enables every host language; otherwise each language needs
        // its own feature.
        String sa = getFeature("Schema-Aware");
        if ("yes".equals(sa)) {
            // Allow schema-awareness across the board
            return true;
        }
        if (hostLanguage == Configuration.XSLT &&
                "yes".equals(getFeature("SAT"))){
            return true;
        }
        if (hostLanguage == Configuration.XQUERY &&
                "yes".equals(getFeature("SAQ"))){
            return true;
        }
        if (hostLanguage == Configuration.XML_SCHEMA &&
                "yes".equals(getFeature("SAV"))){
            return true;
        }
        return false;
    }

    /**
    * Display a message about the license being used
    */

    public void displayLicenseMessage() {
        verifier.displayLicenseMessage();
    }

    /**
     * The listener is created once and cached, but only for XQuery and XSLT. Other host languages
     * defer to the superclass on every call without caching. The recovery policy is copied when
     * the listener is created, and the cast requires both listener classes to be
     * StandardErrorListener subclasses.
     */
    public ErrorListener getErrorListener() {
        if (listener != null) {
            return listener;
        }
        if (getHostLanguage() == XQUERY) {
            listener = new XQueryErrorListener();
        } else if (getHostLanguage() == XSLT) {
            listener = new XSLTErrorListener();
        } else {
            return super.getErrorListener();
        }
        ((StandardErrorListener) listener).setRecoveryPolicy(recoveryPolicy);
        return listener;
    }

    /**
    * Set the minimum and maximum occurrence limits used when compiling schemas.
    * @param min the lower limit; must be at least 1; default 100
    * @param max the upper limit; must be greater than min; default 250
    */

    public void setOccurrenceLimits(int min, int max) {
        if (min < 1 || min >= max) {
            throw new IllegalArgumentException("Invalid occurrence limits: " +
                    "min<1 or max<min");
        }

        occurrenceLimits = new int[]{min, max};
    }

    /**
    * Get estimates of minimum and maximum occurrence limits.
    * @return an int array containing two elements, being the minimum and maximum occurrence
    * thresholds set using {@link #setOccurrenceLimits(int, int)}
    */

    public int[] getOccurrenceLimits() {
        return occurrenceLimits;
    }

    /**
     * A resolver set on the configuration takes precedence over the standard one.
     */
    public SchemaURIResolver getSchemaURIResolver() {
        SchemaURIResolver reso = super.getSchemaURIResolver();
        if (reso == null) {
            reso = standardSchemaResolver;
        }
        return reso;
    }

    /**
     * Read a schema into this Configuration
     * @param pipe the pipeline configuration used to locate the schema document
     * @param baseURI The base URI of the instruction writing the <xsl:import-schema> instruction,
     * used for resolving a relative URI in the schemaLocation attribute
     * @param schemaLocation The value of schemaLocation
     * @param expectedTargetNamespace the expected target namespace, or null if not checked
     * @return the target namespace of the schema
     */

    public String readSchema(PipelineConfiguration pipe, String baseURI, String schemaLocation, String expectedTargetNamespace)
    throws SchemaException {
        Source source = SchemaReader.getSource(baseURI, schemaLocation, pipe, expectedTargetNamespace);
        if (source == null) {
            throw new SchemaException("No schema could be loaded at location " + schemaLocation);
        }
        PreparedSchema schema = SchemaReader.read(source, makePipelineConfiguration(), new SchemaDocumentManager(),
                null).validate(getErrorListener());
        // A null expected namespace skips the check. The schema is read and validated before the
        // comparison, so a mismatch is reported only after a full read.
        if (expectedTargetNamespace != null && !expectedTargetNamespace.equals(schema.getTargetNamespace())) {
            throw new SchemaException("Schema at location " + schemaLocation +
                    " has target namespace \"" + schema.getTargetNamespace() +
                    "\" but requested namespace was \"" + expectedTargetNamespace + '"');
        }
        return schema.getTargetNamespace();
    }

    /**
    * Read a collection of schema documents referenced in the same xsl:import-schema declaration.
    */

    public void readMultipleSchemas(PipelineConfiguration pipe, String baseURI, List schemaLocations,
                                    String expectedTargetNamespace) throws SchemaException {
        String[] schemaLocationArray = new String[schemaLocations.size()];
        for (int i=0; i<schemaLocations.size(); i++) {
            schemaLocationArray[i] = (String)schemaLocations.get(i);
        }
        Source[] sources = SchemaReader.getSources(baseURI, schemaLocationArray, pipe, expectedTargetNamespace);
        PreparedSchema schema = null;
        boolean gotOne = false;
        SchemaException reported = null;
        // A source that fails with an IOException is only reported as a warning, and the loop
        // moves on to the next source. Any other SchemaException is held and thrown after the
        // loop, and only the last one is kept. A SchemaException thrown by the warning listener
        // propagates unchanged; any other TransformerException is wrapped.
        for (int i=0; i<sources.length; i++) {
            try {
                SchemaDocument nextDoc = SchemaReader.read(sources[i], makePipelineConfiguration(),
                        new SchemaDocumentManager(), null);
                gotOne = true;
                PreparedSchema nextSchema = nextDoc.getXSDSchema().getSchema();
                // The first schema read successfully is the base, and each later one is merged
                // into it in source order.
                if (schema == null) {
                    schema = nextSchema;
                } else {
                    schema = PreparedSchema.merge(schema, nextSchema);
                }
            } catch (SchemaException err) {
                if (err.getException() instanceof IOException) {
                    try {
                        getErrorListener().warning(err);
                    } catch (SchemaException fatal) {
                        throw fatal;
                    } catch (TransformerException terr) {
                        throw new SchemaException(terr);
                    }
                } else {
                    reported = err;
                }
            }
        }
        // The held error is checked before gotOne, so a real schema error takes precedence over
        // "No valid schema". gotOne stays false only when every source failed with an IOException
        // or there were no sources.
        if (reported != null) {
            throw reported;
        }
        if (!gotOne) {
            throw new SchemaException("No valid schema was found");
        }
        try {
            schema.validate(listener);
        } catch (ValidationException err) {
            schema.error(err.getMessage(), err.getLocator());
        }
        // The namespace is checked on the merged schema, not on each document.
        if (expectedTargetNamespace != null && !expectedTargetNamespace.equals(schema.getTargetNamespace())) {
            throw new SchemaException("Schema has target namespace \"" + schema.getTargetNamespace() +
                    "\" but requested namespace was \"" + expectedTargetNamespace + '"');
        }
    }

     /**
     * Read a schema document supplied as a node in a tree
     * @param root A node representing an xs:schema element node
     * @param expectedTargetNamespace the expected target namespace, for checking
     * @return the target namespace of the schema
     */

    public String readInlineSchema(NodeInfo root, String expectedTargetNamespace)
    throws SchemaException {
        PreparedSchema schema = SchemaReader.read(root, makePipelineConfiguration(), new SchemaDocumentManager(), null)
                .validate(getErrorListener());
        if (expectedTargetNamespace != null && !expectedTargetNamespace.equals(schema.getTargetNamespace())) {
            throw new SchemaException("Target namespace of imported schema does not match requested namespace");
        }
        return schema.getTargetNamespace();
    }

    /**
     * The schema is read, validated, and then registered, so a schema that fails validation is
     * never added.
     */
    public void addSchemaSource(Source schemaSource)
    throws SchemaException {
        PreparedSchema schema = SchemaReader.read(schemaSource, makePipelineConfiguration(), new SchemaDocumentManager(),
                null).validate(getErrorListener());
        addSchema(new SchemaReference(schema));
   }

    /**
    * Associate details of a schema with the Configuration. This ensures that all components of
    * each prepared schema will be available to schema-aware query and transformation.
    * @param schema an object representing a single (prepared) schema document
    */

    public synchronized void addSchema(Object schema) throws SchemaException {
        // The argument must be a SchemaReference or a ClassCastException is thrown. Adding the
        // superschema itself is skipped, so it is never copied into itself. A second schema for
        // the same namespace replaces the registry entry, but its components are added to the
        // superschema as well.
        PreparedSchema sd = ((SchemaReference)schema).getPreparedSchema();
        if (sd != superSchema) {
            if (schemaCache == null) {
                schemaCache = new HashMap(20);
            }
            schemaCache.put(sd.getTargetNamespace(), schema);
            sd.copyTo(superSchema);
        }
    }

    /**
     * Make a surrogate entry for this target namespace. Enables a target namespace to be
     * recognized as "included"
     */

    public synchronized void addSurrogateSchema(String targetNamespace) {
        // This replaces any existing entry for the namespace. Nothing is copied into the
        // superschema, so the namespace counts as imported without contributing components.
        if (schemaCache == null) {
            schemaCache = new HashMap(20);
        }
        schemaCache.put(targetNamespace, new SurrogateSchema());
    }

   /**
     * Get the schema registered for a target namespace.
     *
     * @param targetNamespace the target namespace of the schema to be retrieved
     * @return an object containing the compiled schema for the given target namespace,
     * or null if there is none
     */

    public Object getSchema(String targetNamespace) {
        if (schemaCache == null) {
            return null;
        }
        return schemaCache.get(targetNamespace);
    }

    /**
     * Remove a schema from the configuration
     */

    public synchronized void removeSchema(String targetNamespace) {
        if (schemaCache == null) {
            return;
        }
        // This removes only the registry entry. Components already copied into the superschema
        // stay there, so their declarations and types can still be found through the lookup
        // methods.
        schemaCache.remove(targetNamespace);
    }

    /**
     * Get the set of imported namespaces as a Set of Strings
     */

    public Set getImportedNamespaces() {
        if (schemaCache == null) {
            return Collections.EMPTY_SET;
        }
        // This returns the map's live key view, so later additions and removals show through it,
        // and removing a key through the view changes the registry.
        return schemaCache.keySet();
    }

    /**
    * Get the super-schema
    */

    public PreparedSchema getSuperSchema() {
        return superSchema;
    }

    /**
     * Specify that a particular namespace cannot be used from within the current query or
     * stylesheet.
     * @param uri the namespace URI to be sealed
     */

    public void sealNamespace(String uri) {
        sealedNamespaces.add(uri);
    }

    /**
     * Ask whether a namespace has been sealed.
     * @param uri the namespace URI
     * @return true if the namespace has been sealed
     */

    public boolean isSealedNamespace(String uri) {
        return sealedNamespaces.contains(uri);
    }

     public SchemaDeclaration getElementDeclaration(int fingerprint) {
        return superSchema.getElementDecl(fingerprint);
    }

    public SchemaDeclaration getAttributeDeclaration(int fingerprint) {
        return superSchema.getAttributeDecl(fingerprint);
    }

    public SchemaType getSchemaType(int fingerprint) {
        // low fingerprints may denote built-in types
        if (fingerprint < 1023) {
            SchemaType st = BuiltInSchemaFactory.getSchemaType(fingerprint);
            if (st != null) {
                return st;
            }
         }
        return superSchema.getType(fingerprint);
    }

    /**
     * Get a filter (stream receiver) that validates a document
     *
     * @param next   the Receiver to which events are forwarded after validation.
     * @param type   the required type of the top-level element, or null
     */

    public Receiver getDocumentValidator(Receiver next, String systemId,
                                         NamePool namePool, int validation,
                                         int stripspace, SchemaType type) {

        // Construct the validation pipeline. This consists of:
        //   DocumentValidator
        //   StartTagBuffer, which buffers the start tag information until attributes have been read
        //   XSIAttributeHandler
        //   ValidationStack
        //   ConstraintChecker
        //   IdValidator
        //   IgnorableWhitespaceStripper, present only when ignorable whitespace is to be stripped

        boolean isOutput = (validation & Validation.VALIDATE_OUTPUT) != 0;
        validation = validation & Validation.VALIDATION_MODE_MASK;

        // Stages are added working back from next: each new stage wraps the previous one, and the
        // last one created becomes the head returned.
        Receiver p = next;                  // p is the last element in the pipeline increasing distance from
                                            // document source event source

        if (validation != Validation.STRICT && validation != Validation.LAX && type == null) {
            // This is reached only when validation is neither strict nor lax and no type is
            // required. STRIP returns a lone StripValidator; every other such mode returns next
            // untouched.
            if (validation == Validation.STRIP) {
               // If validation is "strip" then we can't be sure the receiver includes a StripValidator
                StripValidator sv = new StripValidator();
                sv.setUnderlyingReceiver(next);
                sv.setSystemId(systemId);
                sv.setPipelineConfiguration(next.getPipelineConfiguration());
                return sv;
            }
            return next;
        }

        // Add any IgnorableWhitespaceStripper

        if (stripspace==Whitespace.UNSPECIFIED) stripspace = getStripsWhiteSpace();     // use the configuration default
        // The stripper sits nearest to next, so whitespace is removed after all validation stages
        // have seen the events.
        if (stripspace==Whitespace.IGNORABLE) {
            IgnorableWhitespaceStripper iws = new IgnorableWhitespaceStripper();
            iws.setUnderlyingReceiver(p);
            iws.setPipelineConfiguration(p.getPipelineConfiguration());
            p = iws;
        }

        // Create an ID Validator

        IdValidator iv = new IdValidator();
        iv.setUnderlyingReceiver(p);
        iv.setPipelineConfiguration(next.getPipelineConfiguration());

        // Create a ConstraintChecker

        ConstraintChecker cc = new ConstraintChecker();
        cc.setPipelineConfiguration(next.getPipelineConfiguration());
        cc.setUnderlyingReceiver(iv);

        // Create the Validation Stack

        ValidationStack vs = new ValidationStack(cc, validation, type, isOutput);
        vs.setPipelineConfiguration(next.getPipelineConfiguration());
        vs.setConstraintChecker(cc);

        // The error code depends on host language and, for XSLT, on whether validation is strict.
        // Other host languages get no code set here.
        if (next.getPipelineConfiguration().getHostLanguage() == Configuration.XSLT) {
            if (validation == Validation.STRICT) {
                vs.setErrorCode("XTTE1510");
            } else {
                vs.setErrorCode("XTTE1515");
            }
        } else if (next.getPipelineConfiguration().getHostLanguage() == Configuration.XQUERY) {
            vs.setErrorCode("XQDY0027");
        }

        // Create a StartTagBuffer and an XSIAttributeHandler

            StartTagBuffer startTag = new StartTagBuffer();
            startTag.setPipelineConfiguration(next.getPipelineConfiguration());
            XSIAttributeHandler xah = new XSIAttributeHandler(startTag, vs);
            xah.setPipelineConfiguration(next.getPipelineConfiguration());
            startTag.setUnderlyingReceiver(xah);
            xah.setSystemId(systemId);

        DocumentValidator dv = new DocumentValidator();
        dv.setUnderlyingReceiver(startTag);
        dv.setPipelineConfiguration(next.getPipelineConfiguration());
        return dv;
    }


    /**
    * Get a filter (stream receiver) that validates an element and its attributes
    */

    public Receiver getElementValidator(Receiver next,
                                        int nameCode, int locationId,
                                        SchemaType elementType,
                                        int validation, NamePool pool)
                                            throws XPathException {


        ContentValidator ec = null;
        // When a type is supplied, the element is validated against that type whatever the
        // validation mode. With no type and PRESERVE, no validator is made and next is returned.
        if (elementType != null) {    // internally generated element

            ec = ContentValidator.makeValidator(null, elementType, next.getPipelineConfiguration());
            ec.setContainingElement(nameCode & NamePool.FP_MASK, locationId);

        } else if (validation != Validation.PRESERVE) {

            ec = ContentValidator.makeValidator(nameCode, locationId, null, validation, next.getPipelineConfiguration());

        }

        if (ec != null) {

            // A StripValidator is added only when next is not already a validating or stripping
            // stage, either directly or behind a TreeReceiver. Otherwise control reaches the final
            // return and next is used unchanged.
            if (ec instanceof StripValidator) {


                if (!(next instanceof ValidationStack ||
                        next instanceof XSIAttributeHandler ||
                        next instanceof StripValidator ||
                        (next instanceof TreeReceiver &&
                            (((TreeReceiver)next).getUnderlyingReceiver() instanceof StripValidator ||
                            ((TreeReceiver)next).getUnderlyingReceiver() instanceof XSIAttributeHandler ||
                            ((TreeReceiver)next).getUnderlyingReceiver() instanceof ValidationStack)))) {

                    // Add the StripValidator only if the pipeline does not already validate or
                    // strip annotations

                    ec.setUnderlyingReceiver(next);
                    ec.setPipelineConfiguration(next.getPipelineConfiguration());
                    return ec;
                }
            } else {

                Receiver p = next;

                // The stack is created strict with the output flag set, and ec validates the element
                // itself. The stack is reachable only as the argument to the XSIAttributeHandler
                // below; the caller gets the StartTagBuffer.
                ValidationStack vs = new ValidationStack(p, Validation.STRICT, null, true);

                vs.setUnderlyingReceiver(p);
                vs.setInitialValidator(ec);
                vs.setPipelineConfiguration(next.getPipelineConfiguration());
                // Unlike the document validator, every host language other than XSLT gets XQDY0027
                // here.
                if (next.getPipelineConfiguration().getHostLanguage() == Configuration.XSLT) {
                    if (validation == Validation.STRICT) {
                        vs.setErrorCode("XTTE1510");
                    } else {
                        vs.setErrorCode("XTTE1515");
                    }
                } else {
                    vs.setErrorCode("XQDY0027");
                }

                // Create a StartTagBuffer and an XSIAttributeHandler

                    StartTagBuffer startTag = new StartTagBuffer();
                    startTag.setPipelineConfiguration(next.getPipelineConfiguration());
                    XSIAttributeHandler xah = new XSIAttributeHandler(startTag, vs);
                    xah.setPipelineConfiguration(next.getPipelineConfiguration());
                    startTag.setUnderlyingReceiver(xah);
                    p = startTag;

                return p;
            }
        }
        return next;
    }

    public int validateAttribute(int nameCode, CharSequence value, int validation)
    throws ValidationException {
        // The fingerprint is taken from the name code by masking. A missing declaration is an
        // error only under strict validation; otherwise -1 is returned to mean no type.
        AttributeDecl decl = (AttributeDecl)getAttributeDeclaration(nameCode & NamePool.FP_MASK);
        if (decl == null) {
            if (validation == Validation.STRICT) {
                ValidationException err = new ValidationException(
                        "No global attribute declaration found for attribute " + getNamePool().getDisplayName(nameCode));
                err.setErrorCode("XTTE1512");
                throw err;
            } else {    // lax validation
                return -1;
            }
        }
        SimpleType type = decl.getSimpleType();
        // A parentless attribute has no namespace context, which is why a dummy resolver is used
        // below. Namespace-sensitive types are refused before that point.
        if (type.isNamespaceSensitive()) {
            ValidationException err = new ValidationException(
                    "Cannot create a parentless attribute whose type is namespace-sensitive (such as xs:QName)");
            err.setErrorCode("XTTE1545");
            throw err;
        }
        ValidationException err = type.validateContent(value, DummyNamespaceResolver.getInstance(), getNameChecker());
        if (err != null) {
            if (err instanceof ValidationException) {
                throw err;
            } else {
                throw new ValidationException(err);
            }
        }
        return type.getFingerprint();
    }

    /**
     * Unlike the STRIP path in getDocumentValidator, no pipeline configuration or system ID is set
     * on this stripper.
     */
    public Receiver getAnnotationStripper(Receiver next) {
        StripValidator sv = new StripValidator();
        sv.setUnderlyingReceiver(next);
        return sv;
    }

    /**
     * Make a NodeTest that matches the elements in the substitution group headed by the supplied
     * element declaration
     *
     * @param head the element declaration at the head of the required substitution group
     * @return a NodeTest matching any element in the substitution group
     */

    public NodeTest makeSubstitutionGroupTest(SchemaDeclaration head) {
        Set members = ((ElementDecl)head).getSubstitutionGroupMembers();
        int headFingerprint = ((ElementDecl)head).getFingerprint();
        NodeTest test;
        if (members.size() == 1) {
            // Special case: only one element in the substitution group
            test = new NameTest(
                    Type.ELEMENT,
                    headFingerprint,
                getNamePool());
        } else {
            // A matching element's fingerprint must be one of the members' fingerprints.
            IntHashSet memberSet = new IntHashSet(10);
            Iterator iter = members.iterator();
            while (iter.hasNext()) {
                ElementDecl member = (ElementDecl)iter.next();
                memberSet.add(member.getFingerprint());
            }
            test = new SubstitutionGroupTest(headFingerprint, memberSet);
        }
        return test;
    }

    /**
     * This placeholder marks a namespace as imported without any components; it cannot validate,
     * because both factory methods return null.
     */
    public static class SurrogateSchema extends Schema {
        /**
         * Validators are not available for a surrogate schema.
         *
         * @return always null
         */

        public Validator newValidator() {
            return null;
        }

        /**
         * Validator handlers are not available for a surrogate schema.
         *
         * @return always null
         */

        public ValidatorHandler newValidatorHandler() {
            return null;
        }
    }

    public VendorFunctionLibrary getVendorFunctionLibrary() {
        if (vendorFunctionLibrary == null) {
            vendorFunctionLibrary = new ExtraFunctionLibrary();
        }
        return vendorFunctionLibrary;
    }

    public Optimizer getOptimizer() {
        if (optimizer == null) {
            optimizer = new OptimizerSA(this);
        }
        return optimizer;
    }

    public Source resolveSource(Source source, Configuration config) throws XPathException {
        // A PTreeSource is loaded by this configuration. Other sources go to the superclass with
        // this configuration rather than the supplied one.
        if (source instanceof PTreeSource) {
            return ((PTreeSource)source).load(this);
        } else {
            return super.resolveSource(source, this);
        }
    }

    public Receiver getOutputMethod(String method) {
        if (method.equals("{http://saxon.sf.net/}ptree")) {
            return new PTreeEmitter();
        } else {
            return null;
        }
    }


}
