/*
 * Runs a three-page onboarding pager whose background colour follows the swipe position and whose
 * three bullet images mark the current page. The colour animator is never started. Instead,
 * onPageScrolled seeks it to a play time proportional to the scroll position, and its update
 * listener repaints the root view as the user drags. The next card advances one page or, on the
 * last page, finishes the activity.
 */
package com.zenlafen.gre.section_paywall.activities;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.ViewPager;

import com.zenlafen.gre.R;

import app.paywall.pager.PaywallPagerAdapter;

public class BoardingScreen extends AppCompatActivity {

    ViewPager viewPager;
    ValueAnimator colorAnimator;
    int verbalColor, quantitativeColor, paywallColor2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boarding_screen);

        verbalColor = getResources().getColor(R.color.verbal_color);
        quantitativeColor = getResources().getColor(R.color.quantitative_color);
        paywallColor2 = getResources().getColor(R.color.paywall_colour_2);

        PaywallPagerAdapter paywallPagerAdapter = new PaywallPagerAdapter(this);
        viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(paywallPagerAdapter);
        // The three colours spread evenly over the duration: verbal at time 0, paywall colour 2 at
        // the midpoint, and quantitative at the end.
        colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), verbalColor, paywallColor2, quantitativeColor);
        // The long duration lets play time be set directly from scroll progress times 1E10, as
        // done in onPageScrolled.
        colorAnimator.setDuration(20000000000L);
        colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                findViewById(R.id.rootView).setBackgroundColor((int) animator.getAnimatedValue());
            }
        });
        CardView cardView = findViewById(R.id.cardViewNext);
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageView imageView1, imageView2, imageView3;
                imageView1 = findViewById(R.id.imageViewBullet1);
                imageView2 = findViewById(R.id.imageViewBullet2);
                imageView3 = findViewById(R.id.imageViewBullet3);
                int page = viewPager.getCurrentItem();
                // From pages 0 and 1 the card moves to page + 1, so the modulo never wraps. The
                // bullets get the same state onPageSelected sets for the new page.
                if (page < 2) {
                    viewPager.setCurrentItem(((page + 1) % 3), true);
                    if (page == 0) {
                        imageView1.setBackground(getResources().getDrawable(R.drawable.progress_deselected));
                        imageView2.setBackground(getResources().getDrawable(R.drawable.progress_selected));
                        imageView3.setBackground(getResources().getDrawable(R.drawable.progress_deselected));
                    }else {
                        imageView1.setBackground(getResources().getDrawable(R.drawable.progress_deselected));
                        imageView2.setBackground(getResources().getDrawable(R.drawable.progress_deselected));
                        imageView3.setBackground(getResources().getDrawable(R.drawable.progress_selected));
                    }
                } else {
                  // On the last page the card closes the onboarding instead of advancing.
                  finish();
                }
            }
        });


        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Progress runs from 0.0 on page 0 to 2.0 on page 2. For example, halfway from
                // page 1 to 2 it is 1.5, giving 1.5E10 ms, three quarters of the 2E10 duration,
                // which is halfway between paywall colour 2 and quantitative.
                float progress = (float) position + positionOffset;
                // each page spans a third of the animator's duration
                colorAnimator.setCurrentPlayTime((long) (progress * 1E10F));
            }

            @Override
            public void onPageSelected(int position) {
                ImageView imageView1, imageView2, imageView3;
                imageView1 = findViewById(R.id.imageViewBullet1);
                imageView2 = findViewById(R.id.imageViewBullet2);
                imageView3 = findViewById(R.id.imageViewBullet3);
                if (position == 0) {
                    imageView1.setBackground(getResources().getDrawable(R.drawable.progress_selected));
                    imageView2.setBackground(getResources().getDrawable(R.drawable.progress_deselected));
                    imageView3.setBackground(getResources().getDrawable(R.drawable.progress_deselected));

                } else if (position == 1) {
                    imageView1.setBackground(getResources().getDrawable(R.drawable.progress_deselected));
                    imageView2.setBackground(getResources().getDrawable(R.drawable.progress_selected));
                    imageView3.setBackground(getResources().getDrawable(R.drawable.progress_deselected));

                } else {
                    imageView1.setBackground(getResources().getDrawable(R.drawable.progress_deselected));
                    imageView2.setBackground(getResources().getDrawable(R.drawable.progress_deselected));
                    imageView3.setBackground(getResources().getDrawable(R.drawable.progress_selected));

                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }
}
