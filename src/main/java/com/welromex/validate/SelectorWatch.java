package com.welromex.validate;

import com.welromex.extra.WatchManager;
import com.welromex.schema.IdentityConstraint;
import com.welromex.schema.IdentityField;
import com.welromex.schema.Key;
import com.welromex.schema.KeyRef;
import com.welromex.schema.Selection;
import com.welromex.schema.Unique;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.Configuration;
import net.sf.saxon.Err;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sink;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Value;

/**
 * Collects one row of field values for each element the selector matches and checks every row
 * against a shared table. One instance serves all matches of the selector, including matches
 * nested inside each other.
 */
public abstract class SelectorWatch implements Watch {

    IdentityConstraint identityConstraint;  // The identity constraint

    ConstraintChecker constraintChecker;

    private NamespaceResolver namespaceResolver;

    Selection selection;

    int originDepth;    // depth of the element on which this Selector is performed
                                // The depth of an element is one greater than the depth of its parent,
                                // with the root element being at depth 1.

    int numberOfColumns;
            // the number of fields in each row

    Value[] currentRow;
            // the row currently being populated

    Stack activationStack = null;
            // the stack of open rows for handling the nested case (elements have nested values).

    HashMap table =
            // Maps a string built from the hash codes of a row's field values to a List of
            // ValueEntry objects holding the rows with that hash key, so that we can detect
            // duplicates (or find the relevant keyed row for keyref).
           new HashMap(100);

    /**
    * Construct a Watch to handle the identity constraint
    *@param cc the constraint checker that's calling this watch
    *@param ic the identity constraint
    */

    public SelectorWatch(ConstraintChecker cc, IdentityConstraint ic) {
        identityConstraint = ic;
        constraintChecker = cc;
        selection = ic.getSelector().getSelection();
        numberOfColumns = ic.getFields().size();
    }

    /**
    * Get the identity constraint
    */

    public IdentityConstraint getIdentityConstraint() {
        return identityConstraint;
    }

    /**
    * Get the Selection object that this Watch has been set up to process
    */

    public Selection getSelection() {
        return selection;
    }

