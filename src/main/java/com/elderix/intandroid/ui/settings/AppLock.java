/*
 * A four-digit PIN keypad screen that unlocks the app or, when started with the "lock_settings"
 * extra, sets or clears the stored PIN. Each digit button appends its label to enteredPin and
 * masks the next box with "*". The fourth digit triggers a check against AppSettings: matching the
 * stored PIN unlocks or clears it, and a new PIN must be typed twice. The enteredPin, savedPin and
 * confirming fields carry this progress between clicks, and the mode picked in onCreate decides
 * which check runs and whether back is allowed.
 */
package com.elderix.intandroid.ui.settings;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elderix.intandroid.R;
import com.elderix.intandroid.amzlogin.AmazonLoginBaseActivity;

import unnamed.AppSettings;

public class AppLock extends AmazonLoginBaseActivity {
    TextView pinBox0;
    TextView pinBox1;
    TextView pinBox2;
    TextView pinBox3;
    TextView[] pinBoxes;
    private Button digitButton0;
    private Button digitButton1;
    private Button digitButton2;
    private Button digitButton3;
    private Button digitButton4;
    private Button digitButton5;
    private Button digitButton6;
    private Button digitButton7;
    private Button digitButton8;
    private Button digitButton9;
    private ImageButton deleteButton;
    private TextView noteText;
    /**
     * Digits typed so far, zero to four characters; its length minus one is the index of the last
     * masked box.
     */
    String enteredPin = "";
    /**
     * First entry of a new PIN, kept for comparison while the confirmation is typed.
     */
    String savedPin = "";
    TextView topText;
    /**
     * Becomes true after a new PIN's first entry and is not reset on a mismatch, so a wrong
     * confirmation is retried against the same savedPin.
     */
    boolean confirming;
    /**
     * Set only from the intent extra in onCreate; selects set/clear behaviour and allows back.
     */
    boolean lockSettingsMode;

    public AppLock() {
        AppSettings.instance.isPinLocked();
        confirming = false;
        lockSettingsMode = false;
    }

    @Override
    protected final String getTitleText() {
        return getString(R.string.pin_code_lock);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.pin_code_lock);
        setContentView(R.layout.app_locked_scr);
        topText = (TextView) findViewById(R.id.top_text);

        pinBox0 = (TextView) findViewById(R.id.pinBox0);
        pinBox1 = (TextView) findViewById(R.id.pinBox1);
        pinBox2 = (TextView) findViewById(R.id.pinBox2);
        pinBox3 = (TextView) findViewById(R.id.pinBox3);
        findViewById(R.id.numericPad);
        digitButton0 = (Button) findViewById(R.id.button0);
        digitButton1 = (Button) findViewById(R.id.button1);
        digitButton2 = (Button) findViewById(R.id.button2);
        digitButton3 = (Button) findViewById(R.id.button3);
        digitButton4 = (Button) findViewById(R.id.button4);
        digitButton5 = (Button) findViewById(R.id.button5);
        digitButton6 = (Button) findViewById(R.id.button6);
        digitButton7 = (Button) findViewById(R.id.button7);
        digitButton8 = (Button) findViewById(R.id.button8);
        digitButton9 = (Button) findViewById(R.id.button9);
        deleteButton = (ImageButton) findViewById(R.id.buttonDeleteBack);
        noteText = (TextView) findViewById(R.id.note);

        // Lets both listeners address a box by position derived from enteredPin's length.
        pinBoxes = new TextView[4];
        pinBoxes[0] = pinBox0;
        pinBoxes[1] = pinBox1;
        pinBoxes[2] = pinBox2;
        pinBoxes[3] = pinBox3;

        // Opened from settings to set or clear the PIN rather than to unlock the app
        Intent intent = getIntent();
        if (intent != null && intent.getBooleanExtra("lock_settings", false)) {
            lockSettingsMode = true;
        }

        if (lockSettingsMode) {
            noteText.setVisibility(View.VISIBLE);
        } else {
            noteText.setVisibility(View.GONE);
        }

        final View.OnClickListener digitListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final Button b = (Button) view;

