/*
 * Fills in a resolved name for a contact point asynchronously. The result is shown only if the
 * description view still holds the text it had when resolution began.
 */
package unnamed;

import android.widget.TextView;

final class NameResultHandler implements ResultHandler
{
    private TextView descriptionView;
    private String expected;
    private TextView typeView;

    NameResultHandler(TextView descriptionView, String expected, TextView typeView)
    {
        this.descriptionView = descriptionView;
        this.expected = expected;
        this.typeView = typeView;
    }

    @Override
    public final void accept(final Object data)
    {
        final String name = (String)data;
        // A null text is treated as "", matching how the fragment computes expected.
        final String current = descriptionView.getText() == null ? "" : descriptionView.getText().toString();
        // Example: expected "555 0100" while the view still reads "555 0100" sets the name; if the
        // row was rebound to other text, the result is dropped.
        if (StringUtils.areEqual(expected, current))
        {
            typeView.setText(name);
        }
    }
}
