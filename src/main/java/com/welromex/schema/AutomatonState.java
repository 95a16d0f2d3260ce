package com.welromex.schema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import javax.xml.transform.TransformerException;

import net.sf.saxon.Err;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.sort.IntHashMap;
import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.sort.IntIterator;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;

/**
 * AutomatonState is used to construct a non-deterministic finite automaton (NFA)
 * for a content model, which can then be converted to a deterministic automaton (DFA)
 * using {@link #determinizeNew}. Each state has a set of lambda transitions, a set of
 * transitions on specific element declarations, and a set of transitions on element
 * wildcards. A state may be marked as a final state of its machine.
 */

public class AutomatonState { 

    int stateNumber;
        // the unique number identifying the state within its automaton
    private transient List lambdaTransitions = null;
        // the lambda-transitions (epsilon-transitions) leaving this state
    private IntHashMap specificTransitions = null;
        // the transitions other than lambda-transitions (or epsilon-transitions).
        // They are indexed by the fingerprint of the element name.
    private Edge[] wildcardEdges;
        // the array of wildcard edges (edges with an element wildcard matcher as label)
    private boolean isFinalState = false;
        // true if this is a final state for the automaton 
    private transient IntHashSet provenance = null; // used only temporarily while building a DFA
    public static final Edge[] EMPTY_EDGE_ARRAY = new Edge[0];

    /**
     * Create an AutomatonState within a given machine
     * @param machine the machine of which this becomes a part
     */

    public AutomatonState(FiniteStateMachine machine) {
        // Registering with the machine gives this state its number. Lambda closures and provenance
        // sets hold only these numbers and turn them back into states through machine.getState, so
        // every state must be created through this constructor.
        machine.allocateStateNumber(this);
    }

    /**
     * Compile a finite state automaton for a Particle within a complex type definition.
     * This compiles a finite state automaton (FSA) for the Particle.
     * @param particle    The particle to be compiled into an FSA
     * @param state2      The finish state of the FSA for the higher level content model.
     * @param container   The complex type to which the particle belongs. This
     * is used to obtain the configuration, and is registered with the element declarations used.
     * @return The start state of an FSA which matches the elements that can be matched by
     * the particle (up to finish state state2)
     * @throws SchemaException
     */

