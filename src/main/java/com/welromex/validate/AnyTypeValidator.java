package com.welromex.validate;

/**
 * Validator for elements whose type is anyType
 */

public class AnyTypeValidator extends LaxValidator {


    /**
     * Constructor
     */

    public AnyTypeValidator() {

    }


}
