/*
 * Mutable codec tuning values; complexity and quality stay -1 and perceptual stays true until a
 * relay configuration supplies them.
 */
package unnamed;

public final class AudioSettings
{
    public int complexity;
    public float quality;
    public boolean perceptual;

    public AudioSettings()
    {
        super();
        complexity = -1;
        quality = -1F;
        perceptual = true;
    }
}
