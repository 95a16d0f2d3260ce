package com.welromex.sdoc;

import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

public abstract class AnnotationParent extends SchemaElement {
	/**
	 * Validate the element: only a single xs:annotation child is allowed
	 */
	public void validate() throws SchemaException {
		int count = 0;
		AxisIterator kids = iterateAxis(Axis.CHILD);
		while (true) {
			NodeInfo child = (NodeInfo)kids.next();
			if (child == null) break;
			if ("annotation".equals(child.getLocalPart())) {
				// Every xs:annotation after the first is reported as a duplicate.
				if (count++ != 0) {
					duplicateElement("annotation");
				}
			} else {
				illegalElement(child);
			}
		}
	}

}
