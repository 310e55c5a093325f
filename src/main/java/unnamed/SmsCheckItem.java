/*
 * Holds the fixed checked state the adapter shows on the SMS-check checkbox.
 */
package unnamed;

public final class SmsCheckItem {
    private boolean checked;

    public SmsCheckItem(boolean checked) {
        this.checked = checked;
    }

    public final boolean getChecked() {
        return checked;
    }
}
