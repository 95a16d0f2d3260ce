package com.welromex.schema;

/**
* A FiniteStateMachine represents the states of the automaton that validates the sequence of
* child elements within a complex element.
* <p>
* States are numbered, with an initialState set as the starting point for processing
* each child element sequence.
 */
public class FiniteStateMachine {

    private AutomatonState initialState;
    private AutomatonState[] states = new AutomatonState[20];
    /**
     * The next free state number, which also equals the count of allocated states.
     */
    int statesUsed = 0;

    /**
     * Allocate a statenumber to a state
     */
    public void allocateStateNumber(AutomatonState s) {
        if (statesUsed > states.length-1) {
            AutomatonState[] newStates = new AutomatonState[2*statesUsed];
            System.arraycopy(states, 0, newStates, 0, statesUsed);
            states = newStates;
        }
        states[statesUsed] = s;
        s.stateNumber = statesUsed++;
    }

    /**
     * Get the initial state of the machine
     */
    public AutomatonState getInitialState() {
        return initialState;
    }

    /**
     * Set the initial state of the machine
     */
    public void setInitialState(AutomatonState initialState) {
        this.initialState = initialState;
    }

    /**
    * Get the state with a given state number
    */
    public AutomatonState getState(int i) {
        return states[i];
    }

    /**
    * Output the state machine to System.err for diagnostics
    */
    public void display() {
        System.err.println("Initial state: " + initialState.stateNumber);
        for (int i=statesUsed-1; i>=0; i--) {
            states[i].displayState();
        }
    }
}
