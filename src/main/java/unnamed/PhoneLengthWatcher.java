/*
 * Submits a verification code automatically: after every edit it reads the form's code field and
 * calls verifyCode once the text length equals form.codeLength.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

import com.elderix.intandroid.amzlogin.loginscreens.AmazonAddNumberForm;

public final class PhoneLengthWatcher implements TextWatcher {

    private AmazonAddNumberForm form;

    public PhoneLengthWatcher(AmazonAddNumberForm form) {
        this.form = form;
    }

    /**
     * The byte parameter is unused, so this behaves like the one-argument constructor.
     */
    public PhoneLengthWatcher(AmazonAddNumberForm form, byte ignored) {
        this(form);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable arg0) {

        // Reads the field from the form rather than the Editable passed in. Every edit that leaves
        // the length exactly at codeLength triggers verification again, while shorter or longer
        // text does nothing.
        String code = form.getCodeField().getText().toString();
        if (code.length() == form.codeLength) {
            form.verifyCode(form, code);
        }
    }
}
