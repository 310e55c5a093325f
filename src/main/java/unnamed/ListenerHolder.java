/*
 * Mutable holder for one EventListener2, null until assigned.
 */
package unnamed;

public final class ListenerHolder {

    public EventListener2 listener;
}
