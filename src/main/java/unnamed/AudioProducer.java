/*
 * Implemented by MediaRxPipeline, which writes each produced frame back into the given sink.
 */
package unnamed;

interface AudioProducer {

    /**
     * Called by the player loop to produce the next frame of audio.
     */
    void produce(DownstreamPlayer sink);

}
