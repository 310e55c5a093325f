package unnamed;

/**
 * Audio preprocessor.
 */
public interface AudioPreprocessor {

    /**
     * Closes the preprocessor.
     */
    void close2();

    /**
     * Processes the given pcm audio frame.
     */
    void process2(short[] pcm);

}
