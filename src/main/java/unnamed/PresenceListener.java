/*
 * Told each time PresenceFeature announces a mode, with the feature that sent it.
 */
package unnamed;

public abstract interface PresenceListener {

    public abstract void onStatusChanged(PresenceFeature presence, PresenceMode status);
}
