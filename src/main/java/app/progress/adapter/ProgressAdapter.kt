/*
 * Shows a progress screen as one RecyclerView list built from model.items: patch rows that draw a
 * top or bottom card, a question row with counts and a bar chart against the daily goal, and
 * lesson header, bar and item rows. getItemViewType passes each item's item_type straight to
 * onCreateViewHolder, which inflates a matching layout. onBindViewHolder then casts the item to
 * the type that row expects. The question row's change text opens the goal dialog through
 * GoalClickListener; the chosen goal is written to model.goal, that row is redrawn and
 * onGoalChangedNotifier is called. The last row, when it is a bottom patch, also gets footer text
 * that links to the third-party licenses screen.
 */
package app.progress.adapter

import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.zenlafen.gre.R
import com.zenlafen.gre.helpers.AppConfig
import com.zenlafen.gre.helpers.CustomViews.BarChartView
import com.zenlafen.gre.helpers.CustomViews.ProgressBarGroup
import com.zenlafen.gre.helpers.font.TextView.TextViewMuseo300
import com.zenlafen.gre.helpers.font.TextView.TextViewMuseo500
import com.zenlafen.gre.helpers.font.TextView.TextViewMuseo700
import com.zenlafen.gre.section_user_profile.activities.ThirdPartyLicenseActivity
import app.ViewIds
import app.profile.goal.UserProfileViewModel as UserViewModel

/**
 * Renders model.items as a mixed list whose view type comes from each item's item_type.
 * onGoalChangedNotifier receives the new goal after the user picks one in the goal dialog.
 */
class ProgressAdapter(val model:UserViewModel, val context: Context, val onGoalChangedNotifier:(Int)->Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){
    /**
     * These values must match the item_type values stored in model.items. Any other value falls
     * back to a patch row.
     */
    private val topPatchType = 0
    private val patchType = 1
    private val questionType = 2
    private val lessonHeaderType = 3
    private val lessonBarType = 4
    private val lessonItemType = 5

    /**
     * Built once from the adapter's context and reused for every inflation in onCreateViewHolder.
     */
    private val inflater = LayoutInflater.from(context)

    override fun getItemCount(): Int {
        return model.items.size
    }

    /**
     * Returns the raw item_type with no mapping, so an unknown value reaches onCreateViewHolder
     * unchanged and gets a patch row there; bind then treats that holder as a bottom patch.
     */
    override fun getItemViewType(position: Int): Int {
        return model.items[position].item_type
    }

