package com.welromex.schema;

import com.welromex.sdoc.SimpleTypeDefinition;
import com.welromex.validate.SchemaAwareConfiguration;
import com.welromex.validate.ValidatorHandlerImpl;
import com.welromex.validate.ValidatorImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;
import javax.xml.validation.Validator;
import javax.xml.validation.ValidatorHandler;

import net.sf.saxon.Err;
import net.sf.saxon.dom.TypedContentHandler;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceivingContentHandler;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.Validation;
import net.sf.saxon.sort.IntHashMap;
import net.sf.saxon.sort.IntIterator;
import net.sf.saxon.type.BuiltInSchemaFactory;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Whitespace;

/**
 * This class represents a prepared schema, expressed using compiled components and
 * with all resolvable references resolved.
 */

public class PreparedSchema extends SchemaStructure {

    private SchemaAwareConfiguration config;
    private IntHashMap attributes = null;
    private IntHashMap attributeGroups = null;
    private IntHashMap groups = null;
    private IntHashMap types = null;
    private IntHashMap anonymousTypes = null;
    private IntHashMap elements = null;
    private IntHashMap identityConstraints;
    private IntHashMap notations;
    private String schemaLocation = null;
    private String targetNamespace = "";
    private String version = null;
    private NamePool namePool;

            // The components awaiting fixup and validation. This list is only held
            // during schema preparation, and is cleared once the schema has been validated.

    private transient List components;

    private int errorCount = 0;


    public PreparedSchema(SchemaAwareConfiguration config) {
        namePool = config.getNamePool();
        this.config = config;
        attributes = new IntHashMap(10);
        attributeGroups = new IntHashMap(20);
        groups = new IntHashMap(20);
        types = new IntHashMap(100);
        elements = new IntHashMap(100);
        anonymousTypes = new IntHashMap(100);
    }

    public void setConfiguration(SchemaAwareConfiguration config) {
        this.config = config;
    }

    public SchemaAwareConfiguration getConfiguration() {
        return config;
    }

    /**
     * Queues a component for fixup and validation, unless it is already queued
     */
    public void addComponent(UserSchemaComponent comp) {
        if (components == null) {
            components = new ArrayList(20);
        }
        if (!components.contains(comp)) {
            components.add(comp);
        }
    }

    /**
     * Resolve cross-references to components in one namespace if they have not already been resolved
     *
     * @throws SchemaException if any component could not be fixed up
     */

    private void fixupComponentReferences(ErrorListener listener) throws SchemaException {
        // Every component is tried even after a failure, so all errors are reported in one pass
        // before the single summary exception.
        int failures = 0;
        if (components != null) {
            for (int i = 0; i < components.size(); i++) {
                UserSchemaComponent comp = (UserSchemaComponent)components.get(i);
                try {
                    if (!comp.fixup(this)) {
                        failures++;
                    }
                } catch (SchemaException err) {
                    failures++;
                    try {
                        listener.fatalError(err);
                    } catch (TransformerException err2) {
                        throw err;
                    }
                }
            }
            if (failures > 0) {
                throw new SchemaException("Errors were found in the schema");
            }
        }
    }

    /**
     * Get an attribute definition, given its fingerprint
     *
     * @param fingerprint code identifying the attribute
     * @return the AttributeDecl object if found, otherwise null
     */

    public AttributeDecl getAttributeDecl(int fingerprint) {
        return (AttributeDecl)attributes.get(fingerprint);
    }

    /**
     * Add an attribute declaration to the schema definitions. It's the caller's responsibility
     * to check it isn't a duplicate, and to call the fixup() method of the AttributeDecl object
     *
     * @param decl the declaration to be added
     */

    public void addAttribute(AttributeDecl decl) {
        int af = decl.getFingerprint();
        attributes.put(af, decl);
        addComponent(decl);
    }

    /**
     * Get an attribute group definition, given its name
     *
     * @param fingerprint Identifies the name of the attribute group
     * @return the definition of the attribute group, or null if none is found
     */

    public AttributeGroupDecl getAttributeGroup(int fingerprint) {
        return (AttributeGroupDecl)attributeGroups.get(fingerprint);
    }

    /**
     * Add an attribute group definition to the schema definitions. It's the caller's responsibility to
     * check it isn't a duplicate, and to call the fixup() method of the AttributeGroupDecl object
     *
     * @param group the attribute group to be added
     */

    public void addAttributeGroup(AttributeGroupDecl group) {
        attributeGroups.put(group.getFingerprint(), group);
        addComponent(group);
    }

