/*
 * Continues ICE start-up for one CallListener once its relay request answers.
 */
package unnamed;

public final class IceConfigCallback implements RelayListener {
    private CallListener listener;

    public IceConfigCallback(CallListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onRelayResult(boolean success) {
        CallListener.logger().info("Ice config ready. Success={}", Boolean.valueOf(success));
        if (!CallListener.isStopped(this.listener)) {
            try {
                CallRef callRef = this.listener.callRef;
                ServerConfigProvider provider = this.listener.relayConfig;
                callRef.call.audioSettings = provider.audioSettings;
                Call.applyAudioSettings(callRef.call);
                this.listener.networkGroup.start();
                this.listener.agent.start(this.listener.localAddress, this.listener.relayConfig, this.listener.networkGroup);
            } catch (Exception ex) {
                CallListener.logger().warn("Attempt to proceed with relay configuration failed, probably call was terminated already", ex);
            }
        }
    }
}
