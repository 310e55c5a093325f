/*
 * Holds one dialog option's label and the callback run when it is chosen.
 */
package unnamed;

final class DialogOption {
    public CharSequence label;
    public OptionCallback callback;

    private DialogOption() {
    }

    DialogOption(byte b) {
        this();
    }

}
