/*
 * Counts outstanding fetches and records whether any succeeded; release() wakes a thread waiting
 * on it.
 */
package unnamed;

final class PendingCounter
{
    int pending;
    boolean done;

    synchronized void acquire() { pending++; }

    synchronized void release(boolean success)
    {
        if (success)
            done = true;
        pending--;
        notify();
    }
}