    /**
    * Set the pipeline configuration
    */

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
    }

    /**
     * Set the NamespaceResolver to be used for interpreting prefixes in XPath expressions
     */

    public void setNamespaceResolver(NamespaceResolver resolver) {
        this.namespaceResolver = resolver;
    }

    /**
    * Set the origin depth
    */

    public void setOriginDepth(int depth) {
        originDepth = depth;
    }

    /**
    * Get the origin depth (the depth of the element from which this watch
    * was initiated)
    */

    public int getOriginDepth() {
        return originDepth;
    }

    /**
    * Activate the watch
    */

    public Receiver activate() throws ValidationException {

    // If this is a recursive SelectorWatch, push things on a stack
    // so that we can perform nested validations
        if (currentRow != null) {
            // A non-null currentRow here means a selected element lies inside another selected
            // element that is still open. The outer row is saved here and restored by deactivate,
            // so values from the two elements never mix in one row.
            if (activationStack == null) {
                activationStack = new Stack();
            }
            activationStack.push(currentRow);
        }

    // create a new row
        currentRow = new Value[numberOfColumns];

    // Create an array of Watch objects (one for each field) to handle this row
        Iterator allFields = identityConstraint.iterateFields();

        int fieldcount = 0;
        WatchManager wm = new WatchManager();
        // Events forwarded by the manager end in a Sink, so the field watches only observe them
        // and nothing further downstream receives them.
        wm.setUnderlyingReceiver(new Sink());
        wm.setPipelineConfiguration(constraintChecker.getPipelineConfiguration());

        while (allFields.hasNext()) {
            IdentityField field = (IdentityField) (allFields.next());
            Selection fieldSelect = field.getSelection();
            FieldWatch w = new FieldWatch(this, fieldSelect, currentRow, fieldcount++);
            w.setNamespaceResolver(namespaceResolver);
            wm.addWatch(w);
         }
         return wm;
    }

    /**
    * Deactivate the watch
    */

    public void deactivate() throws ValidationException {

    // If there is anything being collected in currentRow, it must be incorporated in the table
    // for duplicate/keyref checking
        checkRow(currentRow, false);

        if (activationStack != null && !activationStack.isEmpty()) {
            currentRow = (Value[])activationStack.pop();
        } else {
            currentRow = null;
        }
    }

    /**
    * Close the watch
    */

    public void close() throws ValidationException {
    }

    /**
    * Set a field value. This is done when a FieldWatch finds one of the values required for
    * a given row.
    * @param row the Value[] array that identifies which row we are currently on
    * @param fieldno the field number within that row, which is the column number
    * @param value the value of the field (a typed value)
    * @param nillable true if the element holding the field is nillable
    * @throws ValidationException if this field is set twice, or a key field is nillable
    */

    public void addFieldValue(Value[] row, int fieldno, Value value, boolean nillable)
                                                                                throws ValidationException {
        // A column that is already filled means the field expression matched a second node within
        // the same selected element.
        if (row[fieldno]!=null) {
            ValidationException err = new ValidationException("Identity constraint "
                + Err.wrap(identityConstraint.getName())
                + ": the " + identifyField(fieldno)
                + " selects more than one node");
            int lang = constraintChecker.getPipelineConfiguration().getHostLanguage();
            if (lang == Configuration.XSLT) {
                err.setErrorCode("XTTE1555");
            } else if (lang == Configuration.XQUERY) {
                err.setErrorCode("XQDY0027");
            }
            throw err;
        } else if (nillable && identityConstraint instanceof Key) {
            // Only xs:key rejects a nillable field. For unique and keyref constraints a nillable
            // field's value is stored like any other.
            ValidationException err = new ValidationException(
                "The element declaration of a field in an xs:key constraint must not be nillable");
            int lang = constraintChecker.getPipelineConfiguration().getHostLanguage();
            if (lang == Configuration.XSLT) {
                err.setErrorCode("XTTE1555");
            } else if (lang == Configuration.XQUERY) {
                err.setErrorCode("XQDY0027");
            }
            throw err;
        } else {
            row[fieldno] = value;
        }
    }

    /**
    * Identify the field number of a field within a selector, in user-oriented wording
    */

    private String identifyField(int f) {
        if (numberOfColumns == 1) {
            return "field";
        } else if (f == 0) {
            return "first field";
        } else if (f == 1) {
            return"second field";
        } else if (f == 2) {
            return "third field";
        } else if (f < 20) {
            return (f+1) + "th field";
        } else {
            return "field " + (f + 1);
        }
    }

    /**
    * Check that the current row does not duplicate an existing row
    * @param row the row to be checked
     * @param forKeyRef true if this row is the target of a keyref; false if it's a key/unique
    * @throws ValidationException if the row duplicates another row
    */

    protected void checkRow(Value[] row, boolean forKeyRef) throws ValidationException {

    // If any field is missing, the row is not checked further; for an xs:key
    // constraint a missing field is an error

        StringBuffer keyBuffer = new StringBuffer(100);
        for (int i=0; i<numberOfColumns; i++) {
            if (row[i]==null) {
                if (forKeyRef) {
                    return;
                }
                if (identityConstraint instanceof Unique) {
                    return;
                } else if (identityConstraint instanceof Key) {
                    ValidationException err = new ValidationException("The " + identifyField(i)
                         + " in constraint " + Err.wrap(identityConstraint.getName())
                         + " has no value");
                    int lang = constraintChecker.getPipelineConfiguration().getHostLanguage();
                    if (lang == Configuration.XSLT) {
                        err.setErrorCode("XTTE1555");
                    } else if (lang == Configuration.XQUERY) {
                        err.setErrorCode("XQDY0027");
                    }
                    throw err;
                } else {
                    return;
                }
            }
            keyBuffer.append("" + row[i].hashCode());
        }
        String key = keyBuffer.toString();
        List rows = (List)table.get(key);

    // Do a further check to ensure that there's no type problem: if string A is the string value of
    // node N in a schema of type T, and string B is the string value of a node M in a schema of type U,
    // where T and U are different types with the same (token-based) primitive type (e.g. A and B are both
    // dates, but T and U differ in their date formatting requirements), then we need to be able to tell that
    // (A,N) is different and incompatible with (B,M)

        if (rows!=null) {
            boolean found = false;
            for (Iterator r = rows.iterator(); r.hasNext(); ) {
                boolean match = true;
                ValueEntry candidate = (ValueEntry)r.next();
                Value[] cr = candidate.values;
                for (int i=0; i<row.length; i++) {
                    try {
                        // equals on values of incomparable types throws ClassCastException; that
                        // is counted as a mismatch, not an error.
                        if (!row[i].equals(cr[i])) {
                            match = false;
                            break;
                        }
                    } catch (ClassCastException err) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    found = true;
                    // Entry flags: bit 0x1 is set once a row of the keyref itself has this value,
                    // and the upper 16 bits count the key values that matched it.
                    if (forKeyRef) {
                        // the upper 16 bits of the flags count the references found
                        int count = candidate.flags >> 16;
                        count++;
                        candidate.flags = ((count << 16) | (candidate.flags & 0xffff));
                        if (count > 1 && (candidate.flags & 0x1) != 0) {
                            ValidationException err;
                            err = new ValidationException("More than one referenced value found for keyRef "
                                    + Err.wrap(identityConstraint.getName())
                                    + "\n    " + displayRow(row));
                            int lang = constraintChecker.getPipelineConfiguration().getHostLanguage();
                            if (lang == Configuration.XSLT) {
                                err.setErrorCode("XTTE1555");
                            } else if (lang == Configuration.XQUERY) {
                                err.setErrorCode("XQDY0027");
                            }
                            throw err;
                        }
                    } else if (identityConstraint instanceof KeyRef) {
                        // A keyref row that matches an existing entry marks it as referenced. If
                        // key values arrived first and matched it more than once, the error is
                        // raised here instead.
                        candidate.flags |= 0x0001;
                        if (candidate.flags>>16 > 1) {
                            ValidationException err;
                            err = new ValidationException("More than one referenced value found for keyRef "
                                    + Err.wrap(identityConstraint.getName())
                                    + "\n    " + displayRow(row));
                            int lang = constraintChecker.getPipelineConfiguration().getHostLanguage();
                            if (lang == Configuration.XSLT) {
                                err.setErrorCode("XTTE1555");
                            } else if (lang == Configuration.XQUERY) {
                                err.setErrorCode("XQDY0027");
                            }
                            throw err;
                        }
                    } else {
                        // For xs:unique and xs:key, any exact match is a duplicate.
                        ValidationException err;
                        err = new ValidationException("Non-unique value found for constraint "
                                + identityConstraint.getName() + ": "
                                + displayRow(row));
                        int lang = constraintChecker.getPipelineConfiguration().getHostLanguage();
                        if (lang == Configuration.XSLT) {
                            err.setErrorCode("XTTE1555");
                        } else if (lang == Configuration.XQUERY) {
                            err.setErrorCode("XQDY0027");
                        }
                        throw err;
                    }

                    break;
                }
            }
            if (!found) {
                // The entry keeps the row array itself. This works only because activate allocates
                // a fresh array for each row.
                ValueEntry e = new ValueEntry();
                e.values = row;
                e.flags = (forKeyRef ? 0x00010000 : 0x00000001);
                rows.add(e);
            }
        } else {
            rows = new ArrayList(10);
            ValueEntry e = new ValueEntry();
            e.values = row;
            // A first key value starts with a count of one; a first row of the keyref starts
            // with only the low bit set.
            e.flags = (forKeyRef ? 0x00010000 : 0x00000001);
            rows.add(e);
            table.put(key, rows);
        }
    }

    /**
    * Display a representation of a row as a string (for use in error messages)
    */

    protected String displayRow(Value[] row) {
        if (numberOfColumns == 1) {
            return displayValue(row[0]);
        } else {
            StringBuffer sb = new StringBuffer(100);
            sb.append('(');
            for (int i=0; i<numberOfColumns; i++) {
                if (i != 0) sb.append(", ");
                sb.append(displayValue(row[i]));
            }
            sb.append(')');
            return sb.toString();
        }
    }

    private String displayValue(Value value) {
        if (value == null) {
            return "()";
        } else {
            return value.toString();
        }
    }

    /**
     * Inner class ValueEntry represents an entry in the list of values - the fields of the
     * entry are the values found in the fields of a particular row (that is, externally, the
     * values of the key or unique or foreign key fields), and some indications of whether matching
     * rows have been found.
     */

    static class ValueEntry {
        Value[] values;
        int flags;
    }

}