    /**
     * Get a named group definition, given its name
     *
     * @param fingerprint the fingerprint of the name of the group
     * @return the definition of the model group, or null if none is found
     */

    public ModelGroupDefinition getGroup(int fingerprint) {
        return (ModelGroupDefinition) groups.get(fingerprint);
    }

    /**
     * Add a named group definition to the schema definitions. It's the caller's responsibility to
     * check it isn't a duplicate, and to call the fixup() method of the ModelGroupDefinition object
     *
     * @param group the model group to be added
     */

    public void addGroup(ModelGroupDefinition group) {
        groups.put(group.getFingerprint(), group);
        addComponent(group);
    }

    /**
     * Get a type definition, given its fingerprint
     *
     * @param fingerprint the required fingerprint
     * @return the SchemaType object if found, otherwise null
     */

    public SchemaType getSchemaType(int fingerprint) {
        // Fingerprints below 1024 are looked up among the built-in types first.
        if (fingerprint < 1024) {
            SchemaType type = BuiltInSchemaFactory.getSchemaType(fingerprint);
            if (type != null) {
                return type;
            }
        }
        return (SchemaType) types.get(fingerprint);
    }

    /**
     * Get a (named) simple type definition, given its fingerprint
     *
     * @param fingerprint the required fingerprint
     * @return the SimpleType object if found, otherwise null
     */

    public SimpleType getSimpleType(int fingerprint) {
        SchemaType st = getSchemaType(fingerprint);
        if (st instanceof SimpleType) {
            return (SimpleType)st;
        }
        return null;
    }

    /**
     * Add a type definition to the schema
     *
     * @param type the type to be added
     */

    public void addType(SchemaType type) {
        int fp = type.getFingerprint();
        types.put(fp, type);
        if (type instanceof UserSchemaComponent) {
            addComponent((UserSchemaComponent)type);
        }
    }

    /**
     * Add an anonymous type definition to the schema.
     *
     * @param type the anonymous type to be added
     */

    public void addAnonymousType(SchemaType type) {
        anonymousTypes.put(type.getFingerprint(), type);
    }

    /**
     * Get a named type or an anonymous type, given its type fingerprint
     *
     * @param fingerprint the fingerprint of the required type
     * @return the type if found, otherwise null
     */

    public SchemaType getType(int fingerprint) {
        SchemaType st = getSchemaType(fingerprint);
        if (st == null) {
            st = (SchemaTypeImpl)anonymousTypes.get(fingerprint);
        }
        return st;
    }

    /**
     * Add an element declaration to the PreparedSchema
     * @param decl the element declaration to be added
     * @throws SchemaException if an error occurs
     */

    public void addElementDecl(ElementDecl decl) throws SchemaException {
        int fp = decl.getFingerprint();

        elements.put(fp, decl);
        addComponent(decl);
    }

    public ElementDecl getElementDecl(int fingerprint) {
        return (ElementDecl) elements.get(fingerprint);
    }

    /**
     * Add a notation to the schema
     * @param notation the notation to be added
     * @throws SchemaException if an error occurs
     */

    public void addNotation(Notation notation) throws SchemaException {
        if (notations==null) {
            notations = new IntHashMap(20);
        }
        notations.put(notation.getFingerprint(), notation);
        addComponent(notation);
    }

    /**
     * Get the notation with a given name
     * @param fingerprint the fingerprint of the notation name
     * @return the notation if found, otherwise null
     */

    public Notation getNotation(int fingerprint) {
        if (notations==null) {
            return null;
        }
        return (Notation)notations.get(fingerprint);
    }

    /**
     * Add a user-defined simple type to the schema
     * @param td the user-defined simple type
     * @throws SchemaException if an error occurs
     */

    public void addSimpleType(SimpleTypeDefinition td) throws SchemaException {
        // Stored under the type map for now; validate() replaces this entry with the compiled
        // simple type once the definition validates.
        int fp = td.getFingerprint();

        types.put(fp, td);
        addComponent(td);
    }

    /**
     * Get the name pool used for the names in this schema
     *
     * @return the name pool
     */

    public NamePool getNamePool() {
        return namePool;
    }

    /**
     * Get the location of the schema
     *
     * @return the location of the schema document from which this PreparedSchema
     *         was constructed
     */

    public String getSchemaLocation() {
        return schemaLocation;
    }

    /**
     * Add an identity constraint to the schema
     *
     * @param idc the identity constraint to be added
     */

