package unnamed;

/** Actions that may be performed with a view that is shown in a list item. */
public interface ListItemActions
{
    /**
     * Called when the view leaves a list item.
     */
    void onDetached();

    void onAttached();
}
