/*
 * Reformats the phone number field for display after each edit and places the cursor after the
 * last character.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

import com.elderix.intandroid.amzlogin.loginscreens.AmazonAddNumberForm;

public final class PhoneNumberFormatWatcher implements TextWatcher {

    private boolean formatting;
    private AmazonAddNumberForm form;

    public PhoneNumberFormatWatcher(AmazonAddNumberForm form) {
        this.form = form;
    }

    public PhoneNumberFormatWatcher(AmazonAddNumberForm form, byte ignored) {
        this(form);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable arg0) {
        // setText fires afterTextChanged again. The formatting flag makes that nested call return
        // at once; without it, each reformat would trigger another without end.
        if (!formatting) {
            formatting = true;
            String formatted = NameFormatter.formatForDisplay(form.getPhoneNumberField().getText().toString(),
                    false,  true);
            form.getPhoneNumberField().setText(formatted);
            // Puts the cursor at the end of the replaced text so typing continues after it.
            form.getPhoneNumberField().setSelection(form.getPhoneNumberField().getText().length());
            formatting = false;
        }
    }

}