    public static AutomatonState compileParticle(
            Particle particle, AutomatonState state2, UserComplexType container, FiniteStateMachine machine)
    throws SchemaException, UnresolvedReferenceException {
        // The automaton is built backwards. state0 starts at the finish state, and each compiled
        // copy of the term is placed in front of it, so the state returned is the start of the
        // whole particle.
        AutomatonState state0 = state2;

        int maxOccurs = particle.getMaxOccurs();
        int minOccurs = particle.getMinOccurs();

        // Every occurrence compiles a fresh copy of the term, so large counts create many states.
        // A maxOccurs above occurrenceLimits[1] becomes unbounded, which needs only one looping
        // copy. A minOccurs above occurrenceLimits[0] is lowered to that limit. Both changes are
        // reported as warnings.
        int[] occurrenceLimits = container.getSchema().getConfiguration().getOccurrenceLimits();
        if (maxOccurs > occurrenceLimits[1]) {
            try {
                container.getSchema().getConfiguration().getErrorListener().warning(
                        new TransformerException("maxOccurs value of " + maxOccurs + " treated as unbounded"));
            } catch (TransformerException e) {
                // The error listener may turn the warning into an exception to stop compilation;
                // that surfaces here as a SchemaException.
                throw new SchemaException(e);
            }
            maxOccurs = AbstractParticle.UNBOUNDED;
        }

        if (minOccurs > occurrenceLimits[0]) {
            try {
                container.getSchema().getConfiguration().getErrorListener().warning(
                        new TransformerException("minOccurs value of " + minOccurs + " treated as " + occurrenceLimits[0]));
            } catch (TransformerException e) {
                throw new SchemaException(e);
            }
            minOccurs = occurrenceLimits[0];
        }

        // In the unbounded case the term runs from its start into state1, and state1 loops back to
        // the start by a lambda transition. The start also leaves by a lambda to state0, so the
        // term may be matched zero or more times before the mandatory copies are placed in front.
        if (maxOccurs == AbstractParticle.UNBOUNDED) {

            AutomatonState state1 = new AutomatonState(machine);

            // Compile the term so that it leads to state1, and allow leaving
            // the loop by a lambda transition to the current finish state
            AutomatonState state = compileTerm(particle.getTerm(), state1, container, machine);
            // This lambda must be added before the loop-back below. addLambdaTransition copies
            // finality only from a target that is already final, so state must be final before
            // state1 links to it.
            state.addLambdaTransition(state0);

            // From state1, loop back to the start of the term
            state1.addLambdaTransition(state);

            // Move to state0
            state0 = state;
        } else {
            // For each additional occurrence, configure a lambda transition from the start of
            // that occurrence to the end of the content model.

            for (int i = 0, n = maxOccurs - minOccurs; i < n; i++) {
                // From here, traverse the content model once
                AutomatonState state1 = compileTerm(particle.getTerm(), state0, container, machine);

                // And from alternate points, consider the empty event sequence
                state1.addLambdaTransition(state2);

                // Move to state0
                state0 = state1;
            }
        }

        // Having gone back to the beginning, set up the required number of occurrences

        for (int i = 0, n = minOccurs; i < n; i++) {
            // From here, traverse the content model once
            AutomatonState state1 = compileTerm(particle.getTerm(), state0, container, machine);

            // Move to state0
            state0 = state1;
        }

        return state0;
    }

    /**
     * Compile a term of a particle. The term may be an element declaration,
     * a wildcard, a compositor (sequence, choice, all), or a model group
     * reference.  The base case is that it is an element declaration
     * or wildcard.
     * @param term      The particle term to be compiled
     * @param state1    The finish state for the particle term.
     * @param container The complex type to which the particle belongs. This
     * is used to obtain the configuration, and is registered with the element declarations used.
     * @return The start state of an FSA that matches the element events
     * that can be matched by the particle term (up to finish state state1).
     * @throws SchemaException
     */

