package com.zenlafen.gre.helpers.CustomViews

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ProgressBar
import android.widget.RelativeLayout

import com.zenlafen.gre.R
import com.zenlafen.gre.helpers.AppConfig

class ProgressBarGroup
{
    private var bars: ArrayList<RelativeLayout> = ArrayList() //List of all the progress bars
    private var values: ArrayList<Int> = ArrayList()
    private var context: Context
    private var barHeight: Int = 0

    constructor(context: Context, barheight: Int) //Constructor - set the context and bar height
    {
        this.context = context
        this.barHeight = barheight
    }

    //Build the array of progress bar values
    private fun buildBarValues(values: ArrayList<Int>)
    {
        // Empty input leaves values unchanged.
        if(values.size==0) return
        // Each call starts from an empty list.
        this.values.clear()
        this.values.add(0)
        for(i in 1 until values.size)
        {
            var value: Int = values.get(i) * 100
            this.values.add(0, value + this.values.get(0))
        }
        // The output keeps the input size, as running sums in reverse order. For example,
        // [5,1,2,3] gives [500, 600, 300, 100].
        this.values.add(0, values.get(0) * 100) //values[0] is used as the max value of the progress bars
        this.values.removeAt(this.values.size - 1)
    }

    //Function to animate a bar smooth from its current to final value
    private fun animateBar(newProgress: Int, progressBar: ProgressBar?)
    {
        if(progressBar!=null)
        {
            val animation = ObjectAnimator.ofInt(progressBar, "progress", progressBar.progress, newProgress)
            animation.duration = 500 // 0.5 second
            animation.interpolator = DecelerateInterpolator()
            animation.start()
        }
    }

    fun createView(startValue: Int): View
    {
        // A start value of 0 is treated as 100.
        var startLevel: Int =
            if (startValue == 0) 100
            else startValue
        var vals = ArrayList<Int>()
        vals.add(startLevel)
        vals.add(0)
        vals.add(0)
        vals.add(0)
        buildBarValues(vals)

        //Relative layout to hold all the bars; bars of an earlier view are dropped
        val barsLayout = RelativeLayout(context)
        bars.clear()
        // RelativeLayout children without rules overlap, so all the bars are drawn on top of one
        // another.
        for(i in 0 until values.size)
        {
            //Inflate the layout for each bar
            val newChart = LayoutInflater.from(context).inflate(R.layout.bar_chart_custom_view, barsLayout, false) as RelativeLayout
            newChart.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            val progressBar: ProgressBar = newChart.findViewById(R.id.ProgressBar)
            progressBar.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            progressBar.layoutParams.height = AppConfig.dpToPx(context, barHeight)
            // Every bar shares the same max, values[0], which is startLevel × 100.
            progressBar.max = values.get(0)
            progressBar.secondaryProgress = values.get(i)
            // mutate() keeps this bar's tint from changing other bars that share the same drawable
            // state.
            var progressDrawable = progressBar.progressDrawable.mutate()
            // Colours repeat every 4 bars.
            progressDrawable.setColorFilter(context.resources.getColor(AppConfig.progress_bar_colors.get(i%4)), PorterDuff.Mode.SRC_IN)
            progressBar.progressDrawable = progressDrawable
            (newChart.findViewById<View>(R.id.label)).visibility = View.GONE

            //Add this bar to an array list, for further fetching
            bars.add(newChart)
            barsLayout.addView(newChart)
        }
        // Bar 0 fills to the full start level.
        animateBarAt(0, startLevel)
        return barsLayout
    }

    // index must be within bars; there is no bounds check. color is a colour resource ID.
    fun setBarColor(index: Int, color: Int)
    {
        var progressDrawable = bars[index].findViewById<ProgressBar>(R.id.ProgressBar).progressDrawable.mutate()
        progressDrawable.setColorFilter(context.resources.getColor(color), PorterDuff.Mode.SRC_IN)
        bars[index].findViewById<ProgressBar>(R.id.ProgressBar).progressDrawable = progressDrawable
    }

    //Start animation of progress bar at a given index position
    fun animateBarAt(index: Int, value: Int)
    {
        // The ×100 matches the units of values and max, so callers pass unscaled numbers.
        var updValue = value * 100
        // Out-of-range indexes are ignored.
        if(index<bars.size && index>-1)
            animateBar(updValue, bars[index].findViewById<ProgressBar>(R.id.ProgressBar))
    }

    fun setBarProgress(index: Int, value: Int)
    {
        var updValue = value * 100
        if(index<bars.size && index>-1)
            bars[index].findViewById<ProgressBar>(R.id.ProgressBar).progress = updValue
    }
}
