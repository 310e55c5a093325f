/*
 * Accepts ByteBuffer writes; CallListener keeps one in its audioSink field.
 */
package unnamed;

import java.nio.ByteBuffer;

public interface AudioSink {
    void write(ByteBuffer byteBuffer);
}
