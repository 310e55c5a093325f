/*
 * Task that, when run, sends the given local candidates through the owner of the call held by its
 * CallRef.
 */
package unnamed;

public final class StreamAddTask extends CancellableTask
{
  private CallRef holder;
  private LocalCandidate[] streams;
  
  public StreamAddTask(CallRef call, LocalCandidate[] streams)
  {
    this.holder = call;
    this.streams = streams;
  }
  
  public final void run()
  {
    this.holder.call.owner.sendCandidates(this.holder.call, this.streams);
  }
}
