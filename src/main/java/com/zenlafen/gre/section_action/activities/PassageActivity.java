/*
 * A sheet that shows the passage text, passed in the "passage" intent extra, in a MathView.
 * Tapping the top area or pressing back closes it with a fade and slide animation. Rotating to
 * landscape also closes it.
 */
package com.zenlafen.gre.section_action.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.zenlafen.gre.R;

import katex.hourglass.in.mathlib.MathView;

public class PassageActivity extends AppCompatActivity {

    /**
     * Stays empty when the intent has no extras. If there are extras but no "passage" entry,
     * getStringExtra returns null and that null is what the view receives.
     */
    private String passageText="";

    /**
     * Takes a View only so it matches the click listener lambda.
     */
    private void goBack(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // overridePendingTransition comes right after finish() so the custom exit animation
        // replaces the default one.
        finish();
        overridePendingTransition(R.anim.fade_in_short, R.anim.slide_in_out_short);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a change to landscape closes the sheet; other configuration changes leave it open.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            PassageActivity.this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passage);

        if (getIntent().getExtras()!=null){
            passageText = getIntent().getStringExtra("passage");
        }

        MathView passageTextView = (MathView)findViewById(R.id.passageTextView);
        passageTextView.setDisplayText(passageText);
        findViewById(R.id.sheet_direction__arrow).setRotation(180);

        // The whole top layout acts as the close control and routes through onBackPressed, so it
        // gets the same animation.
        findViewById(R.id.passage_top_layout).setOnClickListener(view -> goBack(view));
    }
}