                if (enteredPin.length() < 4) {
                    enteredPin += b.getText();
                    // Example: after pressing 3 then 7, enteredPin is "37", length 2, so box index
                    // 1 shows "*".
                    pinBoxes[enteredPin.length() - 1].setText("*");

                    if (enteredPin.length() == 4) {
                        if (lockSettingsMode) {
                            // No PIN stored means this visit sets one; otherwise the typed PIN
                            // must match the stored one to clear it.
                            if (!AppSettings.instance.isPinLocked()) {
                                // A new PIN has to be entered twice before it is stored
                                if (Integer.parseInt(enteredPin) == 0) {
                                    // Zero is the stored value for no lock, so "0000" is refused.
                                    pinBox0.setBackgroundColor(Color.RED);
                                    pinBox1.setBackgroundColor(Color.RED);
                                    pinBox2.setBackgroundColor(Color.RED);
                                    pinBox3.setBackgroundColor(Color.RED);
                                } else if (!confirming) {
                                    topText.setText("Confirm PIN");
                                    for (int i = 0; i < 4; i++)
                                        pinBoxes[i].setText("");
                                    // Clearing enteredPin moves the second entry back to box 0.
                                    savedPin = enteredPin;
                                    enteredPin = "";
                                    confirming = true;
                                } else {
                                    // Compares strings, so "0042" confirms only "0042", even
                                    // though both entries are later stored as the integer 42.
                                    if (enteredPin.equals(savedPin)) {
                                        pinBox0.setBackgroundColor(Color.GREEN);
                                        pinBox1.setBackgroundColor(Color.GREEN);
                                        pinBox2.setBackgroundColor(Color.GREEN);
                                        pinBox3.setBackgroundColor(Color.GREEN);

                                        // The PIN is kept as an int, so leading zeros are dropped;
                                        // the later checks also parse the typed digits, so "0042"
                                        // still matches 42.
                                        AppSettings.instance.setPinLock(Integer.parseInt(enteredPin));
                                        finish();
                                        // The settings screen is restarted after this one
                                        // finishes, so it opens with the new lock state.
                                        startActivity(new Intent(AppLock.this, MiscellaneousSettings.class));
                                    } else {
                                        pinBox0.setBackgroundColor(Color.RED);
                                        pinBox1.setBackgroundColor(Color.RED);
                                        pinBox2.setBackgroundColor(Color.RED);
                                        pinBox3.setBackgroundColor(Color.RED);
                                    }
                                }
                            } else {
                                // The current PIN removes the lock
                                if (Integer.parseInt(enteredPin) == AppSettings.instance.getPinLock()) {
                                    pinBox0.setBackgroundColor(Color.GREEN);
                                    pinBox1.setBackgroundColor(Color.GREEN);
                                    pinBox2.setBackgroundColor(Color.GREEN);
                                    pinBox3.setBackgroundColor(Color.GREEN);

                                    // Storing 0 is what marks the app as having no PIN.
                                    AppSettings.instance.setPinLock(0);
                                    finish();
                                    startActivity(new Intent(AppLock.this, MiscellaneousSettings.class));
                                } else {
                                    pinBox0.setBackgroundColor(Color.RED);
                                    pinBox1.setBackgroundColor(Color.RED);
                                    pinBox2.setBackgroundColor(Color.RED);
                                    pinBox3.setBackgroundColor(Color.RED);
                                }
                            }
                        } else {
                            // Unlock mode: a match finishes this screen, returning to whatever it
                            // covered; a mismatch leaves it open with red boxes.
                            if (Integer.parseInt(enteredPin) == AppSettings.instance.getPinLock()) {
                                pinBox0.setBackgroundColor(Color.GREEN);
                                pinBox1.setBackgroundColor(Color.GREEN);
                                pinBox2.setBackgroundColor(Color.GREEN);
                                pinBox3.setBackgroundColor(Color.GREEN);
                                finish();
                            } else {
                                pinBox0.setBackgroundColor(Color.RED);
                                pinBox1.setBackgroundColor(Color.RED);
                                pinBox2.setBackgroundColor(Color.RED);
                                pinBox3.setBackgroundColor(Color.RED);
                            }
                        }
                    }
                } else {
                    pinBoxes[0].setText("");
                    pinBoxes[1].setText("");
                    pinBoxes[2].setText("");
                    pinBoxes[3].setText("");

                    enteredPin = "";
                    enteredPin += b.getText();
                    // enteredPin now has length 1, so this masks box 0.
                    pinBoxes[enteredPin.length() - 1].setText("*");
                }
            }
        };

        digitButton0.setOnClickListener(digitListener);
        digitButton1.setOnClickListener(digitListener);
        digitButton2.setOnClickListener(digitListener);
        digitButton3.setOnClickListener(digitListener);
        digitButton4.setOnClickListener(digitListener);
        digitButton5.setOnClickListener(digitListener);
        digitButton6.setOnClickListener(digitListener);
        digitButton7.setOnClickListener(digitListener);
        digitButton8.setOnClickListener(digitListener);
        digitButton9.setOnClickListener(digitListener);

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Ignores presses when nothing is typed. Otherwise the shortened string's length
                // equals the index of the box just vacated: "123" becomes "12" and box 2 is
                // cleared.
                if (enteredPin.length() > 0) {
                    enteredPin = enteredPin.substring(0, enteredPin.length() - 1);
                    pinBoxes[enteredPin.length()].setText("");
                }
            }
        });
    }

    @Override
    protected final boolean allowBackPress() {
        // Returns true only when opened from settings, so the unlock screen reports that back is
        // not allowed.
        return lockSettingsMode;
    }
}