    /**
     * The branch is picked by the holder's class, not by the view type, so each branch relies on
     * onCreateViewHolder pairing types with holders; the lesson branches cast the item to
     * LessonProgressItem and throw if the list holds anything else at that position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is PatchViewHolder){
                if (getItemViewType(position) == topPatchType){
                    holder.showTopCard(true)
                } else {
                    holder.showTopCard(false)
                    // Footer views are added only on the final row and only after showTopCard,
                    // because showTopCard clears the row and would drop them; the same clear also
                    // removes a footer left on a recycled holder by an earlier bind.
                    if (position == itemCount-1)
                        holder.addFooterViews()
                }
            } else if (holder is QuestionProgressViewHolder){
                // Question rows must hold a QuestionProgressContainer, or this cast
                // throws.
                val item = model.items[position] as UserViewModel.QuestionProgressContainer
                holder.goalView.text = "${model.goal} question / day goal"
                holder.totalQuestionsView.text = item.answeredTotal.toString()
                holder.questionsAnsweredTodayView.text = item.answeredToday.toString()

                // A new chart is built on every bind, and the container is cleared first so a
                // recycled row never stacks an old chart under the new one.
                val barChartView = BarChartView(context)
                holder.barChartContainer.removeAllViews()
                holder.barChartContainer.addView(barChartView.createChart(0,item.answeredList,model.goal,8))


                // Lift the "goal" label to the goal's height on the chart, capped 10 below the chart height
                var paddingBottom = (model.goal* barChartView.getChartHeight()/barChartView.getMaxValue() + AppConfig.dpToPx(context,18.0F))
                if (paddingBottom > barChartView.getChartHeight()-10)
                    paddingBottom = barChartView.getChartHeight()-10


                // When the goal reaches or passes the chart's max value, the top label itself
                // reads goal and the middle label is hidden; otherwise the top label shows the max
                // and the middle label is lifted by the padding computed above.
                if (model.goal>=barChartView.getMaxValue()){
                    holder.endTopTextView.text = "goal"
                    holder.endMiddleTextView.visibility = View.GONE
                }else {
                    holder.endTopTextView.text = barChartView.getMaxValue().toString()
                    holder.endMiddleTextView.text = "goal"
                    holder.endMiddleTextView.setPadding(0,0,0,paddingBottom)
                    holder.endMiddleTextView.visibility = View.VISIBLE
                }

                // A new listener is made on each bind and holds this holder and the bound
                // position, which GoalChangeListener later uses to rewrite goalView and call
                // notifyItemChanged.
                holder.changeTextView.setOnClickListener(GoalClickListener(this, holder, position))
            }  else if (holder is LessonHeaderViewHolder){
                val item = model.items[position] as UserViewModel.LessonProgressItem
                holder.titleView.text = item.current.toString()
                holder.subtitleView.text = item.title
            } else if (holder is LessonBarViewHolder){
                val item = model.items[position] as UserViewModel.LessonProgressItem
                holder.titleView.text = "${item.current} of ${item.total}"
                holder.subtitleView.text = item.title
                // Reads the previous item's type: the spacer is hidden when a lesson header sits
                // directly above this bar, and shown otherwise.
                if (getItemViewType(position - 1)== lessonHeaderType){
                    holder.paddingView.visibility = View.GONE
                } else {
                    holder.paddingView.visibility = View.VISIBLE
                }
                // One progress group is built per bind, sized from item.total; progress and color
                // are set on it after its view is placed, and the container is cleared first so a
                // recycled row holds a single group.
                val progressBar= ProgressBarGroup(context,8)

                holder.progressContainer.removeAllViews()
                holder.progressContainer.addView(progressBar.createView(item.total))
                progressBar.setBarProgress(1,item.current)

                // filterId (the filter's position) indexes theme_colors, wrapping past its end.
                val color = AppConfig.theme_colors[item.filterId % AppConfig.theme_colors.size]
                // With 6 theme colors, for example, filterId 7 gives index 7 % 6 = 1.
                progressBar.setBarColor(1,color)
            } else if (holder is LessonItemViewHolder){
                val item = model.items[position] as UserViewModel.LessonProgressItem


                holder.titleView.text = item.title
                // A lesson counts as done only when current equals total; INVISIBLE rather than
                // GONE keeps the check box's space in the layout in both states.
                if (item.current==item.total){
                    holder.checkBox.visibility = View.VISIBLE
                    holder.titleView.setTextColor(context.resources.getColor(R.color.black))
                } else {
                    holder.checkBox.visibility = View.INVISIBLE
                    holder.titleView.setTextColor(context.resources.getColor(R.color.secondary_text))
                }
                // The row second from the end, just above the final row, gets no divider.
                if (position == itemCount-2)
                    holder.divider.visibility = View.GONE
                 else
                     holder.divider.visibility = View.VISIBLE
            }
    }


    /**
     * Both patch types and any unknown type share one layout; showTopCard decides at bind time
     * which of its two cards is visible.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if (viewType == topPatchType){
            val view = inflater.inflate(R.layout.analytics_recycler_patch_top_bottom,parent,false)
            holder = PatchViewHolder(view)
        } else if (viewType == patchType){
            val view = inflater.inflate(R.layout.analytics_recycler_patch_top_bottom,parent,false)
            holder = PatchViewHolder(view)
        } else if (viewType == questionType){
            val view = inflater.inflate(R.layout.user_section_recycler_question_body_progress,parent,false)
            holder = QuestionProgressViewHolder(view)
        } else if (viewType == lessonHeaderType){
            val view = inflater.inflate(R.layout.user_section_recycler_lesson_progress_header,parent,false)
            holder = LessonHeaderViewHolder(view)
        } else if (viewType == lessonBarType){
            val view = inflater.inflate(R.layout.user_section_recycler_lesson_progress_bar,parent,false)
            holder = LessonBarViewHolder(view)
        } else if (viewType == lessonItemType){
            val view = inflater.inflate(R.layout.user_section_recycler_lesson_progress_item,parent,false)
            holder = LessonItemViewHolder(view)
        } else{
            val view = inflater.inflate(R.layout.analytics_recycler_patch_top_bottom,parent,false)
            holder = PatchViewHolder(view)
        }
        return holder
    }

    /**
     * Converts each dp value to px and applies them only when the view's layout params support
     * margins; any other view is left unchanged. requestLayout makes the new margins take effect.
     */
    fun setMargins(v: View, left: Int, top: Int, right: Int, bottom: Int) {
        if (v.layoutParams is ViewGroup.MarginLayoutParams) {
            val p = v.layoutParams as ViewGroup.MarginLayoutParams
            p.setMargins(AppConfig.dpToPx(context,left), AppConfig.dpToPx(context,top), AppConfig.dpToPx(context,right), AppConfig.dpToPx(context,bottom))
            v.requestLayout()
        }
    }