    public void addIdentityConstraint(IdentityConstraint idc) {
        if (identityConstraints == null) {
            identityConstraints = new IntHashMap(20);
        }
        identityConstraints.put(idc.getFingerprint(), idc);
        addComponent(idc);
    }

    /**
     * Get the identity constraint with a given name
     */

    public IdentityConstraint getIdentityConstraint(int fingerprint) {
        if (identityConstraints == null) {
            return null;
        }
        return (IdentityConstraint)identityConstraints.get(fingerprint);
    }

    /**
     * Get the target namespace of the schema
     *
     * @return the target namespace URI of the schema
     */

    public String getTargetNamespace() {
        return targetNamespace;
    }

    /**
     * Get the version of the schema
     *
     * @return the version that has been set, or null if none has been set
     */

    public String getVersion() {
        return version;
    }

    public void setSchemaLocation(String uri) {
        schemaLocation = uri;
    }

    public void setTargetNamespace(String ns) {
        // Null is treated as no namespace.
        if (ns == null) {
            ns = "";
        }
        targetNamespace = ns.trim();
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Copy all components of this schema into another schema, reporting any conflicting duplicates.
     *
     * @param overall the schema into which the components are copied
     * @throws SchemaException if an unrecoverable error occurs
     */

    public void copyTo(PreparedSchema overall) throws SchemaException {

        // Copy all the type definitions into the overall document

        IntIterator ke = types.keyIterator();
        while (ke.hasNext()) {
            int fp = ke.next();
            SchemaType type = (SchemaType)types.get(fp);
            // A clash is only an error when the two definitions differ; the same type reached
            // twice is accepted.
            SchemaType type2 = overall.getSchemaType(type.getFingerprint());
            if (type2!=null && !type.isSameType(type2)) {
                String extra = "";
                if (type2 instanceof SourceLocator) {
                    extra = " - previously defined on line "
                            + ((SourceLocator)type2).getLineNumber()
                            + " of " + ((SourceLocator)type2).getSystemId();
                }
                error("Duplicate type " + Err.wrap(type.getDisplayName()) + extra,
                    (type instanceof SourceLocator ? (SourceLocator)type : null));
            }
            overall.addType(type);
        }

        // Copy the anonymous type definitions

        Iterator ae = anonymousTypes.valueIterator();
        while (ae.hasNext()) {
            SchemaTypeImpl type = (SchemaTypeImpl)ae.next();
            SchemaType type2 = overall.getSchemaType(type.getFingerprint());
            if (type2!=null && !type.isSameType(type2)) {
                String extra = "";
                if (type2 instanceof SourceLocator) {
                    extra = " - previously defined on line "
                            + ((SourceLocator)type2).getLineNumber()
                            + " of " + ((SourceLocator)type2).getSystemId();
                }
                error("Duplicate type " + Err.wrap(type.getLocalName()) + extra,
                  (type instanceof SourceLocator ? (SourceLocator)type : null));
            }
            overall.addAnonymousType(type);
        }

        // Copy the element definitions

        Iterator ee = elements.valueIterator();
        while (ee.hasNext()) {
            ElementDecl em = (ElementDecl)ee.next();
            ElementDecl em2 = overall.getElementDecl(em.getFingerprint());
            if (em2!=null && !em2.isSameDeclaration(em)) {
                error("Duplicate element declaration " + Err.wrap(em.getDisplayName(), Err.ELEMENT)
                      + " - previously defined on line "
                      + em2.getLineNumber()
                      + " of " + em2.getSystemId(), em);
            }
            overall.addElementDecl(em);
        }

        // Copy the attribute definitions

        Iterator ae2 = attributes.valueIterator();
        while (ae2.hasNext()) {
            AttributeDecl am = (AttributeDecl)ae2.next();
            AttributeDecl am2 = overall.getAttributeDecl(am.getFingerprint());
            if (am2!=null && !am2.isSameDeclaration(am)) {
                error("Duplicate attribute declaration "
                        + Err.wrap(am.getDisplayName())
                        + " - previously defined on line "
                        + am2.getLineNumber()
                        + " of " + am2.getSystemId(), am);
            }
            overall.addAttribute(am);
        }

        // Check equivalent named model groups are the same and combine
        // them

        Iterator ge = groups.valueIterator();
        while (ge.hasNext()) {
            ModelGroupDefinition group = (ModelGroupDefinition)ge.next();
            ModelGroupDefinition group2 = overall.getGroup(group.getFingerprint());
            if (group2!=null && !group2.isSameGroup(group)) {
                error("Duplicate group declaration " + Err.wrap(group.getName())
                      + " - previously defined on line "
                      + group2.getLineNumber()
                      + " of " + group2.getSystemId(), group);
            }
            overall.addGroup(group);
        }

        // Check equivalent named attribute group definitions are the same
        // and add them to the target.

        Iterator age = attributeGroups.valueIterator();
        while (age.hasNext()) {
            AttributeGroupDecl ag = (AttributeGroupDecl)age.next();
            AttributeGroupDecl ag2 = overall.getAttributeGroup(ag.getFingerprint());
            if (ag2!=null && !ag2.isSameDeclaration(ag)) {
                error("Duplicate attribute group declaration " + Err.wrap(ag.getDisplayName())
                  + " - previously defined on line "
                  + ag2.getLineNumber()
                  + " of " + ag2.getSystemId(), ag);
            }
            // Add to the overall list keyed by fingerprint
            overall.addAttributeGroup(ag);
        }

        if (notations != null) {
            Iterator nme = notations.valueIterator();
            while (nme.hasNext()) {
                Notation notation = (Notation)nme.next();
                Notation notation2 = overall.getNotation(notation.getFingerprint());
                if (notation2!=null && notation2!=notation) {
                    error("Duplicate notation declaration " + Err.wrap(notation.getName())
                          + " - previously defined on line "
                          + notation2.getLineNumber()
                          + " of " + notation2.getSystemId(), notation);
                }
                // Add to the overall list keyed by fingerprint
                overall.addNotation(notation);
            }
        }

        if (identityConstraints != null) {
            Iterator ide = identityConstraints.valueIterator();
            while (ide.hasNext()) {
                IdentityConstraint idc = (IdentityConstraint)ide.next();
                IdentityConstraint idc2 = overall.getIdentityConstraint(idc.getFingerprint());
                if (idc2!=null && idc2!=idc) {
                    error("Duplicate identity constraint name " + Err.wrap(idc.getName())
                          + " - previously defined on line "
                          + idc2.getLineNumber()
                          + " of " + idc2.getSystemId(), idc);
                }
                // Add to the overall list keyed by fingerprint
                overall.addIdentityConstraint(idc);
            }
        }
        // Also carries over pending components that sit in no map.
        if (components != null) {
            for (Iterator i=components.iterator(); i.hasNext(); ) {
                overall.addComponent((UserSchemaComponent)i.next());
            }
        }

    }

    /**
     * Compile all the components in this schema
     * @return true if there are no errors
     * @throws SchemaException if an unrecoverable error occurs
     * @throws ValidationException if a validation error is detected
     */

    public boolean validate(ErrorListener listener) throws SchemaException, ValidationException {
        boolean ok = true;

        // References must be resolved first; substitution groups and component validation below
        // rely on the resolved targets.
        fixupComponentReferences(listener);

        // Fix up substitution group information on the element declarations

        Iterator eme = elements.valueIterator();
        while (eme.hasNext()) {
            ElementDecl em = (ElementDecl)eme.next();
            em.fixupSubstitutionGroup(this);
        }
        
        if (components != null) {
            for (Iterator i=components.iterator(); i.hasNext(); ) {
                UserSchemaComponent s = (UserSchemaComponent)i.next();
                ok &= s.validate(this);
                if (ok) {
                    if (s instanceof SimpleTypeDefinition) {
                        // Register the compiled simple type once its definition is known to be valid
                        UserSimpleType stype = ((SimpleTypeDefinition)s).getSimpleType();
                        int fp = stype.getFingerprint();
                        types.put(fp, stype);
                    }
                }
            }
        }
        components = null;
        if (ok) {
            config.addSchema(new SchemaReference(this));
        } else {
            config.removeSchema(getTargetNamespace());
        }
        return ok;
    }

    /**
     * Try to resolve a component reference, reporting an error if the referenced component has not been declared
     * @param ref the reference to be resolved
     * @return the referenced component, or null if it could not be resolved
     * @throws SchemaException if the error listener rejects the error
     */

    public SchemaComponent validateReference(ComponentReference ref) throws SchemaException {
        ref.tryToResolve(this);
        if (ref.isResolved()) {
            return ref.getTarget();
        } else {
            String type = SymbolSpace.getSymbolSpaceName(ref.getSymbolSpace());
            error("The " + type + ' ' + Err.wrap(getNamePool().getDisplayName(ref.getFingerprint())) +
                  " is referenced, but has not been declared", ref);
            return null;
        }
    }

    public Validator newValidator() {
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        return new ValidatorImpl(pipe, this);
    }

    public ValidatorHandler newValidatorHandler() {
        // Pipeline order: SAX events enter the ReceivingContentHandler, pass through the document
        // validator and reach the TypedContentHandler, which is the handler's final output.
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        TypedContentHandler typedCH = new TypedContentHandler();
        typedCH.setPipelineConfiguration(pipe);
        Receiver r = config.getDocumentValidator(typedCH, getSystemId(), config.getNamePool(), Validation.STRICT, Whitespace.NONE, null);
        ReceivingContentHandler rch = new ReceivingContentHandler();
        rch.setReceiver(r);
        rch.setPipelineConfiguration(pipe);
        ValidatorHandlerImpl vh = new ValidatorHandlerImpl();
        vh.setPipelineConfiguration(pipe);
        vh.setReceivingContentHandler(rch);
        vh.setFinalProxy(typedCH);
        return vh;
    }

    public int getErrorCount() {
        return errorCount;
    }

    /**
     * Report an error in this schema to the configuration's error listener.
     */

    public void error(final String message, final SourceLocator sourceLocator) throws SchemaException {
        SchemaException err = new SchemaException(message, sourceLocator);
        ErrorListener el = getConfiguration().getErrorListener();
        errorCount++;
        try {
            el.fatalError(err);
        } catch (TransformerException e) {
            if (e instanceof SchemaException) {
                throw (SchemaException)e;
            } else {
                throw new SchemaException(e);
            }
        }
    }

    /**
     * Merge the contents of two prepared schemas (both with the same target namespace).
     * @param p1 the first prepared schema
     * @param p2 the second prepared schema
     * @return a schema containing all the components of both of the supplied schemas
     * @throws SchemaException if the two schemas are inconsistent (eg. have different target namespaces)
     */

    public static PreparedSchema merge(PreparedSchema p1, PreparedSchema p2) throws SchemaException {
        if (p1.config != p2.config) {
            throw new SchemaException("The two schemas to be merged must use the same SchemaAwareConfiguration");
        }
        if (!p1.targetNamespace.equals(p2.targetNamespace)) {
            throw new SchemaException("The two schemas to be merged must have the same target namespace");
        }
        NamePool pool = p1.config.getNamePool();
        PreparedSchema overall = new PreparedSchema(p1.config);
        overall.targetNamespace = p1.targetNamespace;
        overall.attributes = combine(p1.attributes, p2.attributes, pool);
        overall.attributeGroups = combine(p1.attributeGroups, p2.attributeGroups, pool);
        overall.groups = combine(p1.groups, p2.groups, pool);
        overall.types = combine(p1.types, p2.types, pool);
        overall.anonymousTypes = combine(p1.anonymousTypes, p2.anonymousTypes, pool);
        overall.elements = combine(p1.elements, p2.elements, pool);
        overall.notations = combine(p1.notations, p2.notations, pool);
        overall.identityConstraints = combine(p1.identityConstraints, p2.identityConstraints, pool);
        overall.components = new ArrayList(p1.components.size() + p2.components.size());
        overall.components.addAll(p1.components);
        overall.components.addAll(p2.components);
        return overall;
    }

    /**
     * Combine the contents of two maps, returning a combined map with the union of the declarations in the two maps.
     * A component declared in both maps must be declared for both to be the same.
     * @param m1 the first map (either may be null, in which case the other is returned)
     * @param m2 the second map
     * @param pool the NamePool, used to display fingerprint values as names in error messages
     * @return the combined map
     * @throws SchemaException if the same name is used for different components
     */

    private static IntHashMap combine(IntHashMap m1, IntHashMap m2, NamePool pool) throws SchemaException {
        if (m1 == null) {
            return m2;
        }
        if (m2 == null) {
            return m1;
        }
        IntHashMap merged = new IntHashMap(m1.size() + m2.size());
        IntIterator iter = m1.keyIterator();
        while (iter.hasNext()) {
            int key = iter.next();
            Object value = m1.get(key);
            Object value2 = m2.get(key);
            if (value2 != null && value2 != value) {
                throw new SchemaException("Schema component " + pool.getDisplayName(key) +
                                          " is defined in more than one schema document");
            }
            merged.put(key, value);
        }
        iter = m2.keyIterator();
        while (iter.hasNext()) {
            int key = iter.next();
            merged.put(key, m2.get(key));
        }
        return merged;
    }


}
