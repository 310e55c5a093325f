/*
 * Wraps one Call so that ICE code such as CallListener can reach it.
 */
package unnamed;

public final class CallRef {
    public final Call call;

    public CallRef(Call call) {
        this.call = call;
    }
}
