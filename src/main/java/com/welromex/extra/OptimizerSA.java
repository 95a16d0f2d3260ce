package com.welromex.extra;

import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerConfigurationException;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.AtomicSequenceConverter;
import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.BinaryExpression;
import net.sf.saxon.expr.BooleanExpression;
import net.sf.saxon.expr.ComputedExpression;
import net.sf.saxon.expr.Container;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.GeneralComparison10;
import net.sf.saxon.expr.Optimizer;
import net.sf.saxon.expr.PathExpression;
import net.sf.saxon.expr.RangeVariableDeclaration;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.Token;
import net.sf.saxon.expr.UntypedAtomicConverter;
import net.sf.saxon.expr.ValueComparison;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.KeyFn;
import net.sf.saxon.instruct.Executable;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.NamespaceConstant;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.pattern.LocationPathPattern;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.KeyDefinition;
import net.sf.saxon.trans.KeyManager;
import net.sf.saxon.trans.StaticError;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Closure;
import net.sf.saxon.value.MemoClosure;
import net.sf.saxon.value.Value;

/**
 * A subclass of the Saxon expression optimizer, overriding a number
 * of methods with special extensions.
 */

public class OptimizerSA extends Optimizer {

    /**
     * Allocate a new Optimizer object.
     */
    public OptimizerSA(Configuration config) {
        super(config);
    }

    /**
    * Create a general comparison expression, given the operands, the operator, and whether
    * backwards-compatible (XPath 1.0) semantics apply.
    */

    public BinaryExpression makeGeneralComparison(Expression p0, int operator, Expression p1, boolean backwardsCompatible) {
        // XPath 1.0 compatibility takes precedence. Even an "=" comparison becomes
        // GeneralComparison10 in backwards-compatible mode, so GeneralComparisonSA is used
        // only for "=" without that flag.
        if (backwardsCompatible) {
            return new GeneralComparison10(p0, operator, p1);
        } else if (operator == Token.EQUALS) {
            return new GeneralComparisonSA(p0, operator, p1);
        } else {
            return new GeneralComparison(p0, operator, p1);
        }
    }

    /**
    * Optimize a copy instruction
    */

    public Expression optimizeCopy(Expression exp)
    throws XPathException {
        Expression optimized = super.optimizeCopy(exp);
        if (optimized != null) return optimized;
        // SequentialCopy reads the document on another thread, so it is tried only when the
        // configuration allows multithreading. Otherwise null means the copy is left as it is.
        if (config.isMultiThreading()) {
            return SequentialCopy.optimize(exp);
        }
        return null;
    }

    /**
    * Make a Closure. This is a sequence that is not evaluated until it is read, and that can be held
    * as a variable. The class determines the way the sequence is calculated when it is first read,
    * and whether it is cached for subsequent reads.
    */

    public Closure makeClosure(Expression expression, int nval) {
        // nval selects the closure kind. 1 gives a plain Closure, FILTERED gives an IndexedClosure,
        // and any other value gives a MemoClosure.
        if (nval == 1)
            return new Closure();
        else if (nval == RangeVariableDeclaration.FILTERED) {
            // value used for indexed variables
            return new IndexedClosure();
        }
        else
            return new MemoClosure();
    }

    /**
     * Try to convert a path expression to use a key, if appropriate
     * @param pathExpr the path expression to be converted
     * @param context the current static context
     * @return null if the conversion cannot be performed
     */

    public Expression convertPathExpressionToKey(PathExpression pathExpr, StaticContext context)
    throws XPathException {

        TypeHierarchy th = context.getConfiguration().getNamePool().getTypeHierarchy();
        // Only absolute paths qualify, because the first step is passed on as the document
        // expression for the generated key() call.
        if (!pathExpr.isAbsolute(th)) {
            return null;
        }

        // See if it's a path starting with a filter expression: either (expr[filter]) or (expr[filter1][filter2]).
        Expression rem = pathExpr.getRemainingSteps();
        FilterExpression fe = null;
        // A predicate such as [a and b] is split into [a][b], so that each conjunct can be tested
        // on its own for indexability.
        if (rem instanceof FilterExpression) {
            fe = (FilterExpression) rem;
            if (fe.getFilter() instanceof BooleanExpression) {
                fe = expandComplexFilter(fe.getBaseExpression(), fe.getFilter());
            }
        } else if (rem instanceof PathExpression) {
                fe = convertToFilterExpression((PathExpression)rem, th);
        }
        if (fe == null) {
            return null;
        } else {
            // The rebuilt filter takes the path's parent, because the key() call built from it
            // copies that parent.
            fe.setParentExpression(pathExpr.getParentExpression());
            return convertFilterExpressionToKey(fe, context, pathExpr.getFirstStep());
        }
    }