    private static AutomatonState compileTerm(Term term, AutomatonState state1, UserComplexType container, FiniteStateMachine machine)
    throws SchemaException, UnresolvedReferenceException {

        if (term instanceof ElementWildcard) {
            AutomatonState state0 = new AutomatonState(machine);
            Edge edge = new Edge();
            edge.term = term;
            edge.targetState = state1;
            state0.addWildcardTransition(edge);
            return state0;
        } else if (term instanceof ElementDecl) {
            AutomatonState state0 = new AutomatonState(machine);
            Edge edge = new Edge();
            edge.term = term;
            edge.targetState = state1;
            state0.addSpecificTransition(edge);

            // also index any element declarations in this element's substitution group

            int fp = ((ElementDecl) term).getFingerprint();
            // Substitution group members get their own edges from the same start state, so an
            // instance may use any non-abstract member in place of the head. The member with the
            // head's own fingerprint is skipped because its edge is already in place. Every
            // member, abstract or not, is still registered with the container.
            for (Iterator se = ((ElementDecl) term).iterateSubstitutionGroup(); se.hasNext();) {
                ElementDecl elem = (ElementDecl) se.next();
                if (elem.getFingerprint() != fp && !elem.isAbstract()) {
                    Edge edge2 = new Edge();
                    edge2.term = elem;
                    edge2.targetState = state1;
                    state0.addSpecificTransition(edge2);
                }
                // register the fact that this content model uses this element declaration
                elem.registerComplexTypeUsingThisElement(container);
            }

            return state0;

        } else if (term instanceof ChoiceCompositor) {
            // do the child particles in parallel from this state

            AutomatonState state0 = new AutomatonState(machine);
            // Every alternative ends at the shared finish state1 and is entered from the new start
            // by a lambda transition. Choosing between alternatives is left to determinization.
            for (Iterator pIter = ((Compositor) term).iterateParticles(); pIter.hasNext();) {
                Particle child = (Particle) pIter.next();
                AutomatonState stateEnd = compileParticle(child, state1, container, machine);
                state0.addLambdaTransition(stateEnd);
            }
            return state0;

        } else {  // might be a model group reference or a group definition
            if (term instanceof GroupReference) {
                GroupReference ref = (GroupReference) term;
                term = ref.getGroup();
                if (term == null) {
                    throw new UnresolvedReferenceExceptionImpl(ref);
                }
            }

            // An all compositor is compiled here exactly like a sequence, so its particles are
            // accepted only in their declared order.
            if (term instanceof SequenceCompositor ||
                    term instanceof ModelGroupDefinition ||
                    term instanceof AllCompositor) {
                AutomatonState state0 = state1;

                // Compile the child particles in reverse order;
                // that is, child particles appearing later are translated closer to the finish state

                // get all the child particles of the compositor term

                Iterator pIter = ((Compositor) term).iterateParticles();
                List children = new ArrayList(10);
                while (pIter.hasNext()) {
                    children.add(0, pIter.next());
                }

                for (Iterator i = children.iterator(); i.hasNext();) {
                    Particle child = (Particle) i.next();
                    state0 = compileParticle(child, state0, container, machine);
                }

                return state0;
            } else {
                // should not happen
                throw new IllegalStateException("Unknown type of term " + term.getClass());
            }

        }

    }

    /**
     * Discover whether this state is a final state for its machine
     * @return boolean This returns true if this is a final state of the
     * associated machine.
     */

    public boolean isFinalState() {
        return isFinalState;
    }

    /**
     * Distinguish whether this is a final state for the machine
     * @param isFinalState true if this is a final state of the
     * associated machine, otherwise false.
     */

    public void setFinalState(boolean isFinalState) {
        this.isFinalState = isFinalState;
    }

    /**
     * Add a new lambda transition from this state to another state
     * @param state the destination of the new lambda transition
     */

    public void addLambdaTransition(AutomatonState state) {
        // Finality is copied from the target only when the transition is added; a target marked
        // final later does not update this state. determinizeNew recomputes finality from the
        // whole lambda closure.
        if (state.isFinalState()) {
            this.setFinalState(true);
        }
        if (lambdaTransitions == null) {
            lambdaTransitions = new ArrayList(3);
        }
        if (!lambdaTransitions.contains(state)) {
            lambdaTransitions.add(state);
        }
    }

    /**
     * Add an edge to the state representing a transition on an element declaration.
     * @param edge the edge to be added
     * @throws SchemaException if the edge label represents the same element as some other edge,
     * or if the element also matches a wildcard edge of this state
     */

    private void addSpecificTransition(Edge edge) throws SchemaException {

        ElementDecl elem = (ElementDecl) edge.getTerm();
        int fp = elem.getFingerprint();
        if (specificTransitions == null) {
            specificTransitions = new IntHashMap(5);
        } else {
            // Specific transitions are keyed by fingerprint, so a state holds at most one edge per
            // element name. Re-adding the same declaration object is ignored. A different
            // declaration with the same name is ambiguous, because an element event could not
            // choose between them.
            Edge other = (Edge) specificTransitions.get(fp);
            if (other != null) {
                if (other.term == elem) {
                    return; // the same element declaration is already present
                } else {
                    throw new SchemaException("Ambiguous content model, element " +
                            Err.wrap(elem.getDisplayName(), Err.ELEMENT) + " appears more than once");
                }
            }
        }

        // check also for overlap with element wildcard transitions

        if (wildcardEdges != null) {
            // An element conflicts with a wildcard whenever the wildcard accepts the element's
            // namespace; local names are not compared.
            String uri = elem.getNamespaceURI();
            for (int e = 0; e < wildcardEdges.length; e++) {
                if (((ElementWildcard) wildcardEdges[e].getTerm()).matches(uri)) {
                    throw new SchemaException("Ambiguous content model, element " +
                            Err.wrap(elem.getDisplayName(), Err.ELEMENT) + " appears in its own right, and also matches an <xs:any> wildcard");
                }
            }
        }

        specificTransitions.put(fp, edge);
    }

