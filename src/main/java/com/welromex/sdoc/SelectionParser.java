package com.welromex.sdoc;

import com.welromex.schema.PathSelection;
import com.welromex.schema.Selection;
import com.welromex.schema.UnionSelection;

import java.util.ArrayList;

import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionParser;
import net.sf.saxon.expr.PathExpression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.Token;
import net.sf.saxon.expr.Tokenizer;
import net.sf.saxon.om.Axis;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.DynamicError;
import net.sf.saxon.trans.StaticError;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
 * Parses the restricted XPath used in selectors: a union of relative paths with child steps, an
 * optional leading ".//", and an optional final attribute step.
 */
public class SelectionParser extends ExpressionParser {

    private static final NodeTest[] EMPTY_NODETEST_ARRAY = new NodeTest[0];

    /**
    * Parse a selection
    * @param selector the string form of the XPath expression to be parsed
    * @param env the static context for parsing the expression
    * @param allowAttributes true if the path expressions is allowed to make its selection on attributes
    */

    public Selection parseSelector(String selector,
                           StaticContext env,
                           boolean allowAttributes
                           ) throws XPathException {
        // Each call overwrites the inherited context, name checker and tokenizer, so one instance
        // parses one expression at a time.
        this.env = env;
        nameChecker = env.getConfiguration().getNameChecker();
        t = new Tokenizer();
        try {
            t.tokenize(selector, 0, -1, 1);
        } catch (StaticError err) {
            // Tokenizer errors are reported through grumble, in the same form as parse errors.
            grumble(err.getMessage());
        }
        Selection selection = parseSelector(allowAttributes);
        if (t.currentToken != Token.EOF) grumble(
                "Unexpected token " + currentTokenDisplay() + " beyond end of expression");
        return selection;
    }

    /**
    * Parse a SelectorType - without the terminating EOF token.
    * @param allowAttributes true if the selection may select attributes
    * @return the parsed Selection
    */

    private Selection parseSelector(boolean allowAttributes) throws XPathException {
        Selection selection = null;
        while (true) {
            PathSelection elementPath = parsePathSelector();
            // The attribute check applies to each branch.
            if (elementPath.getAttributeTest() != null && !allowAttributes) {
                grumble("Expression in selector must not select attribute nodes");
            }
            if (selection == null) {
                selection = elementPath;
            } else {
                // Unions nest to the left: "a|b|c" becomes Union(Union(a,b),c).
                selection = new UnionSelection(selection, elementPath);
            }
            if (t.currentToken == Token.UNION) {
                nextToken();
            } else {
                return selection;
            }
        }
    }

    /**
    * Parse a PathSelector
    * @return the parsed expression
    */

    private PathSelection parsePathSelector() throws XPathException {
        // Simplified first, because makePathSelection works on the shape of the simplified
        // expression.
        Expression e = parseRelativePath().simplify(env);
        try {
            return makePathSelection(e, true);
        } catch (XPathException err) {
            grumble(err.getMessage());
            return null;
        }
    }

    /**
    * Construct a PathSelection representing an expression.
    * @param e the expression to turn into a PathSelection
    * @param report true if errors are to be reported by throwing an exception, false to return null instead
    */

