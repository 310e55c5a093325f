/*
 * Holds a TypedListAdapter together with a ViewGroup, both in final fields set once by the
 * constructor.
 */
package unnamed;

import android.view.ViewGroup;

public final class AdapterViewPair {

    public final TypedListAdapter adapter;
    public final ViewGroup container;

    public AdapterViewPair(TypedListAdapter adapter, ViewGroup container) {
        this.adapter = adapter;
        this.container = container;
    }
}
