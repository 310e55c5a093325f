/*
 * One-shot pre-draw hook that links shared-element views and sets transition targets once the
 * fragment's view exists. On its first call it unregisters itself, finds views in the fragment
 * view whose transition names appear as values in transitionNames, and renames each to its entry's
 * key. If a transition is given, it then collects the remaining views of the fragment, drops the
 * shared elements, adds enterView, and adds that list to the transition. The maps and list passed
 * in are changed in place.
 */
package unnamed;

import android.transition.Transition;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public final class SharedElementPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    private View hostView;
    private FragmentHolder fragment;
    private Map transitionNames;
    private Map sharedElements;
    private Transition transition;
    private ArrayList transitionTargets;
    private View enterView;

    public SharedElementPreDrawListener(View view, FragmentHolder fragment, Map transitionNames, Map sharedElements, Transition transition, ArrayList transitionTargets, View enterView) {
        this.hostView = view;
        this.fragment = fragment;
        this.transitionNames = transitionNames;
        this.sharedElements = sharedElements;
        this.transition = transition;
        this.transitionTargets = transitionTargets;
        this.enterView = enterView;
    }

    @Override
    public final boolean onPreDraw() {
        final View view = this.hostView;
        final ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
        // Removed first, so this runs only once even when the fragment view is missing.
        viewTreeObserver.removeOnPreDrawListener(this);
        final View fragmentView = this.fragment.fragment.getView();
        if (fragmentView != null) {
            // XOR with true negates, so the mapping runs only when there are names to match.
            if (this.transitionNames.isEmpty() ^ true) {
                ActivityThemer.collectTransitionViews(this.sharedElements, fragmentView);
                // Keeps only the views whose name appears as a value in transitionNames.
                this.sharedElements.keySet().retainAll(this.transitionNames.values());
                final Iterator iterator = this.transitionNames.entrySet().iterator();
                while (iterator.hasNext()) {
                    final Map.Entry entry = (Map.Entry) iterator.next();
                    final String s = (String) entry.getValue();
                    final View linkedView = (View) this.sharedElements.get(s);
                    if (linkedView != null) {
                        // For an entry hero to photo, the view found under photo is renamed hero.
                        linkedView.setTransitionName((String) entry.getKey());
                    }
                }
            }

            final Transition transition = this.transition;
            if (transition != null) {
                ActivityThemer.collectTransitionTargets(this.transitionTargets, fragmentView);
                // Shared elements are dropped so they are not also targets of this transition.
                this.transitionTargets.removeAll(this.sharedElements.values());
                this.transitionTargets.add(this.enterView);
                this.transition.removeTarget(this.enterView);
                ActivityThemer.addTransitionTargets(this.transition, this.transitionTargets);
            }

            // Returning true lets the pending frame draw.
            return true;
        }

        return true;
    }
}
