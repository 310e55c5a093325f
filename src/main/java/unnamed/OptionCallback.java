package unnamed;

/**
 * Runs when the user picks an option button of an OptionsDialog.
 */
public interface OptionCallback {
    void onSelected();
}
