/*
 * Picks the value row: true shows the tone, false the volume.
 */
package unnamed;

public final class WhileAwayItem {
    public final boolean away;

    public WhileAwayItem(final boolean away) {
        this.away = away;
    }
}
