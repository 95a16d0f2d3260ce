/*
 * Turns an xs:group element into schema components: a top-level element becomes a
 * ModelGroupDefinition, and a nested one becomes a GroupReference registered with the schema.
 * prepareAttributes reads and checks the attributes and records whether the parent is an
 * xs:redefine. validate then checks the child elements. postValidate adds the compositor and group
 * children as particles of the definition. For a group inside a redefine, postValidate either
 * redirects the group's single reference to itself at the renamed group being redefined, or links
 * the new definition to the redefined one, and adds the result to the redefined schema.
 */
package com.welromex.sdoc;

import com.welromex.schema.AbstractParticle;
import com.welromex.schema.Compositor;
import com.welromex.schema.GroupReference;
import com.welromex.schema.ModelGroupDefinition;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaNames;

import java.util.Iterator;

import net.sf.saxon.Err;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.style.StandardNames;
import net.sf.saxon.type.SchemaException;

public class XSDGroup extends SchemaElement {
	
    /**
     * Literal that maxOccurs may hold instead of a number; it maps to AbstractParticle.UNBOUNDED.
     */
    private static final String MAX_OCCURS_WILDCARD = "unbounded";
	
    /**
     * prepareAttributes sets one of these two: the definition for a top-level group, or the
     * reference otherwise.
     */
    private ModelGroupDefinition groupDeclaration = null;
    private GroupReference groupReference = null;
    /**
     * Set only for a reference that carries minOccurs or maxOccurs; validate uses these flags to
     * reject the attributes next to an xs:all child.
     */
    private boolean foundMinOccurs = false;
    private boolean foundMaxOccurs = false;
    
    // True if the element appears within an xs:redefine
    
    private boolean isRedefinition;
    
	public void prepareAttributes() throws SchemaException {
		PreparedSchema schema = getSchema();
		// Read again in postValidate, which casts the parent to XSDRedefine only when this is
		// true.
		isRedefinition = (getParent() instanceof XSDRedefine);
		AttributeCollection atts = getAttributeList();
		if (isTopLevel()) {
		    // Top-level form: a named definition, which takes id and name but no occurrence
		    // attributes.
		    groupDeclaration = new ModelGroupDefinition(schema, this);
			allowAttributes(atts, new String[]{"id", "name"});
			requireAttribute(atts, "name");
		} else {
			// Nested form: the reference is added to the schema's components here, before any of
			// its attributes are read.
			groupReference = new GroupReference(schema, this);
			schema.addComponent(groupReference);
			allowAttributes(atts, new String[]{"id", "maxOccurs", "minOccurs", "ref"});
			requireAttribute(atts, "ref");
		}
		
		//Common attributes
		String value = atts.getValue("", "name");
		if(value != null && groupDeclaration != null) {
		    
			groupDeclaration.setName(value);
			int fingerprint;
            try {
			    // The name must resolve in the target namespace. If it does not, the message goes
			    // to error and the definition receives StandardNames.XS_INVALID_NAME, so it still
			    // carries a fingerprint.
			    fingerprint = getFingerprint(value, REQUIRE_TARGET_NS);
		    } catch (SchemaException err) {
		        error(err.getMessage());
                fingerprint = StandardNames.XS_INVALID_NAME;
		    }
			groupDeclaration.setFingerprint( fingerprint );

		}
		String maxOccursValue = atts.getValue("", "maxOccurs");
		if(maxOccursValue != null && groupReference != null) {
			foundMaxOccurs = true;
		    if (groupDeclaration != null) {
		        mutuallyExclusiveAttributes("name", "maxOccurs");
		    } else {
    			// The value 'unbounded' maps to AbstractParticle.UNBOUNDED, and any other text
    			// must parse as an int. For example, "3" sets maxOccurs to 3, while "-1" and
    			// "many" are reported as invalid.
    			if( MAX_OCCURS_WILDCARD.equals(maxOccursValue)) {
    				//unlimited occurrences
    				groupReference.setMaxOccurs(AbstractParticle.UNBOUNDED);
    			} else {
    				try {
    					int maxOccurs = Integer.parseInt(maxOccursValue);
    					if (maxOccurs < 0) {
    					    invalidAttributeValue("maxOccurs", maxOccursValue, "The value is negative");
    					}
    					groupReference.setMaxOccurs( maxOccurs );
    				} catch (NumberFormatException err) {
    					invalidAttributeValue("maxOccurs", maxOccursValue, "Must be numeric or 'unbounded'");
    				}
    			}
            }
		}
		value = atts.getValue("", "minOccurs");
		if(value != null && groupReference != null) {
		    foundMinOccurs = true;
        	if (groupDeclaration != null) {
        	    mutuallyExclusiveAttributes("name", "minOccurs");
        	} else {
    			try {
    				// Same parse as maxOccurs, but without the 'unbounded' form.
    				int minOccurs = Integer.parseInt(value);
    				if (minOccurs < 0) {
    				    invalidAttributeValue("minOccurs", value, "The value is negative");
    				}
    				groupReference.setMinOccurs(minOccurs);
    			} catch (NumberFormatException err) {
    				invalidAttributeValue("minOccurs", value, "Must be numeric");
    			}
            }
		}
		// Checked only after both attributes are read, so attribute order does not matter.
		if (groupReference != null) {
	        int max = groupReference.getMaxOccurs();
		    // The comparison is skipped when the max is -1. Otherwise, minOccurs="2" with
		    // maxOccurs="1" is reported.
		    if (max != -1) {
		        int min = groupReference.getMinOccurs();
		        if (min > max) {
		            error("maxOccurs must not be less than minOccurs");
		        }
		    }
		}
		
		value = atts.getValue("", "ref");
		if(value != null && groupReference != null) {
			
            if (groupDeclaration != null) {
                mutuallyExclusiveAttributes("name", "ref");
            } else {

    			int groupRef;
    			try {
    			    // Unlike the name, the ref is resolved with the default namespace. On failure
    			    // the method reports the error and returns without calling processId.
    			    groupRef = getFingerprint(value, USE_DEFAULT_NS);
    			} catch (SchemaException err) {
                    error(err.getMessage());
                    return;
                }
    			groupReference.setFingerprint(groupRef);
            }
		} 
		processId();
	}
	
