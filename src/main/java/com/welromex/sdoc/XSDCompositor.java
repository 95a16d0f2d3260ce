/*
 * Turns an xs:sequence, xs:choice or xs:all element into a Compositor and fills it with particles.
 * prepareAttributes must run first: it picks the compositor class from the element's local name
 * and reads minOccurs and maxOccurs. It rejects negative, non-numeric or inconsistent bounds, plus
 * the extra limits on all and on all or choice directly inside a group. validate checks which
 * child kinds may appear, and postValidate adds each child's particle to the compositor in
 * document order.
 */
package com.welromex.sdoc;

import com.welromex.schema.AbstractParticle;
import com.welromex.schema.AllCompositor;
import com.welromex.schema.ChoiceCompositor;
import com.welromex.schema.Compositor;
import com.welromex.schema.ElementParticle;
import com.welromex.schema.ElementWildcard;
import com.welromex.schema.GroupReference;
import com.welromex.schema.SchemaNames;
import com.welromex.schema.SequenceCompositor;

import net.sf.saxon.Err;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

/**
 * A compositor element (xs:sequence, xs:choice or xs:all) in a schema document
 */

public class XSDCompositor extends SchemaElement {

    /**
     * Special maxOccurs value mapped to AbstractParticle.UNBOUNDED; the checks below treat a
     * maximum of -1 as unbounded and print it back as this string.
     */
    private static final String MAX_OCCURS_WILDCARD = "unbounded";

    /**
     * Stays null if the element's local name matches none of the three compositors.
     */
    private Compositor compositor = null;

    /**
     * Process the attributes of this element
     */

    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();

        allowAttributes(atts, new String[] {"id", "maxOccurs", "minOccurs"});

        // The local name alone picks the subclass; any other name is reported and the method
        // returns before any occurrence handling.
        if ("sequence".equals(getLocalPart())) {
            this.compositor = new SequenceCompositor();
        } else if ("choice".equals(getLocalPart())) {
            this.compositor = new ChoiceCompositor();
        } else if ("all".equals(getLocalPart())) {
            this.compositor = new AllCompositor();
        } else {
            error("Invalid compositor element name: " + Err.wrap(getLocalPart(), Err.ELEMENT));
            return;
        }
        compositor.setLocator(this);

        NodeInfo parent = getParent();

        String maxOccurs = atts.getValue("", "maxOccurs");
        if (maxOccurs != null) {
            // Directly inside a group definition, all and choice may not carry maxOccurs; sequence
            // is not restricted here. The value is still parsed after the error is reported.
            if (this.compositor instanceof AllCompositor && parent.getLocalPart().equals("group")) {
                error("Cannot specify 'maxOccurs' on an 'all' compositor within a group");
            }
            if (this.compositor instanceof ChoiceCompositor && parent.getLocalPart().equals("group")) {
                error("Cannot specify 'maxOccurs' on a 'choice' compositor within a group");
            }
            if (MAX_OCCURS_WILDCARD.equals(maxOccurs)) {
                this.compositor.setMaxOccurs(AbstractParticle.UNBOUNDED);
            } else {
                int val;
                try {
                    // For example "3" gives 3. "abc", "2.5" or a number beyond int range throws
                    // NumberFormatException, so setMaxOccurs is not called and the default stays.
                    val = Integer.parseInt(maxOccurs);
                    if (val < 0) {
                        invalidAttributeValue("maxOccurs", maxOccurs, "The value is negative");
                    }
                    this.compositor.setMaxOccurs(val);
                } catch (NumberFormatException err) {
                        invalidAttributeValue("maxOccurs", maxOccurs, "The value is not numeric");
                }
            }
        }

        String minOccurs = atts.getValue("", "minOccurs");
        if (minOccurs != null) {
            // Mirrors the maxOccurs restrictions for all and choice inside a group.
            if (this.compositor instanceof AllCompositor && parent.getLocalPart().equals("group")) {
                error("Cannot specify 'minOccurs' on an 'all' compositor within a group");
            }
            if (this.compositor instanceof ChoiceCompositor && parent.getLocalPart().equals("group")) {
                error("Cannot specify 'minOccurs' on a 'choice' compositor within a group");
            }
            int val;
            try {
                // Same parsing rules as maxOccurs; a value that cannot be parsed leaves the
                // default minimum in place.
                val = Integer.parseInt(minOccurs);
                if (val < 0) {
                    invalidAttributeValue("minOccurs", minOccurs, "The value is negative");
                }
                this.compositor.setMinOccurs(val);
            } catch (NumberFormatException err) {
                invalidAttributeValue("minOccurs", minOccurs, "The value is not numeric");
            }
        }

        // Compares the final values, defaults included, and skips the check when the maximum is
        // unbounded. For example, minOccurs="3" with maxOccurs="2" is reported.
        int maxo = this.compositor.getMaxOccurs();
        if (maxo != -1 && this.compositor.getMinOccurs() > maxo) {
            error("maxOccurs must not be less than minOccurs");
        }

