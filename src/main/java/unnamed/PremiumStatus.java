package unnamed;

/**
 * Name and expiry time of a premium purchase.
 */
public class PremiumStatus {

  /**
   * Expiry is compared to epoch milliseconds.
   */
  final String name;
  final long expiry;

  public PremiumStatus(final String name, final long expiry) {
    this.name = name;
    this.expiry = expiry;
  }
}