	public ModelGroupDefinition getGroupDeclaration() {
		return groupDeclaration;
	}

	public GroupReference getGroupReference() {
		return groupReference;
	}

	/**
	 * Allows at most one annotation, which must come before any compositor, and at most one child
	 * accepted by SchemaNames.isCompositorName; any other child is reported as illegal.
	 */
	public void validate() throws SchemaException {
		boolean foundAnnotation = false;
		NodeInfo compositorElement = null;
		for(AxisIterator iter = iterateAxis(Axis.CHILD); true;) {
			NodeInfo subElem = (NodeInfo)iter.next();
			if(subElem == null) {
				break;
			}
			String localName = subElem.getLocalPart();
			if("annotation".equals(localName)) {
				if(foundAnnotation) {
					duplicateElement("annotation");
				}
			
				if (compositorElement != null) {
				    mustBeFirstElement("annotation");
				}
				foundAnnotation = true;

			} else if (SchemaNames.isCompositorName(localName)) {
				
			    // An xs:all child cannot be combined with occurrence attributes on this element.
			    if ("all".equals(localName)) {
			        if (foundMinOccurs) {
        		        mutuallyExclusiveElementAndAttribute("all", "minOccurs");
        		    }
			        if (foundMaxOccurs) {
        		        mutuallyExclusiveElementAndAttribute("all", "maxOccurs");
    			    }
		        } 

			    if (compositorElement != null) {
		            // A second compositor is reported against the display name of the first one.
		            mutuallyExclusive(localName, compositorElement.getDisplayName());
			    }
				compositorElement = subElem;
				
			} else {
			    illegalElement(subElem);
			}			
		}

	}
	