        // An all compositor must have maxOccurs exactly 1 and minOccurs 0 or 1.
        // maxOccurs="unbounded" is reported with the text "unbounded", and either return skips
        // processId.
        if (this.compositor instanceof AllCompositor) {
            maxo = compositor.getMaxOccurs();
            if (maxo != 1) {
                invalidAttributeValue("maxOccurs",
                        (maxo == -1 ? MAX_OCCURS_WILDCARD : "" + maxo),
                        "Must be 1");
                return;
            } else {
                if (this.compositor.getMinOccurs() > 1) {
                    invalidAttributeValue("minOccurs",
                            "" + this.compositor.getMinOccurs(),
                            "Must be 0 or 1");
                    return;
                }
            }
        }

        processId();
    }

    /**
     * Get the compositor derived from this element
     */

    public Compositor getCompositor() {
        return compositor;
    }

    /**
     * Validate the content of this element
     */

    public void validate() throws SchemaException {
        // foundSequence is set by both sequence and choice. Any element, group, sequence, choice
        // or any child sets one of the three found flags, after which an annotation is out of
        // place.
        boolean foundElement = false, foundSequence = false, foundSomething = false;
        boolean seenAnnotation = false;
        AxisIterator children = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo curr = (NodeInfo)children.next();
            if (curr == null) {
                break;
            }
            String local = curr.getLocalPart();

            if ("annotation".equals(local)) {
                if (foundElement || foundSequence || foundSomething) {
                    mustBeFirstElement("annotation");
                }
                if (seenAnnotation) {
                    duplicateElement("annotation");
                }
                seenAnnotation = true;

            } else if ("element".equals(local)) {
                foundElement = true;

            } else if (local.equals("group")) {
                // Inside all only element and annotation children are accepted; group, sequence,
                // choice and any are illegal.
                if (compositor instanceof AllCompositor) {
                    illegalElement(curr);
                }
                foundSomething = true;

            } else if ("sequence".equals(local)) {
                if (compositor instanceof AllCompositor) {
                    illegalElement(curr);
                }
                foundSequence = true;

            } else if ("choice".equals(local)) {
                if (compositor instanceof AllCompositor) {
                    illegalElement(curr);
                }
                foundSequence = true;

            } else if ("any".equals(local)) {
                if (compositor instanceof AllCompositor) {
                    illegalElement(curr);
                }
                foundSomething = true;

            } else {
                // A nested all matches none of the branches above, so it is illegal inside every
                // compositor.
                illegalElement(curr);
            }
        }
    }

    /**
     * Convert the compositor to internal form after prevalidation of the entire schema
     * @throws SchemaException if the complex type definition is invalid
     */

    public void postValidate() throws SchemaException {
        // Runs after the whole schema has been prevalidated, so each child element has already
        // built its own particle object to be added here.
        AxisIterator children = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo curr = (NodeInfo)children.next();
            if (curr == null) {
                break;
            }
            String local = curr.getLocalPart();

            if ("any".equals(local)) {
                XSDAny anyThing = (XSDAny)curr;
                ElementWildcard wc = anyThing.getWildcard();
                try {
                    // A failure to add the wildcard is turned into an error, and the return stops
                    // any later children being added.
                    compositor.addParticle(wc);
                } catch (SchemaException err) {
                    error(err.getMessage());
                    return;
                }

            } else if ("annotation".equals(local)) {
                // no action

            } else if ("element".equals(local)) {

                XSDElement elem = (XSDElement)curr;
                ElementParticle p = elem.getElementParticle();
                // Inside all, an element's minOccurs and maxOccurs must each be at most 1. The
                // second test is needed because the unbounded value would not pass the
                // greater-than check on its own.
                if (compositor instanceof AllCompositor) {
                    if (p.getMinOccurs() > 1) {
                        error("Within <all>, an <element> must have @minOccurs equal to 0 or 1");
                    }
                    if (p.getMaxOccurs() > 1 || p.getMaxOccurs() == AbstractParticle.UNBOUNDED) {
                        error("Within <all>, an <element> must have @maxOccurs equal to 0 or 1");
                    }
                }
                compositor.addParticle(p);

            } else if (local.equals("group")){

                XSDGroup p = (XSDGroup)curr;
                GroupReference refp = p.getGroupReference();
                compositor.addParticle(refp);

            } else if (SchemaNames.isCompositorName(local)){

                // A nested compositor contributes the Compositor built by its own
                // prepareAttributes and filled by its own postValidate.
                XSDCompositor p = (XSDCompositor)curr;
                Compositor comp = p.getCompositor();
                compositor.addParticle(comp);

            }
        }
    }

} // end of class XSDCompositor
