/*
 * Pairs a receive count with a send count; rate() is their ratio and is used to sort samples.
 */
package unnamed;

public class LatencySample {
    public final long time;
    public final long duration;

    LatencySample(long time, long duration){
        this.time = time;
        this.duration = duration;
    }

    public final double rate() {
        return this.time  /  (double) this.duration;
    }
}
