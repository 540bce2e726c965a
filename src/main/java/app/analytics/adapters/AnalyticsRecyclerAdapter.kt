/*
 * Binds the rows of one analytics tab in a RecyclerView, reading every row from the model by tab
 * and position. getItemViewType passes the model row's itemType straight through,
 * onCreateViewHolder inflates one of four layouts for it, and onBindViewHolder fills that holder
 * by the same number. Besides the row itself, bound views read the model's isToggled, insetMargin
 * and rowMargin, so a change there shows after refreshItems rebinds the filter and item rows.
 * Every holder except the patch ones forwards taps to the shared listener with its current adapter
 * position.
 */
package app.analytics.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import analytics.model.AnalyticsViewModel
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.zenlafen.gre.R
import com.zenlafen.gre.helpers.AppConfig
import com.zenlafen.gre.helpers.CustomViews.ProgressBarGroup

/**
 * Renders one tab's rows from the model. tabType picks the section in the model and also indexes
 * AppConfig.theme_colors, wrapping past its end. Row types: 0 top patch, 1 bottom patch, 2 filter row with progress bars,
 * 3 header, 4 item.
 */
class AnalyticsRecyclerAdapter(context: Context,
                               private val model: AnalyticsViewModel,
                               private val tabType: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Used both to inflate holders and as the Context for resources, drawables and the progress
     * bar group.
     */
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    //listener for click
    var listener: OnItemClickListener? = null
    /**
     * Receives the adapter position of a tapped filter, header or item row; while listener is
     * null, taps do nothing because of the safe call.
     */
    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    /**
     * Calls notifyItemChanged for each position whose itemType is 2 or 4, so filter and item rows
     * rebind with current model values while patches and headers keep their views.
     */
    fun refreshItems(animated: Boolean) {
        (0 until itemCount).forEach {
            //progressbar bars
            if(model.getItem(tabType, it)!!.itemType ==  4 || model.getItem(tabType, it)!!.itemType ==  2) notifyItemChanged(it)
            }
    }

    /**
     * The row count comes straight from the model's section for this tab; getItem must return a
     * row for every position below it, because each caller unwraps the result with !!.
     */
    override fun getItemCount(): Int = model.getSectionSize(tabType)

    /**
     * The model's itemType is used unchanged as the view type, so the numbers 0 to 4 must mean the
     * same thing in the model, onCreateViewHolder and onBindViewHolder.
     */
    override fun getItemViewType(position: Int): Int = model.getItem(tabType, position)!!.itemType

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Each branch casts the holder to the class onCreateViewHolder made for the same view
        // type; a type outside 0 to 4 binds nothing.
        when (getItemViewType(position)) {

            // top patch
            0 -> (holder as PatchViewHolder).showTopCard()
            // bottom patch
            1 -> (holder as PatchViewHolder).showBottomCard()

            // filter row with progress bars
            2 -> {
                val item = model.getItem(tabType, position)
                holder as ProgressViewHolder
                holder.titleText.text = item!!.title


                // A "-" score leaves the filter row's own score blank, unlike item rows, which
                // show the dash in grey.
                if(item.getScorePercent() != "-") holder.myScoreText.text = item.getScorePercent() else holder.myScoreText.text = ""
                holder.avgScoreText.text = item.getAvgScorePercent()

                // The icon drawable is looked up by a name built from filterId, so filterId 3
                // gives analytics_icon_filter_3.
                holder.iconImage.setImageDrawable(inflater.context.resources.getDrawable(AppConfig.getResourceId(inflater.context, "analytics_icon_filter_" + item.filterId, "drawable")))

                //show progress
                val progress = ProgressBarGroup(inflater.context, 8)
                // Holders are recycled, so the bar group from an earlier bind is removed before a
                // new one is added; without this the container would stack old and new bars.
                holder.progressContainer.removeAllViews()
                if(item.isExpanded) {
                    holder.progressContainer.addView(progress.createView(item.answered))
                    // The three values nest, each including the ones passed to later bars: with
                    // dontKnow 2, somewhat 3 and mastered 4, bars 1 to 3 get 9, 7 and 4, while
                    // answered goes to createView.
                    progress.setBarProgress(1, item.dontKnow + item.somewhat + item.mastered)
                    progress.setBarProgress(2, item.somewhat + item.mastered)
                    progress.setBarProgress(3, item.mastered)
                } else {
                    // Both createView's argument and the bar value are scaled by 100; a ratio of
                    // 0.567 gives 56 because toInt truncates.
                    holder.progressContainer.addView(progress.createView(item.scoredItems * 100))
                    progress.setBarProgress(1, (item.ratio * 100).toInt())

                    // Tabs beyond the colour list reuse colours, as the pager's tab indicator does.
                    val color = AppConfig.theme_colors[tabType % AppConfig.theme_colors.size]
                    progress.setBarColor(1, color)
                }

                // bottom row
                if(item.actionTypeId == 6 || item.actionTypeId == 7)  holder.timeText.visibility=  View.GONE else holder.timeText.visibility = View.VISIBLE

                //show average time -- hide if it's writing
                if(item.isExpanded) {
                    // Every branch of this block sets timeText visibility, so this block decides
                    // its final state: hidden when expanded or on tab 3, shown otherwise.
                    holder.masteryText.text = "mastery"
                    // hide bottom right
                    holder.timeText.visibility = View.GONE
                } else {
                    if(tabType == 3) { //hide bottom right
                        holder.timeText.visibility = View.GONE
                    } else {
                        // The label is only set on this path and in the expanded one; on tab 3
                        // while collapsed, masteryText keeps whatever text the recycled holder
                        // last had.
                        holder.masteryText.text = "score"
                        holder.timeText.visibility = View.VISIBLE
                    }
                }

                // The average score column shows only while the model's toggle is on, the same
                // rule the item rows follow.
                if(model.isToggled) holder.avgScoreText.visibility = View.VISIBLE else holder.avgScoreText.visibility = View.GONE
            }

            // header
            3 -> {
                val item = model.getItem(tabType, position)
                 val headerHolder = holder as HeaderViewHolder
                // Headers show only the title; the row's other fields are not read.
                headerHolder.titleText.text = item!!.title

            }

            // item
            4 ->{

                val item = model.getItem(tabType, position)
                val itemHolder = holder as ItemViewHolder
                itemHolder.titleText.text = item!!.title

                //show "seen" and "mastered" instead of "answered" and "correct" when expanded
                var subTitle: String

                // Collapsed, with answered 3 of total 10 and myScore 2, this gives "3 / 10
                // answered, 2 correct"; with answered 0 the score part is left out, giving "0 / 10
                // answered".
                if (item.isExpanded) {
                    subTitle = item.answered.toString() + " / " + item.total + " seen"
                    if (item.answered != 0) {
                        subTitle += ", " + item.myScore + " mastered"
                    }
                    // Expanded rows hide the time row here and collapsed rows show it, but the tab
                    // check further down can still hide it.
                    itemHolder.timeRow.visibility = View.GONE
                }

                else {
                    subTitle = item.answered.toString() + " / " + item.total + " answered"
                    if (item.answered != 0) {
                        subTitle += ", " + item.myScore + " correct"
                    }
                    itemHolder.timeRow.visibility = View.VISIBLE
                }

                itemHolder.subtitleText.text = subTitle


                itemHolder.myScoreText.text = item.getScorePercent()
                // The text colour is set on both paths because a recycled holder may still carry
                // the grey from a row without a score.
                if(item.getScorePercent()=="-") itemHolder.myScoreText.setTextColor(inflater.context.resources.getColor(R.color.analytics_secondary_grey_text)) else itemHolder.myScoreText.setTextColor(inflater.context.resources.getColor(R.color.black))
                itemHolder.avgScoreText.text = item.getAvgScorePercent()
                itemHolder.myTimeText.text = item.getMyTimeText()
                itemHolder.avgTimeText.text = item.getAvgTimeText()

                // the second two entries are invisible before a user presses the toggle
                if(model.isToggled) {
                    itemHolder.avgTimeText.visibility = View.VISIBLE
                    itemHolder.avgScoreText.visibility = View.VISIBLE
                } else {
                    itemHolder.avgTimeText.visibility = View.GONE
                    itemHolder.avgScoreText.visibility = View.GONE
                }

                //hide the time row for vocab and writing; other tabs keep the choice made above
                if(tabType > 1) itemHolder.timeRow.visibility = View.GONE

                //set left margin based on inset
                if (item.inset) {
                    // Inset rows take their start margin from insetMargin and other rows from
                    // rowMargin. The value is in pixels, as setInsetMargin expects.
                    itemHolder.setInsetMargin(model.insetMargin)
                    // The inner divider marks inset rows and the full-width main divider marks the
                    // others; exactly one of the two is visible after this block.
                    itemHolder.innerDivider.visibility = View.VISIBLE
                    itemHolder.mainDivider.visibility = View.GONE
                }
                else {
                    itemHolder.setInsetMargin(model.rowMargin)
                    itemHolder.innerDivider.visibility = View.GONE
                    itemHolder.mainDivider.visibility = View.VISIBLE
                }

                // This check runs after the inset block, so the row at position 1 shows neither
                // divider, whatever its inset.
                if (position == 1) {
                    itemHolder.mainDivider.visibility = View.GONE
                    itemHolder.innerDivider.visibility = View.GONE
                }

            }
        }
    }

    /**
     * Types 0 and 1 share the patch layout and differ only in which card onBindViewHolder shows;
     * any other type falls through to a header holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            0 -> return PatchViewHolder(inflater.inflate(R.layout.analytics_recycler_patch_top_bottom, parent, false))
            1 -> return PatchViewHolder(inflater.inflate(R.layout.analytics_recycler_patch_top_bottom, parent, false))
            2 -> return ProgressViewHolder(inflater.inflate(R.layout.analytics_recycler_header_1, parent, false))
            4 -> return ItemViewHolder(inflater.inflate(R.layout.analytics_recycler_item, parent, false))
            3 -> return HeaderViewHolder(inflater.inflate(R.layout.analytics_recycler_header_2, parent, false))
        }
        return HeaderViewHolder(inflater.inflate(R.layout.analytics_recycler_header_2, parent, false))
    }

    // for the blank top & bottom row / patches
    inner class PatchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * showTopCard and showBottomCard each show one card and hide the other, so a recycled
         * patch holder never shows both.
         */
        val topCard: CardView = itemView.findViewById(R.id.card_top)
        val bottomCard: CardView = itemView.findViewById(R.id.card_bottom)

        fun showBottomCard() {
            topCard.visibility = View.GONE
            bottomCard.visibility = View.VISIBLE
        }

        fun showTopCard() {
            topCard.visibility = View.VISIBLE
            bottomCard.visibility = View.GONE
        }

    }

    // filter row with icon and progress bars
    inner class ProgressViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val titleText: TextView = itemView.findViewById(R.id.title_text_view)
        val masteryText: TextView = itemView.findViewById(R.id.score_mastery)
        val timeText: TextView = itemView.findViewById(R.id.avg_time)
        val progressContainer: RelativeLayout = itemView.findViewById(R.id.progress_container)

        val myScoreText: TextView = itemView.findViewById(R.id.my_score)
        val avgScoreText: TextView = itemView.findViewById(R.id.avg_score)

        val iconImage: ImageView = itemView.findViewById(R.id.icon_image)

        init {
            // adapterPosition is read at tap time, so it reflects moves since binding; during
            // removal it can be RecyclerView.NO_POSITION, which is passed on unchanged.
            itemView.setOnClickListener { listener?.onItemClick(adapterPosition) }
        }
    }


    // this is the header
    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val titleText: TextView = itemView.findViewById(R.id.title_text_view)

        init {
            itemView.setOnClickListener { listener?.onItemClick(adapterPosition) }
        }

    }


    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val titleText: TextView = itemView.findViewById(R.id.title_text_view)
        val subtitleText: TextView = itemView.findViewById(R.id.subtitle_text_view)

        val myScoreText: TextView = itemView.findViewById(R.id.my_score)
        val avgScoreText: TextView = itemView.findViewById(R.id.avg_score)
        val myTimeText: TextView = itemView.findViewById(R.id.my_time)
        val avgTimeText: TextView = itemView.findViewById(R.id.avg_time)

        val insetContainer: LinearLayout = itemView.findViewById(R.id.inset_container)
        val timeRow: LinearLayout = itemView.findViewById(R.id.time_ll)
        val innerDivider: View = itemView.findViewById(R.id.inner_divider)
        val mainDivider: View = itemView.findViewById(R.id.main_divider)

        init {
            itemView.setOnClickListener { listener?.onItemClick(adapterPosition) }
        }

        /**
         * Applies the same start margin to the content container and the inner divider so the two
         * line up. requestLayout is called because editing the params in place does not trigger a
         * new layout. A view whose params carry no margins is left unchanged.
         */
        fun setInsetMargin(px: Int) {

            if (insetContainer.layoutParams is ViewGroup.MarginLayoutParams) {
                val p = insetContainer.layoutParams as ViewGroup.MarginLayoutParams
                p.setMarginStart(px)
                insetContainer.requestLayout()
            }

            if (innerDivider.layoutParams is ViewGroup.MarginLayoutParams) {
                val p2 = innerDivider.layoutParams as ViewGroup.MarginLayoutParams
                p2.setMarginStart(px)
                innerDivider.requestLayout()
            }

        }

    }

}
