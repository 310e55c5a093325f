/*
 * One-shot pre-draw listener that finishes configuring activity transitions just before the view
 * tree draws. On its first onPreDraw it unregisters itself and adds named targets to the enter,
 * exit and reenter transitions. It then gives the views in nameMap their transition names and
 * re-includes the excluded views and the shared element in overlayTransition. The constructor only
 * stores references; nameMap, excludedViews and overlayTransition must be non-null, while the
 * three named transitions may be null.
 */
package unnamed;

import android.transition.Transition;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public final class TransitionStarter implements android.view.ViewTreeObserver.OnPreDrawListener {

    private View rootView;
    private Transition enterTransition;
    private View sharedElement;
    private ArrayList sharedElementNames;
    private Transition exitTransition;
    private ArrayList exitNames;
    private Transition reenterTransition;
    private ArrayList reenterNames;
    private Map nameMap;
    private ArrayList excludedViews;
    private Transition overlayTransition;

    public TransitionStarter(View rootView, Transition enterTransition, View sharedElement, ArrayList sharedElementNames, Transition exitTransition, ArrayList exitNames, Transition reenterTransition, ArrayList reenterNames, Map nameMap, ArrayList excludedViews, Transition overlayTransition) {
        this.rootView = rootView;
        this.enterTransition = enterTransition;
        this.sharedElement = sharedElement;
        this.sharedElementNames = sharedElementNames;
        this.exitTransition = exitTransition;
        this.exitNames = exitNames;
        this.reenterTransition = reenterTransition;
        this.reenterNames = reenterNames;
        this.nameMap = nameMap;
        this.excludedViews = excludedViews;
        this.overlayTransition = overlayTransition;
    }

    @Override
    public final boolean onPreDraw() {
        // Removing the listener first makes this body run once, although pre-draw fires before
        // every draw.
        rootView.getViewTreeObserver().removeOnPreDrawListener(this);
        if (enterTransition != null) {
            // The shared element stops being a direct target of the enter transition before the
            // name targets are added.
            enterTransition.removeTarget(sharedElement);
            ActivityThemer.addTransitionTargets(enterTransition, sharedElementNames);
        }

        if (exitTransition != null) {
            ActivityThemer.addTransitionTargets(exitTransition, exitNames);
        }

        if (reenterTransition != null) {
            ActivityThemer.addTransitionTargets(reenterTransition, reenterNames);
        }
        // now bring in shared element names
        for (Map.Entry entry : (Set<Map.Entry>)nameMap.entrySet()) {
            // Keys are transition names and values are the views that receive them; each value
            // must be a View.
            View view = (View)entry.getValue();
            view.setTransitionName((String)entry.getKey());
        }
        // lift the exclusion of these views from the overlay transition
        int size = excludedViews.size();
        for (int i = 0; i < size; i++) {
            View view = (View)excludedViews.get(i);
            overlayTransition.excludeTarget(view, false);
        }
        overlayTransition.excludeTarget(sharedElement, false);

        // Returning true lets the current draw go ahead.
        return true;
    }
}
