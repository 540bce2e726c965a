/*
 * Builds a row or column of animated progress bars, one per value, all sized against the larger of
 * the goal and the biggest value. createChart first calls updateMaxValue and turns that maximum
 * into a pixels-per-unit scale against chartHeight. It then inflates one bar layout per value,
 * animates it to its scaled value with the scaled goal as secondary progress, tints one layer by
 * whether the goal was met, and labels it with a weekday. The fields are overwritten on each
 * createChart call, so getMaxValue reports the unscaled maximum of the latest chart.
 */
package com.zenlafen.gre.helpers.CustomViews

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.LayerDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.zenlafen.gre.R
import com.zenlafen.gre.helpers.AppConfig

import java.util.Calendar

class BarChartView(context: Context)
{
    /**
     * updateMaxValue starts maxValue afresh from the goal on each createChart call.
     */
    private var maxValue: Int = 0
    /**
     * Unscaled maximum, kept apart because createChart rescales maxValue into pixels.
     */
    private var computedMax: Int = 0
    private var scale: Float = 1.0f
    private val context: Context = context
    /**
     * Used in pixels: it is the scale numerator and, through maxValue, the bar length in the
     * horizontal layout.
     */
    private var chartHeight: Int = 450

    /**
     * With values [3, 8, 5] and goal 6 the maximum is 8; with an empty list it is the goal.
     */
    private fun updateMaxValue(values: ArrayList<Int>, goal: Int)
    {
        maxValue = goal
        for(value: Int in values)
        {
            if(value>maxValue) maxValue = value
        }
        computedMax = maxValue
    }

    private fun animateBar(newProgress: Int, newSecProgress: Int, progressBar: ProgressBar?)
    {
        if(progressBar!=null)
        {
            // Zeroing first makes the animation below always start from 0, since it reads progress
            // back as its start value.
            progressBar.progress = 0
            progressBar.secondaryProgress = newSecProgress
            val animation = ObjectAnimator.ofInt(progressBar, "progress", progressBar.progress, newProgress)
            animation.duration = 500 // 0.5 second
            animation.interpolator = DecelerateInterpolator()
            animation.start()
        }
    }

    fun getMaxValue(): Int {return computedMax}
    fun getChartHeight(): Int {return chartHeight}

    fun createChart(orientation: Int, values: ArrayList<Int>, goal: Int, barWidth: Int): View
    {
        updateMaxValue(values, goal)
        // With chartHeight 450 and a maximum of 8 the scale is 56.25 pixels per unit.
        scale = (chartHeight * 1.0f)/maxValue
        // Scaled like the bars, so the largest value fills the chart: a max of 100 at 4.5 gives 450.
        maxValue = Math.round(maxValue*scale)

        //Linear View to put all charts in
        val linearLayout = LinearLayout(context)
        linearLayout.orientation = orientation
        linearLayout.setLayoutParams(LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        var now = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) //1 for sunday, 7 for Saturday

        for(i in 0 until values.size)
        {
            //Get the value of current iteration
            var value = values.get(i)
            //Inflate the layout for each bar
            val newChart = LayoutInflater.from(context).inflate(R.layout.bar_chart_custom_view, linearLayout, false) as RelativeLayout

            //Set the progressbar values
            val progressBar: ProgressBar = newChart.findViewById(R.id.ProgressBar)
            progressBar.max = maxValue
            // Both are truncated: at scale 56.25, value 5 gives 281 and goal 6 gives 337.
            animateBar((value*scale).toInt(), (goal*scale).toInt(), progressBar)
            // 0 is LinearLayout.HORIZONTAL, so bars stand vertically side by side; otherwise they
            // stack and their labels are hidden.
            if(orientation==0)
            {
                progressBar.progressDrawable = context.resources.getDrawable(R.drawable.custom_progress_drawable_vertical)
                progressBar.layoutParams.width = AppConfig.dpToPx(context, barWidth)
                progressBar.layoutParams.height = maxValue //Set the max length of the progressbar
                newChart.layoutParams.width = 0
            }
            else
            {
                progressBar.layoutParams.height = AppConfig.dpToPx(context, barWidth)
                progressBar.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                newChart.layoutParams.height = 0
                (newChart.findViewById<View>(R.id.label)).visibility = View.GONE
            }

            //Set the text label value
            var col = (now + i + 1)%7
            val labelView = newChart.findViewById<TextView>(R.id.label)
            // col stays in 0..6: with now = 4 the first bar takes index 5 and the seventh takes 4,
            // one index further per bar.
            labelView.text = AppConfig.dayLabels.get(col)
            var progressDrawable = progressBar.progressDrawable
            val orig: LayerDrawable = progressDrawable as LayerDrawable
            val secondaryProgressDrawable = orig.getDrawable(2)
            // Layer 2 takes bar_chart_colors[0] when the value is below the goal, else [1]; value
            // 5 with goal 6 picks 0.
            secondaryProgressDrawable.setColorFilter(context.resources.getColor(AppConfig.bar_chart_colors.get(if(value<goal) 0 else 1)), PorterDuff.Mode.SRC_IN)
            progressBar.progressDrawable = orig
            linearLayout.addView(newChart)
        }
        return linearLayout
    }
}
