package com.welromex.validate;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.style.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.Whitespace;

/**
* This ProxyReceiver performs XSD whitespace stripping for elements of element-only content.
*/

public class IgnorableWhitespaceStripper extends ProxyReceiver {

    /**
     * One flag per open element, saying whether whitespace-only text directly inside it is
     * dropped. Slot 0 is the level outside any element and stays false.
     */
    private boolean[] stripStack = new boolean[100];
    private int top = 0;

    public void startElement(int nameCode, int typeCode, int locationId, int properties)
                throws XPathException {
        nextReceiver.startElement(nameCode, typeCode, locationId, properties);
        boolean mustStrip = false;
        // Only complex types whose content is neither simple nor mixed strip whitespace.
        if (typeCode!=-1 && typeCode!=StandardNames.XDT_UNTYPED) {
            // NOTE: this is very inefficient, because it has to go back to the configuration
            // to fetch the definition of the type.
            SchemaType type = getConfiguration().getSchemaType(typeCode);
            if (type.isComplexType()  && !((ComplexType)type).isSimpleContent()) {
                if (!((ComplexType)type).isMixedContent()) {
                    mustStrip = true;
                }
            }
        }
        top++;
        if (top >= stripStack.length) {
            boolean[] newstack = new boolean[top*2];
            System.arraycopy(stripStack, 0, newstack, 0, top);
            stripStack = newstack;
        }
        stripStack[top] = mustStrip;
    }

    public void endElement() throws XPathException{
        nextReceiver.endElement();
        top--;
    }

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        if (chars.length() == 0) {
            // do nothing
      } else if (stripStack[top] && Whitespace.isWhite(chars)) {
            // strip the characters
        } else {
            nextReceiver.characters(chars, locationId, properties);
        }
    }

}
