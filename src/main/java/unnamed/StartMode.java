/*
 * Purchase dialog start modes. AppUtils passes the chosen constant's name as an intent extra.
 */
package unnamed;

public enum StartMode {
  Bundle,
  Ads,
  Fnct
}