    /**
     * Try to convert a filter expression to use a key, if appropriate
     * @param filterExpr the filter expression to be converted. This must be a filter expression
     * of a particular form, otherwise the method returns null.
     * @param context the current static context
     * @param documentExpr an expression returning the document root containing this filter expression
     * @return null if the conversion cannot be performed
     */

    public ComputedExpression convertFilterExpressionToKey(FilterExpression filterExpr, StaticContext context, Expression documentExpr)
    throws XPathException {

        TypeHierarchy th = context.getConfiguration().getNamePool().getTypeHierarchy();

        // A non-zero result means the predicate is an equality with exactly one focus-dependent
        // operand. The sign is not used here, because the loop below finds that operand again.
        int indexable = isIndexableFilter(filterExpr.getFilter());
        if (indexable==0) {
            // A predicate that cannot be indexed is re-applied on top of an inner key() call only
            // if it is not positional.
            if (filterExpr.isPositional(th)) {
                return null;
            }
            return tryConvertingInnerPredicate(filterExpr, context, documentExpr);
        }

        // Now see if the base expression is one that returns nodes in the same document as the context node.
        // Because we're going to be turning a predicate into a key() call, if it doesn't, then we have a problem.
        //
        // We solve this by checking that the base expression has no dependencies other than on the
        // context item, so we only want to know whether it is document-based
        Expression base = filterExpr.getBaseExpression();
        if ((base.getDependencies() & ~StaticProperty.DEPENDS_ON_CONTEXT_ITEM) != 0) {
            return tryConvertingInnerPredicate(filterExpr, context, documentExpr);
        }

        // Extract the operands, in the right order according to whether the filter is reversed
        Expression k = null;
        Expression v = null;
        Expression[] operands = ((BinaryExpression)filterExpr.getFilter()).getOperands();

        // the operand that depends on the focus is the key; the other is the value
        int i;
        // isIndexableFilter has accepted this predicate, so exactly one operand depends on the
        // focus and this loop always sets both k and v. k becomes the key's use expression,
        // evaluated per node; v becomes the lookup value.
        for (i=0; i<2; i++) {
            int p = operands[i].getDependencies();
            if ((p & StaticProperty.DEPENDS_ON_FOCUS) != 0) {
                k = operands[i];
                v = operands[1-i];
                break;
            }
        }

        // The base must be expressible as a match pattern for the key definition; if it is not, no
        // key is created.
        Pattern match = convertToPattern(base);
        if (match==null) return null;
        Pattern pattern = match.analyze(context, Type.NODE_TYPE);

        // A use expression that is not atomic is atomized first, so the key holds atomic values.
        if (!k.getItemType(th).isAtomicType()) {
            k = new Atomizer(k, context.getConfiguration());
            ((Atomizer)k).setParentExpression(filterExpr);
        }

        // Only "=" gets the untypedAtomic adjustments below. An "eq" comparison keeps its operands
        // as they are.
        if (filterExpr.getFilter() instanceof GeneralComparison) {

            ItemType kt = k.getItemType(th);
            AtomicType primv = v.getItemType(th).getAtomizedItemType();

            // Process the operands which might need to be converted, depending on the semantics of comparison:

            // We need to handle five cases:
            //  (1) number (or boolean/date/time?), = *
            //  (2) number, = untypedAtomic
            //  (3) untypedAtomic, = number
            //  (4) string, = *
            //  (5) * *
            //
            // The reason for this is that when comparing untyped atomics, they are compared as
            // if they had the primitive type of the other operand.
            //
            // In case (5), we use "string mirroring": the sequence is duplicated, with one copy
            // left intact as strings, and the other copy converted to untypedAtomic. This achieves
            // the required effect

            if ((kt == Type.ANY_ATOMIC_TYPE || kt == Type.UNTYPED_ATOMIC_TYPE) && primv == Type.ANY_ATOMIC_TYPE) {
                // Both operands are mirrored in the same way, so key values and lookup values
                // carry the same pairs of items.
                k = new StringMirrorExpression(k);
                v = new StringMirrorExpression(v);
            } else if ((kt == Type.ANY_ATOMIC_TYPE || kt == Type.UNTYPED_ATOMIC_TYPE) && primv != Type.UNTYPED_ATOMIC_TYPE && !th.isSubType(primv, Type.STRING_TYPE)) {
                // The key side may be untyped while the value side has a known non-string type, so
                // untyped key values are cast to that type, or to xs:double when it is numeric, as
                // is the value: the untypedAtomic "7.0" then equals the integer 7.
                if (th.isSubType(primv, Type.NUMBER_TYPE)) {
                    primv = Type.DOUBLE_TYPE;
                    v = new AtomicSequenceConverter(v, primv);
                }
                k = new UntypedAtomicConverter(k, primv, false);
            } else if ((primv == Type.ANY_ATOMIC_TYPE || primv == Type.UNTYPED_ATOMIC_TYPE) && (kt != Type.UNTYPED_ATOMIC_TYPE && !th.isSubType(kt, Type.STRING_TYPE))) {
                v = new UntypedAtomicConverter(v, th.isSubType(kt, Type.NUMBER_TYPE) ? Type.DOUBLE_TYPE : (AtomicType)kt, false);
            }
        }

        // The key matches nodes by the pattern, computes k for each node, and compares strings
        // under the context's default collation.
        KeyDefinition keydef = new KeyDefinition(pattern, k, context.getDefaultCollationName(), null);
        // Each rewritten filter gets its own generated key name: "kk" followed by the filter's
        // identity hash code, in the saxon namespace.
        String keyname = "kk" + System.identityHashCode(filterExpr);
        int fingerprint = context.getNamePool().allocate("saxon", NamespaceConstant.SAXON, keyname);

        Executable exec = filterExpr.getExecutable();
        // Without an executable there is no key manager to register the definition with, so the
        // conversion is abandoned.
        if (exec == null) {
            return null;
        }
        KeyManager km = exec.getKeyManager();
        try {
            km.addKeyDefinition(fingerprint, keydef, context.getNamePool());
        } catch (TransformerConfigurationException e) {
            throw new StaticError(e);
        }

        // The call looks up v in the document given by documentExpr. It replaces the filter, so it
        // takes over the filter's parent.
        KeyFn keycall = KeyFn.internalKeyCall(context.getNamePool(), fingerprint, "saxon:" + keyname, v, documentExpr);
        keycall.setParentExpression(filterExpr.getParentExpression());
        return keycall;
    }

