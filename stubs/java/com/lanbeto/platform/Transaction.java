// Stand-in for the engine: a transaction is a block of work run on this thread. Nothing is
// undone on rollback; the block ends and execute() returns.
package com.lanbeto.platform;

/**
 * A unit of work run by execute().
 */
public abstract class Transaction {
    /**
     * Whether the current thread is inside execute().
     */
    private static final ThreadLocal<Boolean> m_active = ThreadLocal.withInitial(() -> false);

    /**
     * The transaction's name.
     */
    private final String m_name;

    public Transaction(String name) {
        m_name = name;
    }

    /**
     * The work of the transaction.
     * @throws Rollback to end the transaction rolled back
     */
    protected abstract void run() throws Rollback;

    /**
     * Runs the work with the thread marked as in a transaction. A Rollback ends it rolled back
     * and returns normally; anything else thrown reaches the caller.
     */
    public void execute() {
        boolean outer = m_active.get();
        m_active.set(true);
        try {
            run();
        } catch (Rollback ex) {
            System.err.println("Transaction " + m_name + " rolled back: " + ex.getCause());
        } finally {
            m_active.set(outer);
        }
    }

    /**
     * @return true when the current thread is in a transaction
     */
    public static boolean isActive() {
        return m_active.get();
    }

    /**
     * Thrown by run() to roll the transaction back.
     */
    public static class Rollback extends Exception {
        public static final long serialVersionUID = 1L;

        public Rollback(Throwable cause) {
            super(cause);
        }
    }
}
