/*
 * Reacts to noisy-audio and headset-plug broadcasts: it stops ringing and the call streams, then
 * hands off to ReceiverTask, which schedules a restart.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class NoisyReceiver extends BroadcastReceiver {
  final CallContext controller;
  /**
   * Set while a teardown is under way and cleared by ReceiverTask. Together with pendingTask it
   * drops broadcasts that arrive before the restart runs.
   */
  boolean receiving;
  private boolean headsetSeen;

  NoisyReceiver(CallContext controller) {
    super();
    this.controller = controller;
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    CallContext.log.info("Received {}", intent);
    String headsetPlugAction = "android.intent.action.HEADSET_PLUG";
    CallContext.log.info("Will process it");
    // The first headset broadcast is the sticky one delivered on registration.
    synchronized (this) {
      if (action.equals(headsetPlugAction) && !this.headsetSeen) {
        this.headsetSeen = true;
        return;
      }
    }
    synchronized (this.controller) {
      // The broadcast is ignored when a restart is pending or a teardown is already under way.
      if(!(this.controller.pendingTask == null && !this.receiving)) {
        return;
      }
      this.receiving = true;
      boolean ringing = this.controller.ringingPlayer != null;
      this.controller.stopRinging();
      ReceiverTask task = new ReceiverTask(this, ringing);
      this.controller.stopStreamsThen(task);

    }

  }

}
