/*
 * Empty marker class that only this package can instantiate.
 */
package unnamed;

public final class ConstructorToken {
	ConstructorToken() { }
}
