package com.welromex.validate;

import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.number.Numberer_en;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.sort.IntToIntHashMap;
import net.sf.saxon.style.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationException;

/**
 * This class checks elements and attributes whose type is ID, IDREF or IDREFS:
 * ID values must be unique, and every IDREF value must match some ID value
 * by the time the document is closed.
 */

public class IdValidator extends ProxyReceiver {

    /**
     * ID values seen so far in the document. A second occurrence of the same value is reported as
     * not unique.
     */
    private HashSet idValues = new HashSet(100);
    /**
     * IDREF tokens not yet matched by an ID. A later ID removes its entry, so forward references
     * are allowed; whatever remains at close is reported.
     */
    private HashSet unresolvedRefs = new HashSet(100);
    /**
     * Classification of the element being read, or -1 when its text content is not being
     * collected.
     */
    private int currentElementType = -1;
    private StringBuffer buffer = new StringBuffer(100);

    private IntToIntHashMap typeCache = new IntToIntHashMap(20);
      // maps type numbers to one of XS_ID, XS_IDREF, XS_IDREFS, or XDT_UNTYPED (other)

    public IdValidator() {
        typeCache = new IntToIntHashMap(20);
        // -1 marks a type not yet cached; classifyType never stores -1 as a result.
        typeCache.setDefaultValue(-1);
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties)
            throws XPathException {
        switch (classifyType(typeCode & NamePool.FP_MASK)) {
            case StandardNames.XS_ID:
            case StandardNames.XS_IDREF:
            case StandardNames.XS_IDREFS:
                currentElementType = typeCode;
                // Discard text collected for an earlier element.
                buffer.setLength(0);
                break;
            default:
                currentElementType = -1;
                break;
        }
        nextReceiver.startElement(nameCode, typeCode, locationId, properties);
    }

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        if (currentElementType > 0) {
            // Text can arrive in several chunks, so it is joined before the value is checked.
            buffer.append(chars.toString());
        }
        nextReceiver.characters(chars, locationId, properties);
    }

    public void endElement() throws XPathException {
        if (currentElementType > 0) {
            checkValue(currentElementType, buffer);
        }
        currentElementType = -1;
        nextReceiver.endElement();
    }

    public void attribute(int nameCode, int typeCode, CharSequence chars, int locationId, int properties)
            throws XPathException {
        checkValue(typeCode, chars);
        nextReceiver.attribute(nameCode, typeCode, chars, locationId, properties);
    }

    /**
     * Classify a type as id, idref, idrefs, or other
     *
     * @param type the type to be classified
     * @return XS_ID, XS_IDREF, XS_IDREFS, or XDT_UNTYPED (other)
     */

    public int classifyType(int type) {
        switch (type) {
            case StandardNames.XS_ID:
            case StandardNames.XS_IDREF:
            case StandardNames.XS_IDREFS:
                return type;
        }
        // Other built-in types (codes below 1023) are classed as other without a lookup. Higher
        // codes are resolved through the schema type and cached.
        if (type < 1023) {
            return StandardNames.XDT_UNTYPED;
        } else {
            int found = typeCache.get(type);
            if (found == -1) {
                // not cached yet: classify by walking up to the base type
                SchemaType t = getConfiguration().getSchemaType(type);
                // The class is inherited from the base type, recursively, so a type derived from
                // ID counts as ID. An unknown type is other.
                found = (t==null ?
                        StandardNames.XDT_UNTYPED :
                        classifyType(t.getBaseType().getFingerprint()));
                typeCache.put(type, found);
                return found;
            } else {
                return found;
            }
        }
    }

    /**
     * Check the value of an element or attribute according to whether its
     * type annotation classifies it as an ID, IDREF or IDREFS
     *
     * @param type the type annotation
     * @param value the value to be examined
     */

    private void checkValue(int type, CharSequence value) throws XPathException {
        int code = classifyType(type & NamePool.FP_MASK);

        if (code == StandardNames.XS_ID) {
            String s = value.toString();
            if (idValues.contains(s)) {
                ValidationException err = new ValidationException("ID value '" + s + "' is not unique");
                int lang = getPipelineConfiguration().getHostLanguage();
                if (lang == Configuration.XSLT) {
                    err.setErrorCode("XTTE1555");
                } else if (lang == Configuration.XQUERY) {
                    err.setErrorCode("XQDY0027");
                }
                throw err;
            } else {
                idValues.add(s);
                // An ID that appears after a reference to it resolves that reference.
                unresolvedRefs.remove(s);
            }
        } else if (code == StandardNames.XS_IDREF) {
            String s = value.toString();
            if (!idValues.contains(s)) {
                unresolvedRefs.add(s);
            }
        } else if (code == StandardNames.XS_IDREFS) {
            String s = value.toString();
            StringTokenizer tk = new StringTokenizer(s);
            while (tk.hasMoreTokens()) {
                String token = tk.nextToken();
                if (!idValues.contains(token)) {
                    unresolvedRefs.add(token);
                }
            }
        }
    }

    /**
     * Report any IDREF values that have no corresponding ID, otherwise close normally
     */

    public void close() throws XPathException {
        if (!unresolvedRefs.isEmpty()) {

            int n = unresolvedRefs.size();
            String verbAndCount;
            String values;
            if (n == 1) {
                verbAndCount = " is one";
                values = "value";
            } else {
                verbAndCount = " are " + new Numberer_en().toWords(n, Numberer_en.LOWER_CASE);
                values = "values";
            }
            StringBuffer buff = new StringBuffer("There" + verbAndCount + " IDREF " + values + " with no corresponding ID");
            // At most ten values are listed, in HashSet iteration order rather than document
            // order.
            if (n > 10) {
                buff.append(". First ten:");
            } else {
                buff.append(':');
            }
            Iterator iter = unresolvedRefs.iterator();
            int i = 0;
            while (iter.hasNext()) {
                buff.append("\n    ");
                buff.append((String) iter.next());
                if (++i >= 10) {
                    break;
                }
            }
            ValidationException err = new ValidationException(buff.toString());
            int lang = getPipelineConfiguration().getHostLanguage();
            if (lang == Configuration.XSLT) {
                err.setErrorCode("XTTE1555");
            } else if (lang == Configuration.XQUERY) {
                err.setErrorCode("XQDY0027");
            }
            throw err;
        } else {
            // let the document end normally
            super.close();
        }
    }

}
