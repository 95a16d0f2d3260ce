/*
 * Registers extension functions, in init, on top of the entries of the inherited vendor library.
 * Each register call gives a name, an implementation class, an operation code, the minimum and
 * maximum argument counts, and the result type and cardinality. The arg calls that follow it set
 * the type and cardinality of each argument position of that entry. Implementation classes are
 * kept in static fields, loaded by name the first time init needs them, and reused by every later
 * init.
 */
package com.welromex.extra;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.functions.StandardFunction;
import net.sf.saxon.functions.VendorFunctionLibrary;
import net.sf.saxon.type.Type;

/**
* Function library defining the Welromex extensions to the XSLT function library
*/

public class ExtraFunctionLibrary extends VendorFunctionLibrary {

    protected void init() {

        // The inherited vendor entries are registered before these.
        super.init();

        StandardFunction.Entry entry;
         
        // Takes four or five arguments; the type of position 4 matters only in the five-argument
        // form, which is also the only case where AnalyzeStringFunction reads argument[4].
        entry = register("analyze-string", analyzeStringFunctionClass==null ?
        		(analyzeStringFunctionClass = loadClass("com.welromex.extra.AnalyzeStringFunction")) :
        			analyzeStringFunctionClass,
                         0, 4, 5, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE);
        StandardFunction.arg(entry, 0, Type.STRING_TYPE, StaticProperty.ALLOWS_ZERO_OR_ONE);
        StandardFunction.arg(entry, 1, Type.STRING_TYPE, StaticProperty.EXACTLY_ONE);
        StandardFunction.arg(entry, 2, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE);
        StandardFunction.arg(entry, 3, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE);
        StandardFunction.arg(entry, 4, Type.STRING_TYPE, StaticProperty.EXACTLY_ONE);

        // Accepts from 1 to 999 arguments, but only position 0 gets a declared type here.
        entry = register("call", dynamicFunctionCallClass==null ?
        		(dynamicFunctionCallClass = loadClass("com.welromex.extra.DynamicFunctionCall")) :
        			dynamicFunctionCallClass,
                         0, 1, 999, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE);
        StandardFunction.arg(entry, 0, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE);

        // With one argument Find returns the indexed sequence itself; with two it looks up each
        // atomic key in argument 1.
        entry = register("find", findClass==null ?
        		(findClass = loadClass("com.welromex.extra.Find")) :
        			findClass,
                         0, 1, 2, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE);
        StandardFunction.arg(entry, 0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE);
        StandardFunction.arg(entry, 1, Type.ANY_ATOMIC_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE);

        // Takes exactly two arguments; DynamicFunction rejects anything but a literal string and a
        // literal integer.
        entry = register("function", dynamicFunctionClass==null ?
        		(dynamicFunctionClass = loadClass("com.welromex.extra.DynamicFunction")) :
        			dynamicFunctionClass,
                         0, 2, 2, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE);
        StandardFunction.arg(entry, 0, Type.STRING_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE);
        StandardFunction.arg(entry, 1, Type.INTEGER_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE);

        // Takes exactly three arguments: any sequence followed by two single items.
        entry = register("for-each-group", forEachGroupFunctionClass==null ?
        		(forEachGroupFunctionClass = loadClass("com.welromex.extra.ForEachGroupFunction")) :
        			forEachGroupFunctionClass,
                         0, 3, 3, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE);
        StandardFunction.arg(entry, 0, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE);
        StandardFunction.arg(entry, 1, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE);
        StandardFunction.arg(entry, 2, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE);
        
        // format-date, format-dateTime and format-time share the FormatDate class and its cached
        // field. They differ only in the type code registered and the type of argument 0.
        entry = register("format-date", formatDateClass==null ?
        		(formatDateClass = loadClass("net.sf.saxon.functions.FormatDate")) :
                    formatDateClass,
                    Type.DATE, 2, 5, Type.STRING_TYPE, StaticProperty.EXACTLY_ONE);
        // The operation code Type.DATE set above is what separates this entry from the other two
        // FormatDate entries, and argument 0 accepts a date or an empty sequence.
        StandardFunction.arg(entry, 0, Type.DATE_TYPE, StaticProperty.ALLOWS_ZERO_OR_ONE);
        StandardFunction.arg(entry, 1, Type.STRING_TYPE, StaticProperty.EXACTLY_ONE);
        // Positions 2 to 4 each accept an empty sequence and apply only when four or five
        // arguments are given.
        StandardFunction.arg(entry, 2, Type.STRING_TYPE, StaticProperty.ALLOWS_ZERO_OR_ONE);
        StandardFunction.arg(entry, 3, Type.STRING_TYPE, StaticProperty.ALLOWS_ZERO_OR_ONE);
        StandardFunction.arg(entry, 4, Type.STRING_TYPE, StaticProperty.ALLOWS_ZERO_OR_ONE);

        // Same arity and argument shape as format-date, with operation code Type.DATE_TIME and a
        // dateTime in position 0.
        entry = register("format-dateTime", formatDateClass==null ?
        		(formatDateClass = loadClass("net.sf.saxon.functions.FormatDate")) :
                    formatDateClass,
                    Type.DATE_TIME, 2, 5, Type.STRING_TYPE, StaticProperty.EXACTLY_ONE);
        StandardFunction.arg(entry, 0, Type.DATE_TIME_TYPE, StaticProperty.ALLOWS_ZERO_OR_ONE);
        StandardFunction.arg(entry, 1, Type.STRING_TYPE, StaticProperty.EXACTLY_ONE);
        StandardFunction.arg(entry, 2, Type.STRING_TYPE, StaticProperty.ALLOWS_ZERO_OR_ONE);
        StandardFunction.arg(entry, 3, Type.STRING_TYPE, StaticProperty.ALLOWS_ZERO_OR_ONE);
        StandardFunction.arg(entry, 4, Type.STRING_TYPE, StaticProperty.ALLOWS_ZERO_OR_ONE);

        // Exactly two arguments, a number and a string, with a single string result.
        entry = register("format-number", formatNumber2Class==null ?
        		(formatNumber2Class = loadClass("net.sf.saxon.functions.FormatNumber2")) :
        			formatNumber2Class,
                         0, 2, 2, Type.STRING_TYPE, StaticProperty.EXACTLY_ONE);
        StandardFunction.arg(entry, 0, Type.NUMBER_TYPE, StaticProperty.EXACTLY_ONE);
        StandardFunction.arg(entry, 1, Type.STRING_TYPE, StaticProperty.EXACTLY_ONE);

        // Last of the three FormatDate entries, with operation code Type.TIME and a time in
        // position 0.
        entry = register("format-time", formatDateClass==null ?
        		(formatDateClass = loadClass("net.sf.saxon.functions.FormatDate")) :
        			formatDateClass,
                         Type.TIME, 2, 5, Type.STRING_TYPE, StaticProperty.EXACTLY_ONE);
        StandardFunction.arg(entry, 0, Type.TIME_TYPE, StaticProperty.ALLOWS_ZERO_OR_ONE);
        StandardFunction.arg(entry, 1, Type.STRING_TYPE, StaticProperty.EXACTLY_ONE);
        StandardFunction.arg(entry, 2, Type.STRING_TYPE, StaticProperty.ALLOWS_ZERO_OR_ONE);
        StandardFunction.arg(entry, 3, Type.STRING_TYPE, StaticProperty.ALLOWS_ZERO_OR_ONE);
        StandardFunction.arg(entry, 4, Type.STRING_TYPE, StaticProperty.ALLOWS_ZERO_OR_ONE);

        // Two or three arguments; position 1 must be exactly one atomic value, and the optional
        // position 2 a single string.
        entry = register("index", indexClass==null ?
        		(indexClass = loadClass("com.welromex.extra.Index")) :
                    indexClass,
                    0, 2, 3, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE);
        StandardFunction.arg(entry, 0, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE);
        StandardFunction.arg(entry, 1, Type.ANY_ATOMIC_TYPE, StaticProperty.EXACTLY_ONE);
        StandardFunction.arg(entry, 2, Type.STRING_TYPE, StaticProperty.EXACTLY_ONE);

        // Exactly two arguments, each any sequence, with the result any sequence.
        entry = register("try", tryClass==null ? 
                (tryClass = loadClass("com.welromex.extra.Try")) :
                    tryClass,
                    0, 2, 2, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE);
        StandardFunction.arg(entry, 0, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE);
        StandardFunction.arg(entry, 1, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE);

    }
    
    
    // Implementation classes, loaded lazily on first registration
    
    static Class analyzeStringFunctionClass;
    
    static Class dynamicFunctionCallClass;
    
    static Class findClass;
 
    static Class dynamicFunctionClass;
    
    static Class forEachGroupFunctionClass;
    
    /**
     * Only the first of the three FormatDate registrations can find this null; the other two reuse
     * the loaded class.
     */
    static Class formatDateClass;
    
    static Class formatNumber2Class; 

    static Class indexClass;
    
    static Class tryClass;
    
    /**
     * The checked ClassNotFoundException becomes an unchecked NoClassDefFoundError, so the
     * conditional expressions in init can call this without declaring the exception.
     */
    static Class loadClass(String name){
	try {
		// Class.forName resolves the name with the class loader of this library class.
		return Class.forName(name);
	} catch (ClassNotFoundException e) {
		// Only the message of the original exception is carried over.
		throw new NoClassDefFoundError(e.getMessage());
	}
    }

    
}
