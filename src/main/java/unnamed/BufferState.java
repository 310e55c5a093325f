/*
 * Lists four buffer conditions: normal, low, high and underrun.
 */
package unnamed;

enum BufferState {
    NORMAL, BUFFER_LOW, BUFFER_HIGH, BUFFER_UNDERRUN
}
