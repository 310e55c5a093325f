/*
 * Posted to the UI thread to show a changed name. Any exception is logged with contactName, which
 * ContactEventListener fills with the action string.
 */
package unnamed;

final class SetNameRunnable implements Runnable
{
    private ContactEventListener owner;
    private String name;
    private String contactName;

    SetNameRunnable(ContactEventListener owner, String name, String contactName)
    {
        this.owner = owner;
        this.name = name;
        this.contactName = contactName;
    }

    @Override
    public void run()
    {
        try
        {
            owner.owner.nameView.setText(name);
        }
        catch (Exception eee)
        {
            ContactViewHolder.LOG.error("contact item view on {}", contactName, eee);
        }
    }
}
