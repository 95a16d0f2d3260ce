/*
 * Handles the union child of a simple type definition. prepareAttributes marks the containing
 * definition as a union and adds one member TypeReference for each name in memberTypes. validate
 * counts the inline simpleType children and reports an error when neither source supplied a
 * member. postValidate then adds the inline members, so named members come before inline ones.
 * numberOfMemberTypes carries the count from prepareAttributes into validate, so the calls must
 * run in that order.
 */
package com.welromex.sdoc;

import com.welromex.schema.TypeReference;

import java.util.StringTokenizer;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

public class XSDUnion extends SchemaElement {

    private SimpleTypeDefinition typeDefinition;

    /**
     * Totals named members from the attribute plus inline simpleType children.
     */
    private int numberOfMemberTypes = 0;

    public void prepareAttributes() throws SchemaException {
        typeDefinition = getContainingSimpleType();

        AttributeCollection atts = getAttributeList();
        allowAttributes(atts, new String[]{"id", "memberTypes"});

        processId();

        typeDefinition.setDerivationMethodName("union");
        processMemberTypes(atts.getValue("", "memberTypes"));
    }

    public void validate() throws SchemaException {
        boolean seenAnnotation = false;
        boolean seenSimpleType = false;

        AxisIterator kids = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)kids.next();
            if (child == null) break;
            String local = child.getLocalPart();

            if ("annotation".equals(local)) {
                if (seenAnnotation) {
                    duplicateElement("annotation");
                }
                // An annotation after any simpleType is an ordering error; a second annotation is
                // reported as a duplicate.
                if (seenSimpleType) {
                    mustBeFirstElement("annotation");
                }
                seenAnnotation = true;

            } else if ("simpleType".equals(local)) {
                seenSimpleType = true;
                numberOfMemberTypes++;

            } else {
                illegalElement(child);
            }
        }

        // For example memberTypes="a b" with no children gives 2 and passes; no attribute and no
        // children gives 0.
        if (numberOfMemberTypes==0) {
            error("A union type must have at least one member type");
        }
    }

    public void postValidate() throws SchemaException {
        AxisIterator kids = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)kids.next();
            if (child == null) break;
            String local = child.getLocalPart();

            if ("simpleType".equals(local)) {
                SimpleTypeDefinition stype = ((XSDSimpleType)child).getSimpleTypeDefinition();
                int fingerprint = ((XSDSimpleType)child).getSimpleTypeDefinition().getFingerprint();
                TypeReference mt = new TypeReference(fingerprint, getXSDSchema().getSchema(), (SchemaElement)child);
                // The nested definition is attached as the target directly, rather than the
                // reference carrying only a fingerprint.
                mt.setTarget(stype);
                typeDefinition.addMemberType(mt);
            }
        }
    }

    private void processMemberTypes(String memberTypes) throws SchemaException {
        // The memberTypes attribute is a list of the names of simple types
        if (memberTypes == null || memberTypes.length() == 0) {
            // A null or empty attribute adds no members, leaving the count at zero.
            return;
        }
        // The default delimiters split on space, tab, newline, carriage return and form feed, so a
        // whitespace-only value yields no tokens.
        StringTokenizer st = new StringTokenizer(memberTypes);
        while (st.hasMoreTokens()) {
            String memberType = st.nextToken();
            int fingerprint;
            try {
                fingerprint = getFingerprint(memberType, USE_DEFAULT_NS);
            } catch (SchemaException err) {
                error(err.getMessage());
                // Stops at the first unresolvable name; members before it are already added and
                // counted.
                return;
            }
            TypeReference mt = new TypeReference(fingerprint, getXSDSchema().getSchema(), this);
            typeDefinition.addMemberType(mt);
            numberOfMemberTypes++;
        }
    }
}
