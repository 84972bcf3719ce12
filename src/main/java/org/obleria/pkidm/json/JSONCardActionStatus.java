/*
 * Holds a card action's state and optional message as public fields; constructors set neither,
 * only the state, or both.
 */
package org.obleria.pkidm.json;

public class JSONCardActionStatus {

    /**
     * Besides null, these four constants are the only values the state field can hold.
     */
    public enum States {
        PENDING, RUNNING, FAILED, OK
    }

    public States state;
    public String message;

    /**
     * State and message stay null until assigned.
     */
    public JSONCardActionStatus() {
    }

    /**
     * Message stays null.
     */
    public JSONCardActionStatus(States state) {
        this.state = state;
    }

    public JSONCardActionStatus(States state, String message) {
        this.state = state;
        this.message = message;
    }

}
