// Stand-in for the engine: the error the engine raises when a transaction deadlocks.
package com.lanbeto.ktvm.transaction;

public class DeadlockError extends Error {
    public static final long serialVersionUID = 1L;

    /**
     * The engine's code for the kind of deadlock.
     */
    private final int m_deadlockType;

    public DeadlockError(int deadlockType, String message) {
        super(message);
        m_deadlockType = deadlockType;
    }

    public int getDeadlockType() {
        return m_deadlockType;
    }
}
