package com.elderix.intandroid.base.activity;

import unnamed.EventListener2;
import unnamed.KeyValueMap;

/**
 * Event-bus listener that marks the owning activity ready when the universe-ready topic arrives.
 */
final class ElderixListActivity$1 implements EventListener2
{
  private ElderixListActivity activity;

  ElderixListActivity$1(ElderixListActivity paramElderixListActivity)
  {
    this.activity = paramElderixListActivity;
  }

  public final void onNotify(KeyValueMap paramKeyValueMap, String paramString)
  {
    // Other topics are ignored; paramString must not be null or this throws.
    if (paramString.equals("lololoUnidiez!1"))
    {
      this.activity.universeReady = true;
      ElderixListActivity.onUniverseReady();
    }
  }
}
