/*
 * Lock modes, listed as Locker, Control and NoAction.
 */
package unnamed;

public enum LockMode {
	Locker, Control, NoAction
}