    /**
     * Add a wildcard transition to a state
     * @param edge the edge being added. The term of the edge must represent
     * a wildcard.
     * @throws SchemaException if it would conflict with a non-wildcard transition
     * already defined at this state, or with another wildcard transition involving
     * the same elements.
     */

    public void addWildcardTransition(Edge edge) throws SchemaException {
        if (wildcardEdges == null) {
            wildcardEdges = EMPTY_EDGE_ARRAY;
        } else {
            // check that this wildcard is disjoint from all current wildcards
            ElementWildcard particle = (ElementWildcard) edge.getTerm();
            for (int e = 0; e < wildcardEdges.length; e++) {
                Edge other = wildcardEdges[e];
                if (particle.isIntensionalSubset((ElementWildcard) other.getTerm()) ||
                        ((ElementWildcard) other.getTerm()).isIntensionalSubset(particle)) {
                    throw new SchemaException("Ambiguous content model, there are two <xs:any> wildcards " +
                            "that match overlapping sets of namespaces");
                }
            }
        }

        // check that the new wildcard doesn't match any elements already in the list of non-wildcard transitions
        ElementWildcard particle = (ElementWildcard) edge.getTerm();
        // This mirrors the check in addSpecificTransition, so a conflict is found whichever edge
        // is added first.
        if (specificTransitions != null) {
            for (Iterator iter = specificTransitions.valueIterator(); iter.hasNext();) {
                Edge other = (Edge) iter.next();
                if (particle.matches(
                        ((ElementDecl) other.getTerm()).getNamespaceURI())) {
                    throw new SchemaException("Ambiguous content model, element " +
                            Err.wrap(((ElementDecl) other.getTerm()).getDisplayName(), Err.ELEMENT)
                            + " appears in its own right, and also matches an <xs:any> wildcard");
                }
            }
        }

        // ok, it is safe to add the transition
        Edge[] w2 = new Edge[wildcardEdges.length + 1];
        // The array is replaced rather than changed, so an array returned earlier by
        // getWildcardEdges keeps its old contents.
        System.arraycopy(wildcardEdges, 0, w2, 0, wildcardEdges.length);
        w2[w2.length - 1] = edge;
        wildcardEdges = w2;
    }

    /**
     * Get the transition for a particular element on this state. The returned
     * edge "accepts" an element event: it leads to another state in the machine
     * @param fp  the fingerprint of the name of the element
     * @return the transition, or null if no transition leads from this state
     * for the given element
     */

    public Edge getTransition(int fp, NamePool pool) {
        if (specificTransitions != null) {
            Edge edge = (Edge) specificTransitions.get(fp);
            if (edge != null) {
                return edge;
            }
        }
        if (wildcardEdges != null) {
            String uri = pool.getURI(fp);
            for (int e = 0; e < wildcardEdges.length; e++) {
                Edge edge = wildcardEdges[e];
                if (((ElementWildcard) edge.getTerm()).matches(uri)) {
                    return edge;
                }
            }
        }
        return null;
    }

    /**
     * Convert this finite state automaton to a deterministic finite state automaton.
     * It constructs a new FiniteStateMachine with the properties:
     * <UL>
     * <LI>Each AutomatonState in the new FiniteStateMachine represents a set of AutomatonStates
     * in the old FiniteStateMachine
     * <LI>Each edge in the new FiniteStateMachine represents a distinct NFA term
     * </UL>
     * @param machine the existing FiniteStateMachine, which is non-deterministic, containing
     * this AutomatonState.
     * @return the new FiniteStateMachine.
     * @throws SchemaException if the input FiniteStateMachine is found to be ambiguous
     */

