/*
 * Call direction; its ordinal is saved under "gvd" and read back by index.
 */
package unnamed;

public enum CallDirection {
    Incoming, Outgoing, Info, None
}
