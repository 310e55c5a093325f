package unnamed;

/**
 * The media of one call: started once the call is established, stopped when it ends, and told
 * the DTMF digits and relay audio settings that go into the stream.
 */
public abstract class CallComponent {
    protected final Call call;

    protected CallComponent(Call call) {
        this.call = call;
    }

    protected abstract void start();

    public abstract void stop();

    /**
     * Sends one DTMF digit (0-9, 10 = '*', 11 = '#').
     */
    public abstract void setGain(int digit);

    public abstract void setCallback(AudioSettings audioSettings);
}