    public FiniteStateMachine determinizeNew(FiniteStateMachine machine) throws SchemaException {

        // This is a subset construction. Each DFA state stands for the lambda closure of a set of
        // NFA states, held in provenance as NFA state numbers. The DFA's own states are numbered
        // separately in the new machine.
        FiniteStateMachine dfa = new FiniteStateMachine();

        // D holds DFA states whose outgoing edges are still to be built. V maps each closure to
        // its DFA state, so paths reaching the same set of NFA states share one DFA state. This
        // sharing is what lets the loop end on models with unbounded loops.
        Set D = new HashSet(20);   // work queue of states
        HashMap V = new HashMap(20);  // visitedStates

        // Compute the e-closure of E = {s} where s is this state, and make this a state
        // equivalent to s. This is the start state.

        Set ss = new HashSet(10);
        ss.add(this);
        AutomatonState start0 = new AutomatonState(dfa);
        dfa.setInitialState(start0);
        start0.provenance = lambdaClosure(ss);
        // A DFA state is final if any NFA state in its closure is final.
        start0.isFinalState = containsFinalState(machine, start0.provenance);
        D.add(start0);
        V.put(start0.provenance, start0);

        while (D.size() > 0) {
            AutomatonState si = (AutomatonState) D.iterator().next();
            D.remove(si);
            Set possibleTerms = si.originalTerms(machine);
            for (Iterator a = possibleTerms.iterator(); a.hasNext();) {
                Term term = (Term) a.next();

                Set siA = si.reachableStates(term, machine);
                IntHashSet closure = lambdaClosure(siA);

                AutomatonState sj0 = (AutomatonState) V.get(closure);
                if (sj0 == null) {
                    sj0 = new AutomatonState(dfa);
                    sj0.provenance = closure;
                    sj0.isFinalState = containsFinalState(machine, sj0.provenance);
                    D.add(sj0);
                    V.put(closure, sj0);
                }
                // addEdge applies the same ambiguity checks as the NFA. Two distinct declarations
                // with one name, or an element and a wildcard accepting its namespace, reachable
                // from the same set of NFA states, raise a SchemaException here.
                si.addEdge(term, sj0);

            }
        }
        // clear out the working data
        for (int i = 0; i < dfa.statesUsed; i++) {
            dfa.getState(i).provenance = null;
        }

        return dfa;
    }

    /**
     * Get the term of each edge emanating from this state in the original machine, which forms
     * the basis for an edge in the new machine.
     * @param machine the machine in which this state resides
     * @return the set of old-style terms
     */

    private Set originalTerms(FiniteStateMachine machine) {
        Set htss = new HashSet(10);
        IntIterator pieces = provenance.iterator();
        while (pieces.hasNext()) {
            int pos = pieces.next();
            AutomatonState nfas = machine.getState(pos);
            for (Iterator edges = nfas.getEdges(); edges.hasNext();) {
                htss.add(((Edge) edges.next()).term);
            }
        }

        return htss;

    }

    /**
     * Discover whether a set contains a final state as one of its members
     * @param machine the machine in which the state occurs
     * @param s the set to be searched
     * @return true if the set contains a final state
     */

