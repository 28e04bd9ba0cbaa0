package de.talvevan.caframework;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * This class will be started to display a full-screen message on top of the currently open Activity
 * to distribute critical messages to the user.
 * Such messages can be sent by starting this Activity with {@link android.content.Context#startActivity(Intent)}
 * and adding the message string to the intent as an extra, using the key {@link #MESSAGE}.
 * @hide
 */
public class CACriticalMessageActivity extends Activity {

    public static final String MESSAGE = "sis_critical_message";

    private TextView mTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be created first, because configureMessage writes into mTextView.
        initViews();
        configureMessage();
    }

    /**
     * Not calling super keeps this activity open when the user presses back, so the message stays
     * visible.
     */
    @Override
    public void onBackPressed() {
        // empty to disable back button
    }

    private void configureMessage() {
        Intent intent = getIntent();
        // If the MESSAGE extra is missing, getStringExtra returns null and the text view shows no
        // text.
        mTextView.setText(intent.getStringExtra(MESSAGE));
    }

    private void initViews() {
        RelativeLayout relativeLayout = new RelativeLayout(this);
        // The layout fills the screen, and the text is centred in it.
        relativeLayout.setBackgroundColor(Color.RED);

        mTextView = new TextView(this);
        mTextView.setTextColor(Color.WHITE);
        mTextView.setTypeface(null, Typeface.BOLD);

        RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        textViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        relativeLayout.addView(mTextView, textViewParams);
        setContentView(relativeLayout);
    }
}
