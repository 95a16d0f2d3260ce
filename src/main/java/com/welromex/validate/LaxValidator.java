package com.welromex.validate;

import net.sf.saxon.om.Validation;
import net.sf.saxon.style.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;

/**
  * LaxValidator is a Validator (interceptor in the parse stream) that is used when lax validation
  * is in force for an element: in this case, if no schema component can be found to validate the
  * element, it will be accepted, provided that it is well-formed. However, if a schema component
  * is found, then full validation by that component is carried out.
*/

public class LaxValidator extends ContentValidator {

    ContentValidator childValidator;

	   /**
	   * Notify the new element
	   * @param nameCode The element name code
	   * @param typeCode The type annotation (replaced by that of the child validator)
	   */

	public void startElement(int nameCode, int typeCode, int locationId, int properties)
	        throws XPathException {

        try {
            childValidator = makeValidator(nameCode, locationId, xsiType, Validation.LAX, getPipelineConfiguration());
        } catch (ValidationException e) {
            String msg = e.getMessage();
            if (getContainingElement() != -1) {
                msg = "In content of " + getContainingElementName() + ": " + msg;
            }
            reportValidationError(msg, true, locationId);
            childValidator = new StripValidator();
        }
        super.startElement(nameCode, childValidator.getAnnotation(), locationId, properties);
    }

    public ContentValidator getChildValidator() {
        return childValidator;
    }

   /**
    * Notify an attribute. The attribute is passed on annotated as xdt:untypedAtomic.
    *
    * @param nameCode The name of the attribute, an integer code representing the name
    * against the name pool of the current query.
    * @param typeCode The type annotation (ignored)
    * @param value The value of the attribute
    */

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
        throws XPathException {
        super.attribute(nameCode, StandardNames.XDT_UNTYPED_ATOMIC, value, locationId, properties);
    }

}