    private static boolean containsFinalState(FiniteStateMachine machine, IntHashSet s) {
        for (IntIterator ii = s.iterator(); ii.hasNext();) {
            int i = ii.next();
            if (machine.getState(i) == null) {
                System.err.println("State " + i + " is null");
            }
            if (machine.getState(i).isFinalState()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Calculate the states to which this state leads under a given term
     */

    private Set reachableStates(Term term, FiniteStateMachine machine) {
        Set htss = new HashSet(5);

        for (IntIterator pieces = provenance.iterator(); pieces.hasNext();) {
            int pos = pieces.next();
            AutomatonState nfas = machine.getState(pos);
            Edge edge = nfas.getEdge(term);
            if (edge != null) {
                htss.add(edge.targetState);
            }
        }

        return htss;

    }

    /**
     * Calculate the lambda-closure of a set of states
     * @param s the initial set of states
     * @return the lambda-closure: the set of states reachable from the initial state
     * by lambda-transitions
     */

    private IntHashSet lambdaClosure(Set s) {
        // An explicit stack is used rather than recursion. A state is pushed only when first added
        // to e, so cycles from unbounded particles terminate and each state is expanded once. The
        // starting states belong to the closure themselves.
        Stack stack = new Stack();
        IntHashSet e = new IntHashSet(10);
        for (Iterator iter = s.iterator(); iter.hasNext();) {
            AutomatonState state = (AutomatonState) iter.next();
            e.add(state.stateNumber);
            stack.push(state);
        }
        while (stack.size() > 0) {
            AutomatonState s0 = (AutomatonState) stack.pop();
            if (s0.lambdaTransitions != null) {
                for (Iterator iter = s0.lambdaTransitions.iterator(); iter.hasNext();) {
                    AutomatonState state1 = (AutomatonState) iter.next();
                    if (!e.contains(state1.stateNumber)) {
                        e.add(state1.stateNumber);
                        stack.push(state1);
                    }
                }
            }
        }
        return e;
    }

    /**
     * Get the edge representing a particular term in the machine state
     */

    private Edge getEdge(Term term) {
        // Element edges are found by fingerprint; wildcard edges only by identity of the wildcard
        // object.
        if (term instanceof ElementDecl && specificTransitions != null) {
            return (Edge) specificTransitions.get(((ElementDecl) term).getFingerprint());
        }
        if (term instanceof ElementWildcard && wildcardEdges != null) {
            for (int i = 0; i < wildcardEdges.length; i++) {
                if (wildcardEdges[i].term == term) {
                    return wildcardEdges[i];
                }
            }
        }
        return null;
    }

    /**
     * Add an edge for a term between one state and another
     * @param term the term apply for matching this edge
     * @param state target state of the new edge
     */

    private void addEdge(Term term, AutomatonState state) throws SchemaException {
        Edge e = new Edge();
        e.term = term;
        e.targetState = state;
        if (term instanceof ElementDecl) {
            this.addSpecificTransition(e);
        } else if (term instanceof Wildcard) {
            this.addWildcardTransition(e);
        }
    }

    /**
     * Produce a list of names of possible elements that may be allowed at this point
     * @return a nice list of names in the form e.g. Expected one of: A, B, C, D.
     */

    public CharSequence listAllowedElements() {
        List list = new ArrayList(10);

        getAllowedElements(list);
        if (list.size() == 0) {
            return "No further elements are allowed at this position";
        } else {
            StringBuffer sb = new StringBuffer(list.size() * 30);
            sb.append("Expected");
            if (list.size() > 1) {
                sb.append(" one of");
            }
            sb.append(": ");
            for (Iterator iter = list.iterator(); iter.hasNext();) {
                sb.append((String) iter.next());
                if (iter.hasNext()) {
                    sb.append(", ");
                }
            }
            return sb;
        }
    }

    private void getAllowedElements(List list) {
        if (specificTransitions != null) {
            for (Iterator iter = specificTransitions.valueIterator(); iter.hasNext();) {
                ElementDecl decl = (ElementDecl) ((Edge) iter.next()).term;
                list.add(decl.getSchema().getNamePool().getClarkName(decl.getFingerprint()));
            }
        }
        if (wildcardEdges != null) {
            for (int i = 0; i < wildcardEdges.length; i++) {
                ElementWildcard wild = (ElementWildcard) wildcardEdges[i].getTerm();
                list.add(wild.toString());
            }

        }

    }

    /**
     * Get the members of the array of wildcard edges
     */

    public Edge[] getWildcardEdges() {
        return wildcardEdges == null ? EMPTY_EDGE_ARRAY : wildcardEdges;
    }

    /**
     * Get an iterator over all the edges of this state
     * @return an iterator, which is empty if there are no edges
     */

    public Iterator getEdges() {
        if (specificTransitions == null) {
            if (wildcardEdges == null) {
                return Collections.EMPTY_LIST.iterator();
            } else {
                return Arrays.asList(wildcardEdges).iterator();
            }
        } else if (wildcardEdges == null) {
            return specificTransitions.valueIterator();
        } else {
            return new EdgeIterator(specificTransitions.valueIterator(), Arrays.asList(wildcardEdges).iterator());
        }
    }

    /**
     * Iterator class to iterate over both specific transitions and wildcard transitions
     */

    private static class EdgeIterator implements Iterator {
        Iterator[] iter = new Iterator[2];
        int which = 0;

        public EdgeIterator(Iterator i1, Iterator i2) {
            iter[0] = i1;
            iter[1] = i2;
        }

        /**
         * This advances which past an exhausted iterator. next relies on it, so hasNext must be
         * called before each next.
         */
        public boolean hasNext() {
            while (true) {
                if (iter[which].hasNext()) {
                    return true;
                }
                which++;
                if (which >= iter.length) {
                    return false;
                }
            }
        }

        public Object next() {
            return iter[which].next();
        }

        public void remove() {
            throw new UnsupportedOperationException("remove() not supported on EdgeIterator");
        }
    }


    /**
     * A labelled transition. term is an element declaration or element wildcard, and targetState
     * is the state reached on matching it.
     */
    public static class Edge {
        private Term term;                  // the events that label the edge, represented by
        // an element declaration or element wildcard
        private AutomatonState targetState;    // the state at the end of the edge

        public AutomatonState getEndState() {
            return targetState;
        }

        public Term getTerm() {
            return term;
        }


        /**
         * Check whether the edge (which should be from a base class) matches the edge (or edges)
         * appearing in a derived class.
         *
         * @param derivedEdge the edge from the derived class
         * @return the reason for failure, or null if the edges match
         * @throws net.sf.saxon.type.ValidationException
         */
        public String matches(Edge derivedEdge) throws ValidationException {

            if (this.term == derivedEdge.term) {
                return null;   // deal quickly with the obvious case!
            }

            // Element declarations correspond when they have the same name. The derived type must
            // then come from the base type by restriction, and any fixed value must be kept.
            if (term instanceof ElementDecl &&
                    derivedEdge.term instanceof ElementDecl &&
                    ((ElementDecl) term).getFingerprint() == ((ElementDecl) derivedEdge.term).getFingerprint()) {
                ElementDecl baseElem = (ElementDecl) term;
                ElementDecl derivedElem = (ElementDecl) derivedEdge.term;
                // TODO: check whether base class has nillable=false, but derived class has nillable=true

                boolean typeOK = true;
                SchemaType baseType = baseElem.getType();
                SchemaType derivedType = derivedElem.getType();
                if (derivedType.isSimpleType() && baseType.isSimpleType()) {
                    typeOK = UserSimpleType.isTypeDerivationOK((SimpleType) derivedType, baseType, 0) == null;
                } else {
                    while (true) {
                        // type constraints on derived class are treated in the spec as an assertion
                        if (baseType.isSameType(derivedType)) {
                            break;
                        } else if (derivedType.getDerivationMethod() != SchemaType.DERIVATION_RESTRICTION) {
                            typeOK = false;
                            break;
                        } else if ((derivedType = derivedType.getBaseType()) == null) {
                            typeOK = false;
                            break;
                        }
                    }
                }
                if (!typeOK) {
                    return "Type of element in restricted content model is not derived by restriction from " +
                            "the type of the corresponding element in base content model";
                }

                // Check fixed value constraints
                if (baseElem.getFixedValue() != null) {
                    if (!baseElem.getFixedValue().equals(derivedElem.getFixedValue())) {
                        return "Fixed value of element in base content model is not reflected in the " +
                                "corresponding element of the restricted content model";
                    }
                }
                // we can't check that blocking is the same; but I'm not sure this check is required anyway.
                return null;
            } else if (term instanceof Wildcard &&
                    derivedEdge.term instanceof ElementDecl &&
                    ((Wildcard) term).matches(((ElementDecl) derivedEdge.term).getNamespaceURI())) {
                return null; // TODO: wildcard restriction--check processing mode
                // TODO: can't check blocking onlySubstitutionGroup etc.
            } else if (term instanceof Wildcard &&
                    derivedEdge.term instanceof Wildcard &&
                    ((Wildcard) derivedEdge.term).isIntensionalSubset((Wildcard) term)) {
                // A derived wildcard must be an intensional subset of the base wildcard.
                return null;
                // TODO: check in detail that NamespaceProcess is weakened: says NPC13
            }

            return "No match";
        }


    }

    /**
     * visitedStates maps each printed state to a display number in visit order, unrelated to
     * stateNumber. The first call must pass an empty map, which also prints the header. States
     * already in the map are not revisited, so cycles print once.
     */
    public void display(HashMap visitedStates) {

        if (visitedStates.size() == 0) {
            System.err.println("====== FINITE STATE MACHINE ======");
        }


        int stateNum = visitedStates.size();
        visitedStates.put(this, new Integer(stateNum));

        for (Iterator edges = getEdges(); edges.hasNext();) {
            Edge edge = (Edge) edges.next();
            String s;
            if (edge.getTerm() instanceof ElementDecl) {
                ElementDecl term = (ElementDecl) edge.getTerm();
                s = term.getSchema().getNamePool().getDisplayName(term.getFingerprint());
            } else {
                s = ((ElementWildcard) edge.getTerm()).toString();
            }

            AutomatonState targetState = edge.getEndState();
            Integer stateNumEd = (Integer) visitedStates.get(targetState);
            if (stateNumEd == null) {
                Integer stateNum2 = new Integer(visitedStates.size());
                System.err.println(stateNum + " " + s + " -> " + stateNum2 + (targetState.isFinalState() ? "(F)" : ""));
                targetState.display(visitedStates);
            } else {
                System.err.println(stateNum + " " + s + " -> " + stateNumEd + (targetState.isFinalState() ? "(F)" : ""));
            }
        }

    }

    /**
     * Unlike display, this shows lambda transitions and uses stateNumber, so it also serves for
     * NFA states.
     */
    public void displayState() {
        System.err.println("State " + stateNumber + (isFinalState ? " (F)" : ""));
        if (lambdaTransitions != null) {
            FastStringBuffer sb = new FastStringBuffer(80);
            sb.append("   lambda transitions -> ");
            for (int i = 0; i < lambdaTransitions.size(); i++) {
                sb.append(((AutomatonState) lambdaTransitions.get(i)).stateNumber + (i < lambdaTransitions.size() - 1 ? ", " : ""));
            }
            System.err.println(sb);
        }
        for (Iterator edges = getEdges(); edges.hasNext();) {
            Edge edge = (Edge) edges.next();
            String s;
            if (edge.getTerm() instanceof ElementDecl) {
                ElementDecl term = (ElementDecl) edge.getTerm();
                s = term.getSchema().getNamePool().getDisplayName(term.getFingerprint());
            } else {
                s = ((ElementWildcard) edge.getTerm()).toString();
            }

            AutomatonState targetState = edge.getEndState();
            System.err.println("    " + s + " -> " + targetState.stateNumber + (targetState.isFinalState() ? "(F)" : ""));
        }
    }

}