    public static PathSelection makePathSelection(Expression e, boolean report) throws XPathException {
        // "." on its own gives an anchored selection with no steps and no attribute test.
        if (e instanceof ContextItemExpression) {
            NodeTest[] steps = new NodeTest[0];
            return new PathSelection(steps, true, null);
        }

        // The selection stays anchored unless a descendant step comes before any child step.
        boolean anchorAtThisNode = true;
        ArrayList steps = new ArrayList(5);
        boolean atStepStart = true;

        while(e instanceof PathExpression) {
            Expression first = ((PathExpression)e).getFirstStep();
            // "." steps add nothing, so "./a" yields the same selection as "a".
            if (first instanceof ContextItemExpression) {
                // no action
            } else if (!(first instanceof AxisExpression)) {
                // A filtered step, such as "a[1]", cannot be matched by name alone.
                if (report) throw new DynamicError("invalid step in selector");
                return null;
            } else {
                AxisExpression exp = (AxisExpression)first;
                // A descendant step is accepted only before any child step and makes the selection
                // unanchored.
                if (exp.getAxis() == Axis.DESCENDANT_OR_SELF) {
                    if (atStepStart && (exp.getNodeTest() == null || exp.getNodeTest() instanceof AnyNodeTest)) {
                        anchorAtThisNode = false;
                        atStepStart = false;
                    } else {
                        if (report) throw new DynamicError(
                                "// operator may be used only at the start of the path");
                        return null;
                    }
                } else if (exp.getAxis() == Axis.DESCENDANT) {
                    // The same rule applies to the descendant axis, whose test is the first step.
                    if (atStepStart) {
                        steps.add(exp.getNodeTest());
                        anchorAtThisNode = false;
                        atStepStart = false;
                    } else {
                        if (report) throw new DynamicError(
                                "// operator may be used only at the start of the path");
                        return null;
                    }
                } else if (exp.getAxis() == Axis.ATTRIBUTE) {
                    // An attribute step here is not the last step, so it is rejected.
                    if (report) throw new DynamicError(
                                "attribute axis may be used only at the end of the path");
                    return null;
                } else if (exp.getAxis() == Axis.CHILD) {
                    steps.add(exp.getNodeTest());
                    atStepStart = false;
                } else {
                    if (report) throw new DynamicError(
                                "invalid axis in selector");
                    return null;
                }
            }
            // The loop ends when the remaining expression is no longer a path, which leaves the
            // final step in e.
            e = ((PathExpression)e).getRemainingSteps();
        }
        NodeTest attributeTest = null;
        // In the final step an attribute test goes to attributeTest, not into steps, and a
        // descendant step with no step before it makes the selection unanchored. Any other final
        // step, or one that selects nodes other than elements (such as text()), is declined.
        if (e instanceof ContextItemExpression) {
            // no action
        } else if (!(e instanceof AxisExpression)) {
            if (report) throw new DynamicError("invalid step in selector");
            return null;
        } else {
            AxisExpression exp = (AxisExpression)e;
            if (exp.getAxis() == Axis.ATTRIBUTE) {
                attributeTest = exp.getNodeTest();
            } else if (exp.getAxis() != Axis.CHILD && (exp.getAxis() != Axis.DESCENDANT || !steps.isEmpty())
                    || exp.getNodeTest().getPrimitiveType() != Type.ELEMENT) {
                if (report) throw new DynamicError("invalid step in selector");
                return null;
            } else if (exp.getAxis() == Axis.DESCENDANT) {
                steps.add(exp.getNodeTest());
                anchorAtThisNode = false;
            } else {
                steps.add(exp.getNodeTest());
            }
        }
        NodeTest[] stepArray = (NodeTest[])steps.toArray(EMPTY_NODETEST_ARRAY);
        return new PathSelection(stepArray, anchorAtThisNode, attributeTest);
    }

    /**
    * Parse the StepExpr production, restricted to the forms allowed in a selector:
    * ".", a child step, or an attribute step written with "@" or an explicit axis.
    *
    * <p>Overrides the method in ExpressionParser.</p>
    */

    protected Expression parseStepExpression() throws StaticError {
        byte axis;
        // Child steps test elements. Only the attribute forms below change this.
        short nodeType = Type.ELEMENT;
        switch (t.currentToken) {
            case Token.DOT:
                nextToken();
                return new ContextItemExpression();
            case Token.AT:
                nextToken();
                switch (t.currentToken) {
                    case Token.NAME:   // name tests
                    case Token.STAR:
                    case Token.PREFIX:
                        axis = Axis.ATTRIBUTE;
                        nodeType = Type.ATTRIBUTE;
                        break;
                    default:
                        grumble("Unexpected token " + currentTokenDisplay() + " after axis name");
                        return null;
                }
                break;
            case Token.NAME:   // name tests
            case Token.STAR:
            case Token.PREFIX:
                axis = Axis.CHILD;
                break;
            case Token.AXIS:
                // Any axis other than child or attribute is rejected. The principal node type then
                // sets whether the name test matches elements or attributes.
                axis = Axis.getAxisNumber(t.currentTokenValue);
                if (axis != Axis.CHILD && axis != Axis.ATTRIBUTE) grumble("Only the child and attribute axes are permitted");
                nodeType = Axis.principalNodeType[axis];
                nextToken();
                switch (t.currentToken) {
                    case Token.NAME:   // name tests
                    case Token.STAR:
                    case Token.PREFIX:
                        break;
                    default:
                        grumble("Unexpected token " + currentTokenDisplay() + " after axis name");
                        return null;
                }
                break;
            default:
                grumble("Unexpected token " + currentTokenDisplay() + " in path expression");
                return null;
        }
        // The node test is built for the chosen node kind, so a name matches only that kind of
        // node.
        NodeTest test = parseNodeTest(nodeType);
        return new AxisExpression(axis, test);
    }

}
