/*
 * Callback that receives a buffer state together with the current packet.
 */
package unnamed;

interface BufferStateListener {
    void onBufferState(BufferState position, Packet current);
}
