package com.welromex.sdoc;

import com.welromex.schema.AttributeDecl;
import com.welromex.schema.AttributeGroupDecl;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.ModelGroupDefinition;
import com.welromex.schema.Notation;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.UserComplexType;
import com.welromex.validate.SchemaAwareConfiguration;

import java.util.HashSet;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.Err;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.style.StandardNames;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.Type;

/**
 * Class corresponding to an xs:schema element in a schema document.
 */

public class XSDSchema extends SchemaElement {

    /**
     * Target of every top-level component transferred in postValidate. It must be supplied through
     * setSchema before prepareAttributes, which writes the namespace and version into it.
     */
    private PreparedSchema schema = null;
    private Configuration config;
    private SchemaDocumentManager manager;

    private int errorCount = 0;

    /**
     * When this is an XSDInclude or XSDRedefine, its schema's target namespace governs this
     * document's target namespace.
     */
    private SchemaElement referrer;



    // Properties derived from attributes of the xs:schema element

    private String attributeFormDefault = null;
    /**
     * Bit-significant mask; 0 means no default was given.
     */
    private int blockDefault = 0;
    private String elementFormDefault = null;
    private int finalDefault = 0;
    private String targetNamespace;
    private boolean isChameleon = false;

    // Namespaces imported by this schema (using xs:import, not xs:include)

    private Set importedNamespaces = null;        


    public PreparedSchema getSchema() {
        return schema;
    }

    public void setSchema(PreparedSchema schema) {
        this.schema = schema;
    }

    public void setSchemaDocumentManager(SchemaDocumentManager manager) {
        this.manager = manager;
    }

    public SchemaDocumentManager getSchemaDocumentManager() {
        return manager;
    }

    /**
     * Set the (lexical) parent of this xs:Schema element. Normally this is the document node.
     * But in the case of multiple included documents, they must "refer" to the top-level schema
     * document at the top of the dependency hierarchy. We do this by saving a "referrer"
     * reference. This will be set to the top-level schema document via the parent of any xs:include
     * or xs:import within the included document.
     * @param referrer the element that contains the referring xs:include statement
     */

    public void setReferrer(SchemaElement referrer) {
        this.referrer = referrer;
    }

    /**
     * Ask whether this schema is a chameleon schema, that is, a schema with no target namespace,
     * which takes the target namespace of the schema that included it.
     * @return true if this schema is a chameleon
     */

    public boolean isChameleon() {
        return isChameleon;
    }

    public void prepareAttributes() throws SchemaException {
        // The configuration is later cast to SchemaAwareConfiguration, so the document must have
        // been built under one.
        config = getDocumentRoot().getConfiguration();
        AttributeCollection atts = getAttributeList();
        allowAttributes(atts, new String[] {    "attributeFormDefault",
                                                "blockDefault",
                                                "elementFormDefault",
                                                "finalDefault",
                                                "id",
                                                "targetNamespace",
                                                "version"   });
                                                                               
        String targetNamespace = atts.getValue("", "targetNamespace");

        // An empty targetNamespace is reported and then treated as absent, so the chameleon or
        // no-namespace branch below applies.
        if (targetNamespace != null && targetNamespace.length() == 0) {
            error("The zero-length string is not a legal namespace URI");
            targetNamespace = null;
        }

        // Determine the target namespace of the schema

        if (targetNamespace != null) {
            // An included or redefined document that declares a namespace must match the schema of
            // the element that referred to it.
            if (referrer instanceof XSDInclude || referrer instanceof XSDRedefine) {
                if (!referrer.getSchema().getTargetNamespace().equals(targetNamespace)) {
                    error("The target namespace of the included schema must be the same as the " +
                            "target namespace of the including schema");
                    // Returning here skips processId and all remaining attribute handling for this
                    // document.
                    return;
                }
            }
            schema.setTargetNamespace(targetNamespace);
            ((SchemaAwareConfiguration)config).addSurrogateSchema(targetNamespace);
            this.targetNamespace = targetNamespace;
        } else if (referrer instanceof XSDInclude || referrer instanceof XSDRedefine) {
            // No target namespace was declared, so chameleon rules apply
            this.targetNamespace = referrer.getXSDSchema().getTargetNamespace();
            // A chameleon takes the including document's namespace into this element only. Neither
            // the schema's target namespace nor a surrogate schema is set here.
            isChameleon = true;
        } else {
            // Neither a declared namespace nor an including document: a no-namespace schema,
            // recorded and registered as "".
            this.targetNamespace = "";
            ((SchemaAwareConfiguration)config).addSurrogateSchema("");
        }




        processId();
        // setVersion receives null when the attribute is absent.
        schema.setVersion(atts.getValue("", "version"));
        schema.setSchemaLocation(getSystemId());
        // Only the two literal keywords are accepted. After an invalid value is reported, the
        // field stays null.
        String att = atts.getValue("", "attributeFormDefault");
        if (att != null) {
            if (att.equals("qualified") || att.equals("unqualified")) {
                setAttributeFormDefault(att);
            } else {
                invalidAttributeValue("attributeFormDefault", att,
                       "Must be 'qualified' or 'unqualified'");
            }
        }
        att = atts.getValue("", "elementFormDefault");
        if (att != null) {
            if (att.equals("qualified") || att.equals("unqualified")) {
                setElementFormDefault(att);
            } else {
                invalidAttributeValue("elementFormDefault", att,
                       "Must be 'qualified' or 'unqualified'");
            }
        }
        att = atts.getValue("", "blockDefault");
        if (att != null) {
            // allowed: extension | restriction | substitution
            setBlockDefault(parseFinalOrBlock("blockDefault", att, 19));
        }
        att = atts.getValue("", "finalDefault");
        if (att != null) {
            // allowed: extension | restriction | list | union
            setFinalDefault(parseFinalOrBlock("finalDefault", att, 15));
        }

        att = atts.getValue("", "version");
        if (att != null) {
            schema.setVersion(att);
        }
    }


