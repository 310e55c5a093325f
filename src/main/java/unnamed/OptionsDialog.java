/*
 * Builds an alert dialog with an optional title and message and one button per added option, in
 * the order added. Callers set title and message, call addItem for each option, then call show.
 * Options added after show do not appear in that dialog. Pressing a button dismisses the dialog
 * first and then runs that option's callback, if it has one.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elderix.intandroid.R;

import java.util.LinkedList;
import java.util.List;

public final class OptionsDialog {
    public CharSequence title;
    public CharSequence message;
    private final List<DialogOption> items;
    private final Activity activity;
    /**
     * Assigned by show and read by the button listeners to dismiss. It is set before the dialog
     * appears, so no button can be pressed while it is still unassigned.
     */
    AlertDialog dialog;

    public OptionsDialog(Activity activity) {
        title = null;
        message = null;
        items = new LinkedList<DialogOption>();
        this.activity = activity;
    }

    public final void addItem(CharSequence title1, OptionCallback runnable) {
        DialogOption dialogoption = new DialogOption((byte) 0);
        dialogoption.label = title1;
        dialogoption.callback = runnable;
        items.add(dialogoption);
    }

    public final void show() {
        AlertDialog.Builder builder = DialogBuilders.createDialogBuilder(activity);
        LayoutInflater layoutinflater = activity.getLayoutInflater();
        View view = layoutinflater.inflate(R.layout.alert_view_stub, null);
        builder.setView(view);
        TextView textview = (TextView) view.findViewById(R.id.title);
        TextView textview1 = (TextView) view.findViewById(R.id.text);
        LinearLayout linearlayout = (LinearLayout) view.findViewById(R.id.layout);
        // A null title or message hides its text view instead of leaving an empty line.
        if (title != null) {
            textview.setText(title);
        } else {
            textview.setVisibility(View.GONE);
        }
        if (message != null) {
            textview1.setText(message);
        } else {
            textview1.setVisibility(View.GONE);
        }
        for (final DialogOption option : items) {
	   Button button = new Button(view.getContext());
            button.setText(option.label);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view1) {
                    dialog.dismiss();
                    if (option.callback != null) {
                        option.callback.onSelected();
                    }
                }
            });
            linearlayout.addView(button);
        }
        dialog = builder.create();
        dialog.show();
    }
}