    /**
     * Holds the two cards of the patch layout: showTopCard shows one and hides the other, and
     * addFooterViews appends text below them. Both cast itemView to LinearLayout, so the layout's
     * root must be one.
     */
    inner class PatchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        private val cardTop: CardView = itemView.findViewById(ViewIds.card_top)
        private val cardBottom: CardView = itemView.findViewById(ViewIds.card_bottom)
        fun showTopCard(top: Boolean){
            if (top){
                cardBottom.visibility = View.GONE
                cardTop.visibility = View.VISIBLE
            } else {
                cardTop.visibility = View.GONE
                cardBottom.visibility = View.VISIBLE

                // On SDK 20 and above the bottom card gets a -20dp top and 10dp bottom margin,
                // otherwise -24dp and 6dp; the negative top margin pulls the card up into the
                // space above it.
                if (Build.VERSION.SDK_INT>19)
                    setMargins(cardBottom, 2, -20, 2, 10)
                else
                    setMargins(cardBottom, 2, -24, 2, 6)

            }

            // Clearing and re-adding the two cards resets the row to just those cards, top first,
            // which drops any footer views left from an earlier bind.
            val itemView = itemView as LinearLayout
            itemView.removeAllViews()
            itemView.addView(cardTop)
            itemView.addView(cardBottom)
        }

        /**
         * Appends a centered white licenses link with 200dp of top and 50dp of bottom padding,
         * then a smaller second line with 200dp of bottom padding; it must run after showTopCard
         * within the same bind.
         */
        fun addFooterViews(){
            val textView = TextViewMuseo500(context)
            textView.text = context.getString(R.string.third_party_licenses)
            textView.setTextColor(context.resources.getColor(R.color.white))
            textView.gravity = Gravity.CENTER_HORIZONTAL
            textView.setPadding(0,AppConfig.dpToPxPadding(context,200F),0, AppConfig.dpToPxPadding(context,50F))

            (itemView as LinearLayout).addView(textView)

            // Tapping the licenses text starts ThirdPartyLicenseActivity from the adapter's
            // context.
            textView.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    context.startActivity(Intent(context, ThirdPartyLicenseActivity::class.java))
                }
            })

            val versionView = TextViewMuseo300(context)
            versionView.text = "v2021.03 (14)"
            versionView.setTextColor(context.resources.getColor(R.color.white))
            versionView.textSize = 10F
            versionView.gravity = Gravity.CENTER_HORIZONTAL
            versionView.setPadding(0,0,0, AppConfig.dpToPxPadding(context,200F))

            (itemView as LinearLayout).addView(versionView)
        }
    }

    /**
     * Exposes the question row's views both to onBindViewHolder and to GoalChangeListener, which
     * writes goalView directly.
     */
    inner class QuestionProgressViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        val questionsAnsweredTodayView: TextView = itemView.findViewById<TextViewMuseo700>(ViewIds.q_s_answered_today)
        val totalQuestionsView: TextView = itemView.findViewById<TextViewMuseo700>(ViewIds.total_q_s_answered)
        val goalView: TextView = itemView.findViewById<TextViewMuseo700>(ViewIds.q_per_day_goal)
        val changeTextView : TextView = itemView.findViewById<TextViewMuseo700>(ViewIds.change_text_view)
        val barChartContainer : RelativeLayout = itemView.findViewById(ViewIds.bar_chart_container)

        val endTopTextView: TextView = itemView.findViewById(ViewIds.end_top_text)
        val endMiddleTextView: TextView = itemView.findViewById(ViewIds.end_middle_text)

        init {
            // maxHeight is in pixels, so the middle label is never taller than 500px.
            endMiddleTextView.maxHeight = 500
        }

    }

    inner class LessonHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        val titleView: TextView = itemView.findViewById<TextViewMuseo700>(ViewIds.lesson_body_title_text_view)
        val subtitleView = itemView.findViewById<TextViewMuseo700>(ViewIds.lesson_body_subtitle_text_view)

    }

    /**
     * Views for a lesson bar row; paddingView is a spacer shown or hidden by whether a header
     * precedes the row.
     */
    inner class LessonBarViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        val titleView: TextView = itemView.findViewById<TextViewMuseo700>(ViewIds.lesson_bar_title_text_view)
        val subtitleView: TextView = itemView.findViewById<TextViewMuseo700>(ViewIds.lesson_bar_subtitle_text_view)
        val paddingView: View = itemView.findViewById(ViewIds.lesson_bar_faux_padding)
        val progressContainer: RelativeLayout = itemView.findViewById(ViewIds.progress_container)
    }

    inner class LessonItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        val titleView: TextView = itemView.findViewById<TextViewMuseo700>(ViewIds.lesson_item_title_text_view)
        val checkBox: ImageView = itemView.findViewById(ViewIds.checkBox)
        val divider: View = itemView.findViewById(ViewIds.viewDivider)
    }
}
