/*
 * AppModule implementation with no members of its own.
 */
package unnamed;

public final class UnusedModule implements AppModule {
}