	/**
	 * Collects, in document order, each compositor child's Compositor and each group child's
	 * definition into groupDeclaration's particles.
	 */
	public void postValidate() throws SchemaException {
	    AxisIterator iter = iterateAxis(Axis.CHILD);
	    while(true) {
	        NodeInfo childNode = (NodeInfo)iter.next();
	        if(childNode == null) {
	            break;
	        }
	        String localName = childNode.getLocalPart();
	        if (SchemaNames.isCompositorName(localName)) {
	            // The cast relies on every compositor child node being an XSDCompositor.
	            groupDeclaration.addParticle( ((XSDCompositor)childNode).getCompositor());
	        } else if("group".equals(localName)) {
	            groupDeclaration.addParticle(
	                    ((XSDGroup)childNode).getGroupDeclaration());
	        } 
	    }
	    
	    // If this is within a redefine, the group must match a group in the schema being redefined.
	    // If it contains no reference to itself, then we turn the top level group in this schema into
	    // a redefinition of the top-level group in the schema being redefined.
	    
	    if (isRedefinition) {
	        // Both schemas come from the enclosing XSDRedefine. The original definition is looked
	        // up in the one from getExternalSchema, and the result is added to the one from
	        // getRedefinedSchema.
	        PreparedSchema redefiningSchema = ((XSDRedefine)getParent()).getExternalSchema();
	        PreparedSchema redefinedSchema = ((XSDRedefine)getParent()).getRedefinedSchema();
	        if (groupDeclaration != null) {

	            ModelGroupDefinition targetGroup = redefiningSchema.getGroup(groupDeclaration.getFingerprint());
	            if (targetGroup == null) {
	                // A redefinition must name a group that already exists in that schema.
	                throw new SchemaException("Group " + Err.wrap(groupDeclaration.getName()) +
	                        " is not defined in the schema being redefined");
	            }
	            
	            // The search starts with found set to false. A true result means the
	            // self-reference now points at the renamed original group, so no redefinition link
	            // is set.
	            if (!patchUpSelfReferences(groupDeclaration.iterateParticles(), groupDeclaration.getFingerprint(),
	                    targetGroup, false)) {
	                // we didn't find a reference to itself; so set the group that is to be redefined
	                groupDeclaration.setRedefinedModelGroupDefinition(targetGroup);
	            }

	            // The new definition is added in both cases, under its original fingerprint.
	            redefinedSchema.addGroup(groupDeclaration);
	            
	        }
	    }
		
	}
	
	/**
	 * Walks the particles depth-first, descending into nested Compositors. The found flag is
	 * threaded through the recursion, so a second self-reference anywhere in the tree is detected.
	 * Returns whether a self-reference was found in this subtree or before it.
	 */
	private boolean patchUpSelfReferences(Iterator iter, int fingerprint, ModelGroupDefinition targetGroup, boolean foundAny)
	    throws SchemaException {
	    
        PreparedSchema referringSchema = getSchema();
        PreparedSchema redefinedSchema = ((XSDRedefine)getParent()).getRedefinedSchema();

	    // A reference from the group to itself is redirected to the group being redefined, which is
        // given a new name. The group may contain at most one such reference, searched recursively
        // through nested compositors.
        
        boolean found = foundAny;
        while (true) {
            if (!iter.hasNext()) break;
            Object o = iter.next();
            // A self-reference is a GroupReference whose fingerprint equals that of the group
            // being redefined.
            if (o instanceof GroupReference && ((GroupReference)o).getFingerprint() == fingerprint) {
                if (found) {
                    throw new SchemaException(                                
                            "Redefined group " + Err.wrap(groupDeclaration.getName()) +
                            " contains more than one reference to itself");
                }
                found = true;
                GroupReference g = (GroupReference)o;
                // The self-reference must occur exactly once, with both minOccurs and maxOccurs
                // equal to 1.
                if (g.getMinOccurs() != 1) {
                    throw new SchemaException(
                            "Redefined group " + Err.wrap(groupDeclaration.getName()) +
                            " must have minOccurs=1");
                }
                if (g.getMaxOccurs() != 1) {
                    throw new SchemaException(
                            "Redefined group " + Err.wrap(groupDeclaration.getName()) +
                            " must have maxOccurs=1");
                }
                
                // Give the group being redefined a unique name derived from the reference
                
                NamePool namePool = referringSchema.getNamePool();
                String tns = referringSchema.getTargetNamespace();
                String oldLocalName = namePool.getLocalName(g.getFingerprint());
                // The new name is placed in the referring schema's target namespace.
                String newLocalName = oldLocalName + '_' + g.hashCode();
                int nameCode = namePool.allocate("", tns, newLocalName);
                // Only the fingerprint part of the allocated code is kept.
                nameCode = nameCode&NamePool.FP_MASK;
                
                // The reference and the original group receive the same new fingerprint, and the
                // original is registered in the redefined schema under it. The reference then
                // resolves to the old content, while the redefinition keeps the old name.
                g.setFingerprint(nameCode);
                targetGroup.setFingerprint(nameCode);
                redefinedSchema.addGroup(targetGroup);

            } else {
                if (o instanceof Compositor) {
	                // Nested compositors are searched with the current flag passed in, and their
	                // result becomes the new flag.
	                found = patchUpSelfReferences((((Compositor)o).iterateParticles()), fingerprint, targetGroup, found);
                } 
            }
        }
        return found;
        
	}

}
