/*
 * An unchecked Error subclass that carries only a message.
 */
package unnamed;

final class AppError extends Error {

    AppError(String message) {
        super(message);
    }
}
