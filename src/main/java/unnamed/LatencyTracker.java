/*
 * Turns cumulative jitter-buffer counters into per-interval samples held in a 1024-slot ring, and
 * summarises them as current, median and previous entries. record() is fed through
 * CallContext.updateLatency(). getSamples() copies the ring and sorts only the copy.
 */
package unnamed;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Comparator;

public final class LatencyTracker {
  private static final Comparator<LatencySample> comparator = new SampleComparator();

  private final ObjectPool<LatencySample> samples;
  private LatencySample previous;
  private LatencySample current;
  private final LatencySample[] window;

  public LatencyTracker() {
    super();
    this.samples = new ObjectPool<LatencySample>(LatencySample.class);
    this.window = new LatencySample[3];
    this.previous = new LatencySample(0, 0);
    this.current = new LatencySample(0, 0);
  }

  /**
   * Receive total is lost plus redundant plus skipped decodes; send total is sent plus
   * missing-sent packets. A sample is the change since the previous totals. Example: previous
   * (100, 1000), now 130 and 1500, gives (30, 500) with rate 0.06. With no send progress no sample
   * is stored, so stored durations are never zero.
   */
  public final void record(JitterStats stats) {
    long rxDuration = stats.decodeLostPacket+ stats.decodeRedundancy+ stats.decodeSkip;
    long txDuration = stats.packetsSent + stats.packetsMissingSent;

    long txDeltaMs = txDuration - this.previous.duration;
    if (txDeltaMs == 0) {
        return;
    }
    long rxDeltaMs = rxDuration - this.previous.time;
    LatencySample sample = new LatencySample(rxDeltaMs, txDeltaMs);
    ObjectPool pool = this.samples;
    long idx = pool.counter.getAndIncrement();
    // Ring buffer of 1024 entries.
    long mask = idx & 0x03_ffL;
    pool.items[(int) mask] = sample;
    this.current = sample;
    // previous holds running totals, not a delta, so getSamples() reports those totals as its
    // third entry.
    this.previous = new LatencySample(rxDuration, txDuration);
  }

    public final LatencySample[] getSamples() {
        LatencySample[] result;
        ObjectPool<LatencySample> pool = this.samples;
        Object[] snapshot = new Object[1024];
        long count = pool.counter.get();
        Object[] copy;
        if (count == 0L) {
            copy = (Object[]) Array.newInstance(pool.type, 0);
        } else {
            System.arraycopy(pool.items, 0, snapshot, 0, 1024);
            // Entries overwritten while copying are no longer valid.
            int available = 1024 - (int) (pool.counter.get() - count);
            long last = count - 1L;
            if (available <= 0) {
                copy = (Object[]) Array.newInstance(pool.type, 0);
            } else {
                long first = last - (available - 1);
                // With fewer than 1024 recorded, every slot from 0 to last is valid.
                if (last < 1024L) {
                    available = (int) last + 1;
                    first = 0L;
                }
                copy = (Object[]) Array.newInstance(pool.type, available);
                int start = (int) (first & 0x3ffL);
                int end = (int) (0x3ffL & last);
                if (start > end) {
                    System.arraycopy(snapshot, start, copy, 0, 1024 - start);
                    end++;
                    System.arraycopy(snapshot, 0, copy, 1024 - start, end);
                } else {
                    System.arraycopy(snapshot, start, copy, 0, end - start + 1);
                }
            }
        }
        LatencySample[] samples = (LatencySample[]) copy;
        // With fewer than two samples, previous takes the median's place. The same array is
        // refilled on each call.
        if (samples.length < 2) {
            this.window[0] = this.current;
            this.window[1] = this.previous;
            this.window[2] = this.previous;
            result = this.window;
        } else {
            Arrays.sort(samples, comparator);
            LatencySample median = samples[samples.length / 2];
            this.window[0] = this.current;
            this.window[1] = median;
            this.window[2] = this.previous;
            result = this.window;
        }

        return result;
    }
}
