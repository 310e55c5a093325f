/*
 * Holds one immutable tabs activity reference, which the tabs screen hands to its TabletTabs as
 * that strip's listener.
 */
package com.elderix.intandroid;

public final class ActivityHolder {
    public final ElderixTabsMain activity;

    public ActivityHolder(ElderixTabsMain activity) {
        this.activity = activity;
    }
}
