/*
 * Port callbacks for one CallListener: these track which port serves each remote candidate, update
 * the selected remote and mark nominations.
 */
package unnamed;

public final class CandidateListener {
    public final CallListener listener;

    public CandidateListener(CallListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true when the candidate moved to this port. A first port triggers reselection, which
     * switches only when nothing is selected or the best weight beats the current one by over 20%:
     * with current 10, best 11 keeps it and best 13 switches. A candidate already on another port
     * moves unless the old port's priority is strictly higher.
     */
    public final boolean onCandidateWriteable(IcePort port, RemoteCandidate candidate) {
        boolean bettercandidate = false;
        IcePort oldPort = candidate.port;
        if (oldPort != port) {
            CallListener.logger().info("Discovered writeable candidate {}", candidate);
            if (oldPort == null) {
                candidate.port = port;
                RemoteCandidate c = CallListener.selectBest(this.listener);
                if (this.listener.selectedRemote == null || c.weight > 1.2 * this.listener.selectedRemote.weight) {
                    this.listener.selectedRemote = c;
                }
                bettercandidate = true;
            } else if (!(oldPort.getPriority() > port.getPriority())) {
                oldPort.removeTriggered(candidate);
                candidate.port = port;
                bettercandidate = true;
            }
        }
        return bettercandidate;
    }

    /**
     * Marks the candidate nominated and gives the port the listener's ReceiverAdapter as its
     * receiver.
     */
    public final void onCandidateNominated(IcePort port, RemoteCandidate candidate) {
        CallListener.logger();
        port.getClass().getName();
        candidate.nominated = true;
        port.setReceiver(CallListener.getReceiver(this.listener));
    }

    public final RemoteCandidate getRemoteCandidate(String username) {
        return this.listener.remoteCandidates.get(username);
    }
}
