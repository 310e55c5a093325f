/*
 * Enumerates audio codecs with numeric ids and keeps one process-wide current codec, which starts
 * as Speex and any caller can read or replace.
 */
package unnamed;

public enum AudioCodec2
{
    Unknown(-1),
    Opus(0),
    Speex(1);
    
    public final int codecId;
    private static AudioCodec2 current;
    
    static {
        current = Speex;
    }

    private AudioCodec2(int codecId)
    {
        this.codecId = codecId;
    }

    public static AudioCodec2 getCurrent()
    {
        return current;
    }

    public static void setCurrent(AudioCodec2 codec)
    {
        current = codec;
    }
}
