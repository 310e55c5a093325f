package com.elderix.intandroid.base.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver shared by the ONLINE and EMPTY_UNIVERSE_CREATED broadcasts; the intent contents are not
 * read.
 */
final class ElderixListActivity$2 extends BroadcastReceiver
{
  private ElderixListActivity activity;

  ElderixListActivity$2(ElderixListActivity paramElderixListActivity)
  {
    this.activity = paramElderixListActivity;
  }

  public final void onReceive(Context paramContext, Intent paramIntent)
  {
    ElderixListActivity.onServiceStateChanged();
  }
}
