/*
 * Decides whether any item of one operand equals any item of the other, and for "=" tries a hash
 * join before the superclass's pairwise comparison of all item pairs. The hash join reads the two
 * iterators in turn, one item from each per round, and fixes a common type from the first pair.
 * Items of that type, with untypedAtomic items converted to it, are matched through comparison
 * keys held in two hash sets. Items of other comparable types are kept in lists and compared
 * pairwise with the other side's list. It returns true at the first match, and false once both
 * sides are exhausted or either side is empty at the start.
 */
package com.welromex.extra;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.Token;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.sort.AtomicComparer;
import net.sf.saxon.trans.DynamicError;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.ValidationErrorValue;

/**
* This class implements the XPath 2.0 general comparison operators. Equality comparisons are
* evaluated using a hash join, giving better performance than quadratic where that is feasible. */


public class GeneralComparisonSA extends GeneralComparison {

    /**
    * Create a general comparison
    */

    public GeneralComparisonSA(Expression p0, int op, Expression p1) {
        super(p0, op, p1);
    }

    /**
    * Optimized evaluation of expression to return a boolean value, used when the context is
    * a boolean expression
    */

    public boolean effectiveBooleanValue(XPathContext c)
        throws XPathException {
        // Only the singleton "=" operator is hash-joined; every other operator goes straight to
        // the superclass evaluation.
        if (singletonOperator == Token.FEQ) {
            try {
                // Each operand is iterated afresh here, and the superclass iterates them again
                // itself, so a fallback after a partial join starts from the first items; errors
                // with any other code propagate.
                return hashJoin(operand0.iterate(c), operand1.iterate(c),
                        c, comparer);
            } catch (DynamicError err) {
                // A type that the first pair did not fix may still compare with untypedAtomic
                // values on the other side, so the pairs are compared one by one below.
                if (!"XPTY0004".equals(err.getErrorCodeLocalPart())) throw err;
            }
        }
        // quadratic evaluation: compare all pairs of values
        return super.effectiveBooleanValue(c);
    }

    /**
    * Implementation of hash join
    * @param leftIterator First operand
    * @param rightIterator Second operand
    * @param context XPath Context
    * @param comparer the comparer used to obtain comparison keys and test equality
    */

