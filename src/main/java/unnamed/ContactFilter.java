/*
 * Accepts only conversations that are both calls and hidden.
 */
package unnamed;

public final class ContactFilter implements Filter<Conversation> {
    @Override
    public final boolean accept(Conversation cnv) {
        return cnv.isCall() && cnv.isHidden();
    }
}