    /**
     * Built from the xs:import children on the first call and cached afterwards. xs:include and
     * xs:redefine children never add to the set.
     */
    public boolean isImportedNamespace(String namespace) {
        if (importedNamespaces == null) {
            importedNamespaces = new HashSet(10);

            AxisIterator kids = iterateAxis(Axis.CHILD);
            while (true) {
                NodeInfo a = (NodeInfo)kids.next();
                if (a == null) {
                    break;
                } else if (a instanceof XSDImport) {
                    String tns = ((XSDImport)a).getTargetNamespace();
                    importedNamespaces.add(tns);
                }
            }
        }
        return importedNamespaces.contains(namespace);
    }

    /**
     * Check the xs:schema element for schema-validity
     */

    public void validate() throws SchemaException {
        // A misplaced xs:schema is reported, and its children are not checked.
        if (getParent().getNodeKind() != Type.DOCUMENT) {
            error(Err.wrap(getDisplayName(), Err.ELEMENT) +
                       " must be the outermost element in a schema document");
            return;
        } 
        AxisIterator kids = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)kids.next();
            if (child == null) {
                break;
            }
            // The fingerprints listed are the permitted top-level children. Any other child is
            // reported, and the scan continues.
            switch (child.getFingerprint()) {
                case StandardNames.XS_ANNOTATION:
                case StandardNames.XS_ATTRIBUTE:
                case StandardNames.XS_ATTRIBUTE_GROUP:
                case StandardNames.XS_COMPLEX_TYPE:
                case StandardNames.XS_ELEMENT:
                case StandardNames.XS_GROUP:
                case StandardNames.XS_IMPORT:
                case StandardNames.XS_INCLUDE:
                case StandardNames.XS_notation:
                case StandardNames.XS_REDEFINE:
                case StandardNames.XS_SIMPLE_TYPE:
                    // no action
                    break;
                default:
                    illegalElement(child);
            }
        }
    }

    /**
     * Do further validation of the xs:schema element, during which references to this schema are allowed.
     */

    public void postValidate() throws SchemaException {

        // Finally, recursively transfer the children of the xs:schema element into the schema

        AxisIterator kids = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)kids.next();
            if (child == null) {
                break;
            }
            // Children are transferred in document order, so any "duplicate" report names the
            // later of two components with the same name.
            switch (child.getFingerprint()) {
                case StandardNames.XS_ANNOTATION:
                    // no action
                    break;
                case StandardNames.XS_ATTRIBUTE:
                    AttributeDecl attributeDecl = ((XSDAttribute)child).getAttributeDeclaration();
                    if (attributeDecl == null) {
                        // A null declaration means XSDAttribute already reported the problem.
                        break;      // error condition already reported
                    }
                    if (schema.getAttributeDecl(attributeDecl.getFingerprint()) != null) {
                        duplicate("attribute declaration", attributeDecl.getDisplayName());
                    }
                    // An attribute declaration is added even after a duplicate has been reported.
                    schema.addAttribute(attributeDecl);
                    break;
                case StandardNames.XS_ATTRIBUTE_GROUP:
                    AttributeGroupDecl attributeGroupDecl =
                            ((XSDAttributeGroup)child).getAttributeGroupDecl();
                    if (attributeGroupDecl == null) {
                        break;      // error condition already reported
                    }
                    // For attribute groups, groups, notations and types, the first definition is
                    // kept and the later one is only reported.
                    int agfp = attributeGroupDecl.getFingerprint();
                    if (schema.getAttributeGroup(agfp) != null) {
                        duplicate("attribute group", attributeGroupDecl.getDisplayName());
                    } else {
                        schema.addAttributeGroup(attributeGroupDecl);
                    }
                    break;
                case StandardNames.XS_COMPLEX_TYPE:
                    UserComplexType wrapper = ((XSDComplexType)child).getComplexType();
                    int cwfp = wrapper.getFingerprint();
                    // fingerprints up to 1023 are reserved for built-in names
                    if (schema.getSchemaType(cwfp) != null &&
                            cwfp > 1023) {
                        duplicate("complex type", wrapper.getLocalName());
                    } else {
                        schema.addType(wrapper);
                    }
                    break;
                case StandardNames.XS_ELEMENT:
                    ElementDecl elementDecl = ((XSDElement)child).getElementDeclaration();
                    String eName = elementDecl.getName();
                    if (schema.getElementDecl(elementDecl.getFingerprint()) != null) {
                        duplicate("element declaration", eName);
                    }
                    // An element declaration is added even after a duplicate has been reported.
                    schema.addElementDecl(elementDecl);
                    break;
                case StandardNames.XS_GROUP:
                    ModelGroupDefinition groupDecl = ((XSDGroup)child).getGroupDeclaration();
                    String gName = groupDecl.getName();
                    // A group without a name is not a definition, so nothing is added to the
                    // schema.
                    if (gName == null) {
                        // we must be processing a reference to a group declaration
                        break;
                    }
                    if (schema.getGroup(groupDecl.getFingerprint()) != null) {
                        duplicate("group", gName);
                    } else {
                        schema.addGroup(groupDecl);
                    }
                    break;
                case StandardNames.XS_IMPORT:
                    PreparedSchema imported = ((XSDImport)child).getImportedSchema();
                    // Null means the import produced no schema. Otherwise every component of the
                    // imported schema is copied in.
                    if (imported != null) {
                        // copy the imported schema into this one
                        imported.copyTo(schema);
                    }
                    break;
                case StandardNames.XS_INCLUDE:
                    PreparedSchema included = ((XSDInclude)child).getIncludedSchema();
                    if (included == null) {
                        break;
                    }
                    // An included schema with errors is not merged. One summary error is reported
                    // here instead.
                    if (included.getErrorCount() > 0) {
                        error("Errors were found in the included schema document");
                    } else {
                        // copy the included schema into this one
                        included.copyTo(schema);
                    }
                    break;
                case StandardNames.XS_notation:
                    Notation notation = ((XSDNotation)child).getNotation();
                    if (schema.getNotation(notation.getFingerprint()) != null) {
                        duplicate("notation",
                                   getNamePool().getDisplayName(notation.getFingerprint()));
                    } else {
                        schema.addNotation(notation);
                    }
                    break;
                 case StandardNames.XS_REDEFINE:
                     PreparedSchema redefined = ((XSDRedefine)child).getRedefinedSchema();
                     if (redefined != null) {
                         redefined.copyTo(schema);
                     }
                     break;
                case StandardNames.XS_SIMPLE_TYPE:
                    SimpleTypeDefinition definition;
                    try {
                        definition = ((XSDSimpleType)child).getSimpleTypeDefinition();
                    } catch (SchemaException err) {
                        // Returning here leaves every later top-level child untransferred.
                        error(err.getMessage());
                        return;
                    }
                    int sfp = definition.getFingerprint();
                    if (schema.getSchemaType(sfp) != null &&
                            sfp > 1023) {
                        duplicate("simple type", getNamePool().getDisplayName(sfp));
                    } else {
                        schema.addSimpleType(definition);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Get the target namespace defined for this schema
     * @return the target namespace (which may be "": the null string is never returned)
     */

    public String getTargetNamespace() {
        if (targetNamespace == null) {
            targetNamespace = "";
        }
        return targetNamespace;
    }

    /**
     * Get the value of the attributeFormDefault attribute
     * @return either null, or "qualified", or "unqualified"
     */

    public String getAttributeFormDefault() {
        return attributeFormDefault;
    }

    /**
     * Get the value of the blockDefault attribute
     * @return a bit-significant integer that may be written as a list of one or more
     * of extension, restriction, and substitution
     */

    public int getBlockDefault() {
        return blockDefault;
    }

    /**
     * Get the value of the elementFormDefault attribute
     * @return either null, or "qualified", or "unqualified"
     */

    public String getElementFormDefault() {
        return elementFormDefault;
    }

    /**
     * Get the value of the finalDefault attribute
     * @return a bit-significant integer that may be written as a list of one or more
     * of extension, restriction, list, and union
     */

    public int getFinalDefault() {
        return finalDefault;
    }

    /**
     * Set the value of the attributeFormDefault attribute
     * @param value the value of the attribute
     */

    public void setAttributeFormDefault(String value) {
        this.attributeFormDefault = value;
    }

    /**
     * Set the value of the blockDefault attribute
     * @param value the value of the attribute expressed in bit-significant format:
     * extension, restriction, and substitution
     */

    public void setBlockDefault(int value) {
        this.blockDefault = value;
    }

    /**
     * Set the value of the elementFormDefault attribute
     * @param value the value of the attribute
     */

    public void setElementFormDefault(String value) {
        this.elementFormDefault = value;
    }

    /**
     * Set the value of the finalDefault attribute
     * @param value the value of the attribute expressed in bit-significant format:
     * extension, restriction, list, and union
     */

    public void setFinalDefault(int value) {
        this.finalDefault = value;
    }

    /**
     * Get the number of errors found
     * @return the number of errors found in this schema document
     */

    public int getErrorCount() {
        return errorCount;
    }

    /**
     * Increment the error count.
     */

    public void incrementErrorCount() {
        errorCount++;
    }
}
