/*
 * Debug screen for opening URLs in whatever app handles ACTION_VIEW. One button opens the typed
 * URL, seven prefill buttons each open the URL written on their own label, and a text view shows
 * debug info from the native ad controller. Its initViews override finishes the activity.
 */
package com.elderix.intandroid.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elderix.intandroid.R;
import com.elderix.intandroid.base.activity.ElderixFragmentActivity;

import unnamed.NativeAdController;

public class TestUI extends ElderixFragmentActivity {

    EditText urlField;
    private Button openUrlButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout._uitests);

        urlField = (EditText) findViewById(R.id.url);

        openUrlButton = (Button) findViewById(R.id.openUrl);

        openUrlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The field text is parsed as-is; an empty or scheme-less string yields a Uri that
                // may match no activity, and startActivity then throws ActivityNotFoundException.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlField.getText().toString()));
                startActivity(browserIntent);
            }
        });

        // Each prefill button opens the URL shown as its label
        View.OnClickListener prefillBtn = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves all prefill buttons; the clicked view is cast back to Button
                // to read its label, so changing a label in the layout changes the target without
                // touching this code.
                Button prefill = (Button) v;
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(prefill.getText().toString()));
                startActivity(browserIntent);
            }
        };

        ((Button) findViewById(R.id.prefill1)).setOnClickListener(prefillBtn);
        ((Button) findViewById(R.id.prefill2)).setOnClickListener(prefillBtn);
        ((Button) findViewById(R.id.prefill3)).setOnClickListener(prefillBtn);
        ((Button) findViewById(R.id.prefill4)).setOnClickListener(prefillBtn);
        ((Button) findViewById(R.id.prefill5)).setOnClickListener(prefillBtn);
        ((Button) findViewById(R.id.prefill6)).setOnClickListener(prefillBtn);
        ((Button) findViewById(R.id.prefill7)).setOnClickListener(prefillBtn);

        ((TextView) findViewById(R.id.fryinfo)).setText(NativeAdController.instance.getDebugInfo());
    }


    @Override
    public final void initViews() {
        finish();
    }

}
