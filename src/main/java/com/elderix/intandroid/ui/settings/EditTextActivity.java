/*
 * Shows a one-field text editor configured entirely by intent extras and returns the typed text to
 * its caller. "label" and "subtitle" are shown only when not empty, and "initial" prefills the
 * field. The optional "input_type", "max_length" and "multiline" extras shape the input. OK
 * returns the text under "result" with RESULT_OK, and Cancel returns RESULT_CANCELED with no data.
 * When the activity is embedded in a parent, both results are set on the parent instead.
 */
package com.elderix.intandroid.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elderix.intandroid.R;
import com.elderix.intandroid.base.activity.ElderixActivity;

import unnamed.StringUtils;

public class EditTextActivity extends ElderixActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_text);

        final TextView labelView = (TextView) findViewById(R.id.label);
        final EditText text = (EditText) findViewById(R.id.value);
        final TextView subtitleView = (TextView) findViewById(R.id.subtitle);
        final Button okButton = (Button) findViewById(R.id.ok);
        final Button cancelButton = (Button) findViewById(R.id.cancel);

        Intent intent = getIntent();
        String initialValue = intent.getStringExtra("initial");
        String label = intent.getStringExtra("label");
        String subtitle = intent.getStringExtra("subtitle");

        if (StringUtils.isEmpty(label)) {
            labelView.setVisibility(View.GONE);
        } else {
            labelView.setVisibility(View.VISIBLE);
            labelView.setText(label);
        }

        if (StringUtils.isEmpty(subtitle)) {
            subtitleView.setVisibility(View.GONE);
        } else {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(subtitle);
        }

        text.setText(initialValue);
        if (intent.hasExtra("input_type")) {
            // Only applied when the extra is present; otherwise the layout's input type stays and
            // the default 0 is never used.
            text.setInputType(intent.getIntExtra("input_type", 0));
        }
        if (intent.hasExtra("max_length")) {
            InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(intent.getIntExtra("max_length", 0));
            // Replaces any filters set by the layout with a single length cap.
            text.setFilters(new InputFilter[]{lengthFilter});
        }
        // This runs after input_type so it clears the multi-line flag from whichever type is now
        // set. For example, TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_MULTI_LINE becomes TYPE_CLASS_TEXT.
        // When the extra is missing it defaults to true and nothing changes.
        if (!intent.getBooleanExtra("multiline", true)) {
            text.setInputType(text.getInputType() & ~InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = text.getText().toString();
                Intent intent = new Intent();
                intent.putExtra("result", value);

                // An embedded activity's caller sees the parent's result, so the result goes on
                // the parent when there is one.
                Activity owner = getParent();
                if (owner == null) {
                    setResult(RESULT_OK, intent);
                } else {
                    owner.setResult(RESULT_OK, intent);
                }

                finish();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity owner = getParent();
                if (owner == null) {
                    // No data intent is attached on cancel, so callers must check the result code
                    // before reading "result".
                    setResult(RESULT_CANCELED);
                } else {
                    owner.setResult(RESULT_CANCELED);
                }

                finish();
            }
        });
    }
}
