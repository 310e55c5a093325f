/*
 * Queued by pushDetailFragment. It adds the fragment to the detail container on top of the current
 * back stack and records the transaction, so back or up pops it. Adding it increases the depth,
 * which makes updateContainerVisibility switch to detail mode.
 */
package com.elderix.intandroid;

import android.app.Fragment;
import android.app.FragmentTransaction;

final class PushDetailFragmentTask implements Runnable {
    private ElderixTabsMain activity;
    private Fragment fragment;

    PushDetailFragmentTask(ElderixTabsMain activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        int position = R.id.detail_view_container;
        FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
        // The tag and the back stack name are the same string; for example, tktnfragment7 when the
        // counter held 7.
        String stackName = "tktnfragment" + ElderixTabsMain.fragmentCounter.getAndIncrement();
        transaction.add(position, fragment, stackName);
        transaction.addToBackStack(stackName);
        transaction.commit();
    }
}