    /**
     * Helper method to deal with a filtered filtered expression
     */

    private ComputedExpression tryConvertingInnerPredicate(FilterExpression filterExpr, StaticContext context, Expression documentExpr) throws XPathException {
        // Now see if there's a nested predicate
        Expression base = filterExpr.getBaseExpression();
        // For A[p][q] where q cannot be indexed, the code tries to turn A[p] into a key() call and
        // then re-applies q to its result.
        if (base instanceof FilterExpression) {
            // recursive call
            Expression returnExpr = filterExpr.getFilter();
            ComputedExpression ck = convertFilterExpressionToKey((FilterExpression)base, context, documentExpr);
            if (ck != null) {
                FilterExpression fe = new FilterExpression(ck, returnExpr, context);
                fe.setParentExpression(filterExpr.getParentExpression());
                return fe;
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Create a FilterExpression from a path expression. This exists in order to handle (A/B[predicate])
     * by turning it, in effect, into a filter expression (A/B)[predicate].
     * @param expr A path expression such as A/B[predicate]
     * @param th The Type Hierarchy cache
     * @return A filter expression such as (A/B)[predicate], or null if the last step is not
     * a filter expression with a non-positional predicate.
     */

    public FilterExpression convertToFilterExpression(PathExpression expr, TypeHierarchy th) throws StaticError {
        Expression head = expr.getFirstStep();
        Expression rem = expr.getRemainingSteps();
        // Every leading step of A/B/C/X[p] is collected so the path can be rebuilt around the
        // filter's base.
        List headExpressions = new ArrayList(3);
        headExpressions.add(head);
        while (rem instanceof PathExpression) {
            PathExpression remPath = (PathExpression)rem;
            headExpressions.add(remPath.getFirstStep());
            rem = remPath.getRemainingSteps();
        }
        if (!(rem instanceof FilterExpression)) {
            return null;
        }
        // a positional predicate cannot be moved out of the path
        if (((FilterExpression)rem).isPositional(th)) {
            return null;
        }

        // Now we have a path expression where the prefix is A/B and the suffix is a filter [predicate]
        Expression filter = ((FilterExpression)rem).getFilter();
        Expression base = ((FilterExpression)rem).getBaseExpression();
        boolean compound = base instanceof FilterExpression;
        // The path is rebuilt from right to left so the steps nest in their written order:
        // A/(B/(C/X)).
        for (int i = headExpressions.size()-1; i>=0; i--) {
            Expression pathStep = (Expression)headExpressions.get(i);
            base = new PathExpression(pathStep, base);
        }
        // If the base was itself filtered, as in A/X[p][q], the inner predicate is hoisted as
        // well, giving ((A/X)[p])[q].
        if (base instanceof PathExpression && compound) {
                FilterExpression nested = convertToFilterExpression((PathExpression)base, th);
                if (nested != null) {
                    base = nested;
                }
        }

        // An "and" predicate is split into a chain of separate filters.
        if (filter instanceof BooleanExpression) {
            return expandComplexFilter(base, filter);
        } else {
            FilterExpression fe = new FilterExpression(base, filter, null);
            fe.setParentExpression(expr.getParentExpression());
            return fe;
        }
    }

    /**
     * Turns base[A and B and C] into base[A][B][C], with the first conjunct innermost.
     */
    private FilterExpression expandComplexFilter(Expression base, Expression filter) throws StaticError {
        Container parent = base.getParentExpression();
        List filterExpressions = new ArrayList(4);
        BooleanExpression.listAndComponents(filter, filterExpressions);
        // now we have to create X[A][B][C]
        for (int i=0; i<filterExpressions.size(); i++) {
            base = new FilterExpression(base, (Expression)filterExpressions.get(i), null);
        }

        // The outermost new filter is adopted by the base's former parent when that parent is a
        // computed expression.
        if (parent instanceof ComputedExpression) {
            ((ComputedExpression)parent).adoptChildExpression(base);
        }
        return (FilterExpression)base;
    }

    /**
     * Test an expression to see whether it is suitable as a candidate for conversion to use a key
     * @param filter the expression to be tested
     * @return +1 if the test is of the form (key = value), with the key first;
     * -1 if the test is of the form (value = key), with the key second;
     * 0 if the test is not in one of these forms
     */

    public int isIndexableFilter(Expression filter) {
        if (filter instanceof ValueComparison) {
            if (((ValueComparison)filter).getOperator() == Token.FEQ) {
                return isIndexableComparison((ValueComparison)filter);
            } else {
                return 0;
            }
        } else if (filter instanceof GeneralComparison) {
            if (((GeneralComparison)filter).getOperator() == Token.EQUALS) {
                return isIndexableComparison((GeneralComparison)filter);
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }


    /**
     * Returns +1 when only the first operand depends on the focus and the second is not a Value,
     * and -1 for the mirror case. It returns 0 when both or neither depend on the focus, or when
     * the other operand is a Value.
     */
    private static int isIndexableComparison(BinaryExpression comp) {
        Expression k = comp.getOperands()[0];
        Expression v = comp.getOperands()[1];
        boolean kUsesFocus = (k.getDependencies() & StaticProperty.DEPENDS_ON_FOCUS) != 0;
        boolean vUsesFocus = (v.getDependencies() & StaticProperty.DEPENDS_ON_FOCUS) != 0;
        if (kUsesFocus && !vUsesFocus && !(v instanceof Value)) {
            return +1;
        } else if (vUsesFocus && !kUsesFocus && !(k instanceof Value)) {
            return -1;
        } else {
            return 0;
        }
    }


    /**
     * If an expression uses an indexed variable to filter a sequence, then do the filtering right away,
     * without waiting to evaluate the variable.
     * @param var the variable, whose value is defined as an IndexedClosure. This is the sequence to be filtered.
     * @param indexedExpression the expression such as $day = '2045/07/23' that is used to filter the sequence
     * @param positive +1 if the filter references the context item on the left (e.g. day = $x); -1 if it is
     * on the right (e.g. $x = day); 0 if it doesn't reference the context item at all.
     * @param context the dynamic context
     * @return null if the caller needs to evaluate the indexed expression as part of the predicate to determine
     * whether an item should be included or excluded. Otherwise, an iterator over the items that satisfy the predicate.
     * @throws XPathException if evaluation of the variable values gives rise to a static or dynamic error
     */

    public SequenceIterator tryIndexedFilter(ValueRepresentation var, Expression indexedExpression, int positive, XPathContext context)
    throws XPathException {
        // Only variables made as IndexedClosure (see makeClosure) are searched directly. Null
        // tells the caller to test the predicate item by item.
        if (positive == 0 || !(var instanceof IndexedClosure)) {
            return null;
        }

        Expression[] operands = ((BinaryExpression)indexedExpression).getOperands();
        Expression index;   // the expression to be indexed, the LHS of "=", if any
        Expression key;     // and the other operand
        // The sign of positive says which operand refers to the context item. That operand is the
        // one indexed; the other supplies the lookup keys.
        if (positive > 0) {
            index = operands[0];
            key = operands[1];
        } else {
            index = operands[1];
            key = operands[0];
        }

        // The key operand is evaluated once, in the caller's context, rather than once per item.
        return ((IndexedClosure)var).findItems(index, key.iterate(context), context);
    }

    /**
     * Converts a path such as A/B[p]/C into a LocationPathPattern. It returns null if a step is
     * not an axis step or uses an axis other than child, attribute or descendant.
     */
    private static Pattern convertToPattern(Expression path) {
        // Divide the expression into a sequence of expressions separated by "/"
        List slashExpressions = new ArrayList(3);
        Expression e = path;
        while (e instanceof PathExpression) {
            slashExpressions.add(((PathExpression)e).getFirstStep());
            e = ((PathExpression)e).getRemainingSteps();
        }
        slashExpressions.add(e);

        LocationPathPattern orig = null;
        LocationPathPattern previous = null;
        byte lastAxis = -1;

        // Process the expression components from right to left

        while (slashExpressions.size() > 0) {
            // Steps are consumed from the right. The first pattern built (orig) is for the last
            // step, and each earlier step is linked in as its parent or ancestor pattern.
            e = (Expression)slashExpressions.get(slashExpressions.size()-1);

            // Recognize patterns ending with [predicate]

            List segmentQualifiers = new ArrayList(3);

            while (e instanceof FilterExpression) {
                Expression b = ((FilterExpression)e).getBaseExpression();
                segmentQualifiers.add(((FilterExpression)e).getFilter());
                e = b;
            }

            // Check for step expression

            if (!(e instanceof AxisExpression)) {
                return null;
            }
            AxisExpression step = (AxisExpression)e;
            LocationPathPattern pat = new LocationPathPattern();
            if (orig == null) {
                orig = pat;
            }
            pat.nodeTest = step.getNodeTest();
            // Predicates were collected outermost first; adding them in reverse restores their
            // written order.
            for (int i=segmentQualifiers.size()-1; i>=0; i--) {
                pat.addFilter((Expression)segmentQualifiers.get(i));
            }
            if (previous != null) {
                if (lastAxis==Axis.CHILD || lastAxis==Axis.ATTRIBUTE) {
                    previous.parentPattern = pat;
                    previous = pat;
                } else if (lastAxis==Axis.DESCENDANT) {
                    previous.ancestorPattern = pat;
                    previous = pat;
                } else {
                    return null;
                }
            } else {
                previous = pat;
            }
            // The axis of this step links it to the step on its left.
            lastAxis = step.getAxis();
            slashExpressions.remove(slashExpressions.size()-1);
        }
        // When the loop ends, lastAxis and previous refer to the leftmost step of the path.
        if (lastAxis==Axis.CHILD || lastAxis==Axis.ATTRIBUTE) {
            // for a pattern such as child::para, we must match it only if its parent is a document node
            NodeTestPattern nodeTestPattern = new NodeTestPattern(NodeKindTest.makeNodeKindTest(Type.DOCUMENT));
            previous.parentPattern = nodeTestPattern;
        } else if (lastAxis != Axis.DESCENDANT) {
            return null;
        }
        return orig;
    }


}
