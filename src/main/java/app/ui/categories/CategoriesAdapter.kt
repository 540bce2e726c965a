/*
 * Shows the filter screen's flat item list from FilterViewModel as a RecyclerView with five row
 * kinds: top and bottom patch caps, categories, assignments and actions. Each item's type field is
 * its view type, so onCreateViewHolder inflates a layout per type and onBindViewHolder fills the
 * row by holder class. Progress counts come from a database JSON summary read in init and again
 * whenever loadSubmissionStats is called. Clicks on locked assignments and on actions pass the
 * item type, action id and action type id to onItemSelected.
 */
package app.ui.categories

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import app.filter.viewmodel.FilterViewModel
import com.zenlafen.gre.R
import com.zenlafen.gre.helpers.AppConfig
import com.zenlafen.gre.helpers.database.AppDatabaseHelper as SQLiteHandler
import com.zenlafen.gre.helpers.font.TextView.TextViewMuseo500
import com.zenlafen.gre.helpers.font.TextView.TextViewMuseo700
import org.json.JSONObject

/**
 * The model supplies the items and the filter state (filterId, filterOrder, unlockedActions), and
 * onItemSelected receives (itemType, actionId, actionTypeId) in that order.
 */
class CategoriesAdapter(
        private val model: FilterViewModel,
        private val context: Context,
        private val onItemSelected: (Int, Int, Int) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val tag = "CategoriesRecyAdapter"
    private var inflater: LayoutInflater
    /**
     * Keyed by the action id as a string, and each value is an object read for "total_submitted";
     * binding dereferences it with !!, so it must be non-null when action rows bind.
     */
    private var submissionStats: JSONObject? = JSONObject()

    init {
        loadSubmissionStats()
        this.inflater = LayoutInflater.from(context)
    }

    /**
     * Replaces the whole snapshot but does not notify the adapter, so rows show the new counts
     * only after the caller triggers a rebind.
     */
    fun loadSubmissionStats() {
        submissionStats = SQLiteHandler.getInstance(context).getProgressSummary()
    }



    /**
     * Converts each dp value to pixels through AppConfig.dpToPx and applies them only when the
     * view's layout params support margins; otherwise it does nothing. requestLayout makes the new
     * margins take effect.
     */
    fun setItemMargins(
            v: View, leftDp: Int, topDp: Int, rightDp: Int, bottomDp: Int) {
        if (v.layoutParams is ViewGroup.MarginLayoutParams) {
            val p = v.layoutParams as ViewGroup.MarginLayoutParams
            p.setMargins(AppConfig.dpToPx(context, leftDp), AppConfig.dpToPx(context, topDp),
                    AppConfig.dpToPx(context, rightDp), AppConfig.dpToPx(context, bottomDp))
            v.requestLayout()
        }
    }


    override fun getItemCount(): Int {
        return model.getItemCount()
    }

    override fun getItemViewType(position: Int): Int {
        return model.getItemAt(position).type
    }

    /**
     * Reads the item's fields once, then branches on the holder class that onCreateViewHolder
     * produced for this item's type.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val item       = model.getItemAt(position)
        val itemType   = item.type
        val actionId   = item.actionId
        val actionTypeID = item.actionTypeId
        val actionTitle  = item.title
        val actionTotal  = item.total


        if (holder is PatchViewHolder) {
            // Patch cards are tinted with the theme color indexed by the model's filterOrder.
            holder.itemView.setBackgroundColor(context.resources.getColor(AppConfig.theme_colors[model.filterOrder]))

            if (getItemViewType(position) == 0) {
                holder.updateVisibility(true, position)
            } else {
                holder.updateVisibility(false, position)
            }
        } else if (holder is CategoryViewHolder) {

            // An empty title collapses the whole category row with GONE, yet the subtitle below is
            // still bound.
            if(actionTitle==""){
                Log.e(tag, "Hiding category with id:" + actionId)
                holder.itemView.setVisibility(View.GONE)
            } else{
                holder.itemView.setVisibility(View.VISIBLE)
                holder.title.text = actionTitle
            }


            // Only filterId 1 shows a count; for example, a total of 12 gives "12 concepts".
            if (model.filterId == 1) {
                holder.subtitle.text = actionTotal.toString() + " concepts"
            } else {
                holder.subtitle.visibility = View.GONE
            }


        } else if (holder is AssignmentViewHolder) {

            // An empty title hides the name, icon and lock but keeps the row itself laid out.
            if(actionTitle==""){
                Log.e(tag, "Hiding assignment with id: " + actionId+" + prev:"+getItemViewType(position-1) )
                holder.setRowVisibility(View.GONE)

                if (getItemViewType(position - 1) == 0) {// if previous one is the top patch
                    holder.separator.visibility = View.GONE
                }else{
                    holder.separator.visibility = View.VISIBLE
                }

            }else{
                holder.setRowVisibility(View.VISIBLE)
            }

            holder.name.text = actionTitle
            try {

                // The icon is found in two steps: the integer resource named "ass" plus the action
                // id gives a number n, and the drawable "ass_icon_n" is shown. If either lookup
                // throws, a default drawable keyed by filterId is tried, and if that fails too the
                // icon keeps its previous image.
                val res_id_str = "ass" + actionId
                val id = context.resources.getInteger(AppConfig.getResourceId(context, res_id_str, "integer"))


                val res_id = AppConfig.getResourceId(context, "ass_icon_$id", "drawable")
                holder.icon.setImageResource(res_id)
            } catch (e: Exception) {


                try {

                    val res_icon_id = AppConfig.getResourceId(context, "ass_icon_default_id"+model.filterId, "drawable")
                    holder.icon.setImageResource(res_icon_id)
                } catch (e: Exception) {

                }
            }

            // This runs after the empty-title branch, so it sets the separator's final state:
            // visible only when the row above is an action (type 4).
            if (getItemViewType(position - 1) != 4) {// separator only when the previous one is an action
                holder.separator.visibility = View.GONE
            }else{
                holder.separator.visibility = View.VISIBLE
            }



            // Unlocked rows hide the lock and drop any click listener left from recycling; locked
            // rows show the lock and report clicks.
            if(model.unlockedActions.contains(model.getItemAt(position+1).actionId)){
                holder.lock.visibility=View.GONE
                holder.itemView.setOnClickListener(null)
            }else{
                holder.lock.visibility=View.VISIBLE


                //item click listener
                holder.itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        onItemSelected(itemType, actionId, actionTypeID)
                    }
                })
            }


        } else if (holder is ActionViewHolder) {

            holder.title.text = actionTitle

            // For action type 1, any entry in the summary counts as one submission; for other
            // types the count is the entry's total_submitted, and a missing entry leaves it at 0.
            var submitted = 0;
            if(submissionStats!!.has(actionId.toString())){

                if(actionTypeID==1){
                    submitted = 1;
                }else{
                    submitted = submissionStats!!.optJSONObject(actionId.toString()).optInt("total_submitted")
                }

            }

            // The prefix appears only for partial progress. Example: 3 of 10 with type 2 gives
            // "3/10 questions", 10 of 10 gives "10 questions", and a total of 1 with type 3 gives
            // "1 card".
            var submit =  ""
            if(submitted>0 && submitted<actionTotal){
                submit = submitted.toString()+"/"
            }
            submit = submit + actionTotal.toString()

            if(actionTypeID==3){
                submit = submit + " card"
            }else{
                submit = submit + " question"
            }
            if(actionTotal>1){
                submit = submit + "s"
            }

            holder.subtitle.text = submit


            // A total of 0 hides the subtitle completely.
            if(actionTotal>0){
                holder.subtitle.visibility=View.VISIBLE
            }else{
                holder.subtitle.visibility=View.GONE
            }

            // The completed icon shows when every item is submitted (total at least 1), or when
            // any submission exists for a type outside 3, 5, 6 and 7. Example: type 2 with 1 of 10
            // is completed, while type 3 with 4 of 10 keeps the icon from actionTypeImages indexed
            // by the type id.
            if(  ( (actionTotal >= 1 && submitted>=actionTotal) )
                    ||
                 (submitted>0 && !listOf(3,5,6,7).contains(actionTypeID))
            ){
                holder.icon.setImageResource(R.drawable.categories_ic_action_completed)
            }else{
                holder.icon.setImageResource(AppConfig.actionTypeImages[actionTypeID])
            }


            // Action rows always report clicks, with no lock check.
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {

                     onItemSelected(itemType, actionId, actionTypeID)
                }
            })
            holder.arrow.setColorFilter(context.resources.getColor(AppConfig.theme_colors[model.filterOrder]))
        }
    }

    /**
     * Any unknown view type falls back to the patch layout, so every type still gets a holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        // 0.patch-top
        // 1.patch-bottom
        // 2.category
        // 3.assignment
        // 4.action

        var viewHolder: RecyclerView.ViewHolder
        var v: View

        when (viewType) {

            0,1 -> {
                v = inflater.inflate(R.layout.analytics_recycler_patch_top_bottom, parent, false)
                viewHolder = PatchViewHolder(v)
            }
            2 -> {
                v = inflater.inflate(R.layout.category_list_item_category, parent, false)
                viewHolder = CategoryViewHolder(v)
            }
            3 -> {
                v = inflater.inflate(R.layout.category_list_item_assignment, parent, false)
                viewHolder = AssignmentViewHolder(v)
            }
            4 -> {
                v = inflater.inflate(R.layout.category_list_item_action, parent, false)
                viewHolder = ActionViewHolder(v)
            }

            else -> {
                v = inflater.inflate(R.layout.analytics_recycler_patch_top_bottom, parent, false)
                viewHolder = PatchViewHolder(v)
            }
        }
        return viewHolder
    }

    /**
     * A single layout holds both caps, and updateVisibility shows only one of them.
     */
    inner class PatchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private var cardTop: CardView = itemView.findViewById(R.id.card_top)

        private var cardBottom: CardView = itemView.findViewById(R.id.card_bottom)

        internal fun updateVisibility(flag: Boolean, position: Int) {
            if (flag) {
                cardBottom.visibility = View.GONE
                cardTop.visibility = View.VISIBLE
            } else {
                cardTop.visibility = View.GONE
                cardBottom.visibility = View.VISIBLE
                // Every bottom cap except the last list item gets dp margins, with a top margin of
                // -20 that pulls the card upward.
                if (position != itemCount - 1) {
                    setItemMargins(cardBottom, 2, -20, 2, 10)
                }
            }
        }

    }

    inner class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        internal var title: TextView = itemView.findViewById<TextViewMuseo700>(R.id.categorytitle)
        internal var subtitle: TextView = itemView.findViewById<TextViewMuseo500>(R.id.categorysubtitle)
    }

    inner class AssignmentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        internal var name: TextView = itemView.findViewById<TextViewMuseo700>(R.id.assignmentName)
        internal var separator: View = itemView.findViewById(R.id.separator)
        internal var icon: ImageView = itemView.findViewById(R.id.assignmentIcon)
        internal var lock: ImageView = itemView.findViewById(R.id.assignmentLock)


        /**
         * The separator is left out because onBindViewHolder sets it separately.
         */
        internal fun setRowVisibility(visibility:Int) {
            name.visibility = visibility
            icon.visibility = visibility
            lock.visibility = visibility
        }
    }

    /**
     * The arrow is tinted with the theme color at bind time.
     */
    inner class ActionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        internal var title: TextView = itemView.findViewById<TextViewMuseo500>(R.id.actionTitle)
        internal var subtitle: TextView = itemView.findViewById<TextViewMuseo500>(R.id.actionSubtitle)
        internal var icon: ImageView = itemView.findViewById(R.id.actionIcon)

        internal var arrow: ImageView = itemView.findViewById(R.id.actionArrow)

    }

}
