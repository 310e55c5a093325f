/*
 * Dispatcher listener that calls its fragment's onUniverseReady only for notifications on the
 * channel the fragment subscribes to, ignoring the payload.
 */
package unnamed;

final class FragmentUniverseListener implements EventListener2 {
    private BaseTabFragment fragment;

    FragmentUniverseListener(BaseTabFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onNotify(KeyValueMap object, String channel) {
        if (channel.equals("lololoUnidiez!1"))
            fragment.onUniverseReady();
    }
}
