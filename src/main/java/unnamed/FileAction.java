/*
 * Tells a FileMapper whether a file is wanted for saving or for deleting.
 */
package unnamed;

public enum FileAction {
  SAVE,
  DELETE
}
