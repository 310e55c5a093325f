/*
 * Rendering modes: software, hardware, or none.
 */
package unnamed;

public enum RenderMode {
	SOFTWARE, HARDWARE, NONE
}
