package unnamed;

/**
 * The most basic contact-based list binder.
 */
public interface ContactBinder
{
    /**
     * Bind the given contact.
     */
    void bind(ContactBunch contact);
}
