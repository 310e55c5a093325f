/*
 * Tells the sound toggle apart from the visual toggle of an account's notifications.
 */
package unnamed;

  public enum NotificationType {
    Sound,
    Visual
  }
