package unnamed;

import java.util.Comparator;

/**
 * Orders samples by ascending rate so getSamples() can take the median; equal rates compare as 0.
 */
final class SampleComparator implements Comparator<LatencySample> {
  SampleComparator() {
    super();
  }

  @Override
  public final int compare(LatencySample first, LatencySample second) {
    double rate = first.rate();
    int result = rate < second.rate() ? -1 : rate > second.rate() ? 1 : 0;
    return result;
  }
}
