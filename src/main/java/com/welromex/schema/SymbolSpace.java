/*
 * Maps the numeric codes of symbol spaces to the words used for them in messages.
 */
package com.welromex.schema;

/**
 * The symbol spaces in which the names of schema components are defined, identified by the codes
 * that ComponentReference.getSymbolSpace() returns.
 */

public final class SymbolSpace {

    private SymbolSpace() {
    }

    /**
     * Get the name of a symbol space, for use in messages
     */
    public static String getSymbolSpaceName(int symbolSpace) {
        switch (symbolSpace) {
            case 801:
                return "element";
            case 802:
                return "attribute";
            case 803:
                return "type";
            case 804:
                return "group";
            case 805:
                return "attribute group";
            case 807:
                return "identity constraint";
            // Any other code yields the generic word "component" instead of failing, so a message
            // can always be built.
            default:
                return "component";
        }
    }
}