    public static boolean hashJoin(SequenceIterator leftIterator,
                                   SequenceIterator rightIterator,
                                   XPathContext context,
                                   AtomicComparer comparer)
    throws XPathException {
        AtomicValue leftVal, rightVal;
        leftVal = (AtomicValue)leftIterator.next();
        // An empty left operand gives false without reading the right operand at all.
        if (leftVal==null) return false;
        rightVal = (AtomicValue)rightIterator.next();
        if (rightVal==null) return false;

        TypeHierarchy th = context.getConfiguration().getNamePool().getTypeHierarchy();
        AtomicType leftType = (AtomicType)leftVal.getItemType(th).getPrimitiveItemType();
        // All numeric primitive types collapse into NUMBER_TYPE, so an integer and a double count
        // as one type and are matched through their comparison keys, not the pairwise lists.
        if (Type.isNumericPrimitiveType(leftType)) leftType = Type.NUMBER_TYPE;

        AtomicType rightType = (AtomicType)rightVal.getItemType(th).getPrimitiveItemType();
        if (Type.isNumericPrimitiveType(rightType)) rightType = Type.NUMBER_TYPE;
        AtomicType commonType;   // type used for the comparison keys

        // The common type comes only from the first pair: two untypedAtomic values give string,
        // and untypedAtomic beside integer gives NUMBER_TYPE. For string beside integer the left
        // type string wins, so the integer fails the comparability check below with XPTY0004,
        // which sends effectiveBooleanValue to the pairwise fallback.
        if (leftType==rightType) {
            commonType = (leftType==Type.UNTYPED_ATOMIC_TYPE ? Type.STRING_TYPE : leftType);
        } else if (leftType==Type.UNTYPED_ATOMIC_TYPE) {
            commonType =  rightType;
        } else {
            commonType = leftType;
        }

        // the index sets hold the comparison keys seen so far; the item lists hold values
        // whose type differs from the common type and which must be compared pairwise

        HashSet leftIndex = new HashSet(20);
        // Only leftIndex is created eagerly, because the right side always probes it; the other
        // collections are created on first use.
        HashSet rightIndex = null;
        List leftItems = null;
        List rightItems = null;
        // Each flag stays true while its iterator still has an item waiting to be processed.
        boolean alive1 = true;
        boolean alive2 = true;

        // Alternating one left and one right item per round lets a match end the loop after
        // reading only part of each operand.
        while (true) {
            if (alive1) {
                // untyped values are converted to the common type
                AtomicValue v = leftVal;
                AtomicType atomicType = leftType;
                if (atomicType==Type.UNTYPED_ATOMIC_TYPE) {
                    atomicType = commonType;
                    // A failed conversion, such as "abc" to a number, comes back as a
                    // ValidationErrorValue, whose exception is thrown here and is not normally
                    // caught for fallback.
                    v = v.convert(commonType, context, true);
                    if (v instanceof ValidationErrorValue) {
                        throw ((ValidationErrorValue)v).getException();
                    }
                }
                Object joinval;
                // A key is stored only while the right side can still produce items, since no
                // later right item could otherwise look it up.
                if (atomicType == commonType) {
                    joinval = comparer.getComparisonKey(v);
                    if (rightIndex!=null && rightIndex.contains(joinval)) {
                        return true;
                    }
                    if (alive2) leftIndex.add(joinval);
                } else {
                    // A value that is not of the common type gets no key; if its type cannot be
                    // compared with the common type at all, XPTY0004 is raised, which triggers the
                    // pairwise fallback.
                    boolean ok = Type.isComparable(atomicType.getFingerprint(),
                                commonType.getFingerprint(), false);
                    if (!ok) {
                        DynamicError de = new DynamicError(
                            "Cannot compare " + atomicType + " to " +
                                    commonType);
                        de.setXPathContext(context);
                        de.setErrorCode("XPTY0004");
                        throw de;
                    }
                }
                // This tests the unconverted type, so an untypedAtomic item that was already
                // looked up by its converted key is also compared in raw form with each stored
                // right item of another type.
                if (leftType!=commonType) {
                    if (rightItems != null) {
                        for (int i=0; i<rightItems.size(); i++) {
                            try
                            {
                                if (comparer.comparesEqual(leftVal, (AtomicValue)rightItems.get(i))) {
                                    return true;
                                }
                            }
                            catch (ClassCastException e) {
                                // A ClassCastException from the comparer becomes FORG0001 when
                                // either value is untypedAtomic, and XPTY0004 otherwise, which
                                // again leads to the pairwise fallback.
                                ItemType t0 = leftVal.getItemType(th);
                                ItemType t1 = ((AtomicValue)rightItems.get(i)).getItemType(th);
                                DynamicError err;
                                if (t0 == Type.UNTYPED_ATOMIC_TYPE || t1 == Type.UNTYPED_ATOMIC_TYPE) {
                                    err = new DynamicError(
                                        "Cannot convert untypedAtomic value to type of other operand");
                                    err.setErrorCode("FORG0001");
                                } else {
                                    err = new DynamicError(
                                                 "Cannot compare " + t0 + " to " + t1);
                                    err.setErrorCode("XPTY0004");
                                }
                                err.setXPathContext(context);
                                throw err;
                            }
                        }
                    }
                    if (alive2) {
                        // The raw value is kept only while the right side can still bring items to
                        // compare it against.
                        if (leftItems==null) leftItems = new ArrayList(10);
                        leftItems.add(leftVal);
                    }
                }
                // advance in sequence 1
                leftVal = (AtomicValue)leftIterator.next();
                if (leftVal==null) {
                    alive1 = false;
                    // Once both sides are exhausted without a match the result is false.
                    if (!alive2) return false;
                } else {
                    leftType = (AtomicType)leftVal.getItemType(th).getPrimitiveItemType();
                    if (Type.isNumericPrimitiveType(leftType)) leftType = Type.NUMBER_TYPE;
                }
            }
            // The right side mirrors the left, but it probes leftIndex, which always exists, and
            // it stores its keys in rightIndex only while the left side is alive.
            if (alive2 ) {
                AtomicValue v = rightVal;
                AtomicType atomicType = rightType;
                if (atomicType==Type.UNTYPED_ATOMIC_TYPE) {
                    atomicType = commonType;
                    v = v.convert(commonType, context, true);
                    if (v instanceof ValidationErrorValue) {
                        throw ((ValidationErrorValue)v).getException();
                    }
                }
                Object joinval;
                if (atomicType == commonType) {
                    joinval = comparer.getComparisonKey(v);
                    if (leftIndex.contains(joinval)) {
                        return true;
                    }
                    if (alive1) {
                        if (rightIndex==null) rightIndex = new HashSet(20);
                        rightIndex.add(joinval);
                    }
                } else {
                    boolean ok = Type.isComparable(atomicType.getFingerprint(),
                                commonType.getFingerprint(), false);
                    if (!ok) {
                        // Unlike the left side, this message names the full item type of the right
                        // value, not its primitive type.
                        AtomicType t = (AtomicType)rightVal.getItemType(th);
                        DynamicError err = new DynamicError(
                                         "Cannot compare " + commonType + " to " + t);
                        err.setXPathContext(context);
                        err.setErrorCode("XPTY0004");
                        throw err;
                    }
                }
                if (rightType!=commonType) {
                    if (leftItems != null) {
                        for (int i=0; i<leftItems.size(); i++) {
                            try
                            {
                                if (comparer.comparesEqual(rightVal, (AtomicValue)leftItems.get(i))) {
                                    return true;
                                }
                            }
                            catch (ClassCastException e) {
                                ItemType t0 = rightVal.getItemType(th);
                                ItemType t1 = ((AtomicValue)leftItems.get(i)).getItemType(th);
                                DynamicError err;
                                // The arguments are swapped compared with the left-side handler,
                                // so the messages still name the left item's type first.
                                if (t1 == Type.UNTYPED_ATOMIC_TYPE || t0 == Type.UNTYPED_ATOMIC_TYPE) {
                                    err = new DynamicError(
                                        "Cannot convert untypedAtomic value to type of other operand");
                                    err.setErrorCode("FORG0001");
                                } else {
                                    err = new DynamicError(
                                                 "Cannot compare " + t1 + " to " + t0);
                                    err.setErrorCode("XPTY0004");
                                }
                                err.setXPathContext(context);
                                throw err;
                            }

                        }
                    }
                    if (alive1) {
                        if (rightItems==null) rightItems = new ArrayList(10);
                        rightItems.add(rightVal);
                    }
                }
                // advance in sequence 2
                rightVal = (AtomicValue)rightIterator.next();
                if (rightVal==null) {
                    alive2 = false;
                    if (!alive1) return false;
                } else {
                    rightType = (AtomicType)rightVal.getItemType(th).getPrimitiveItemType();
                    if (Type.isNumericPrimitiveType(rightType)) rightType = Type.NUMBER_TYPE;
                }
            }
            // have we exhausted both lists?
            if (!alive1 && !alive2) return false;
        }

    }

    /**
    * Get the corresponding comparison with the operands swapped and the operator inverted.
    */

    protected GeneralComparison getInverseComparison() {
        // The operands are swapped and the operator is mapped through Token.inverse, so the
        // inverse comparison still uses this hash-joining class.
        return new GeneralComparisonSA(operand1, Token.inverse(operator), operand0);
    }
    protected String displayOperator() {
        // The prefix marks this variant in displayed expression trees.
        return "SA many-to-many " + super.displayOperator();
    }

}
