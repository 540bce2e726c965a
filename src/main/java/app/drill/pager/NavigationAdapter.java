/*
 * Backs a RecyclerView navigation list whose rows come in three kinds chosen by each
 * NavDrawerItem's view type: 0 for headers, 1 for question rows, and any other value for drill
 * rows. Each bind looks up the saved answer state for the row's group and question in the
 * DrillViewModel store. A question row turns that state into a coloured dot, and a drill row turns
 * it into a status label, a running number and a star. One selectedPosition is shared by all rows,
 * and clicks and setSelectedPosition redraw both the old and the new selected row so that only one
 * row keeps the highlight colours.
 */
package app.drill.pager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlafen.gre.R;

import app.belnofen.DrillViewModel;
import app.belnofen.NavDrawerItem;
import app.belnofen.QuestionSelection;
import app.nav.listener.ItemListener;

import java.util.ArrayList;
import java.util.Locale;

public class NavigationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // listener
    ItemListener listener;

    /**
     * -1 means no row is highlighted yet; it is compared with the bound position to pick the
     * colours.
     */
    private int selectedPosition = -1;
    private final LayoutInflater inflater;
    private final Context context;
    private final ArrayList<NavDrawerItem> items;

    /**
     * Supplies the saved selections, the per-position answered flags and the favourites read
     * during binding.
     */
    DrillViewModel store;

    public NavigationAdapter(Context context, ArrayList<NavDrawerItem> items, DrillViewModel store) {
        this.context = context;
        this.items = items;
        this.store = store;
        this.inflater = LayoutInflater.from(context);
    }



    /**
     * Builds a probe selection from the two ids, asks the store for its index, and returns the
     * stored selection at that index, or null when the store reports -1.
     */
    private QuestionSelection findQuestionState(int questionGroupId, int questionId) {
        QuestionSelection query = new QuestionSelection(questionGroupId, questionId,
                -1, -1, false, "");

        int itemIndex = store.indexOfItem(query);

        return (itemIndex == -1) ? null : store.getItem(itemIndex);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setListener(ItemListener itemListener) {
        this.listener = itemListener;
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    /**
     * The old row is notified before the field changes and the new row after, so both get rebound.
     * For example, moving from 3 to 7 repaints row 3 without the highlight and row 7 with it.
     */
    public void setSelectedPosition(int selectedPosition) {
        notifyItemChanged(this.selectedPosition);
        this.selectedPosition = selectedPosition;
        notifyItemChanged(this.selectedPosition);
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;

        private HeaderViewHolder(final View itemView) {
            super(itemView);
            this.titleView = (TextView)itemView.findViewById(R.id.list_header);

            // getAdapterPosition is read when the click happens, not when the holder is built, so
            // a recycled holder reports the row it is currently showing.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        listener.onItemSelected(items.get(getAdapterPosition()));
                    }
                    // Same sequence as setSelectedPosition: the previous row is refreshed first,
                    // then the tapped row becomes the selection and is refreshed.
                    notifyItemChanged(selectedPosition);
                    selectedPosition = getAdapterPosition();
                    notifyItemChanged(selectedPosition);
                }
            });
        }

        /**
         * Update the display when user taps this item
         * @param selected true if this item is selected
         */
        void updateSelection(boolean selected) {
            // Selected headers use the highlight text and background colours; unselected ones use
            // the drill text colour on white.
            titleView.setTextColor(context.getResources().getColor(selected ? R.color.questionPassageButtonColor : R.color.textColourDrill));
            titleView.setBackgroundColor(context.getResources().getColor(selected ? R.color.drawer_item_background : R.color.white));
        }

    }

    /**
     * Precondition: This is for regular questions associated with the modules
     */
    class QuestionItemViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        ImageView statusView;

        public QuestionItemViewHolder(final View itemView) {
            super(itemView);
            this.titleView = (TextView)itemView.findViewById(R.id.list_item);
            this.statusView = (ImageView)itemView.findViewById(R.id.dotCorrectStatus);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        listener.onItemSelected(items.get(getAdapterPosition()));
                    }
                    notifyItemChanged(selectedPosition);
                    selectedPosition = getAdapterPosition();
                    notifyItemChanged(selectedPosition);
                }
            });
        }

        /**
         * Update the display when user taps this item
         * @param selected true if this item is selected
         */
        void updateSelection(boolean selected) {
            titleView.setTextColor(context.getResources().getColor(
                    selected ? R.color.questionPassageButtonColor : R.color.textColourDrill));
            titleView.setBackgroundColor(context.getResources().getColor(
                    selected ? R.color.drawer_item_background : R.color.white));

        }
    }

    /**
     * Precondition: This ViewHolder is for writing drills
     */
    class DrillItemViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView countView;
        ImageView starView;

        /**
         * Update the display when user taps this item
         * @param selected true if this item is selected
         */
        void updateSelection(boolean selected) {
            // The check is on the text already shown, so this only works because onBindViewHolder
            // sets the status label before calling updateSelection. "Not Encountered" rows get
            // their own unselected text colour.
            if(titleView.getText().toString().equals("Not Encountered")){
                titleView.setTextColor(context.getResources().getColor(
                        selected ? R.color.questionPassageButtonColor : R.color.myButtonCustomColor));
            }
            else
                titleView.setTextColor(context.getResources().getColor(
                        selected ? R.color.questionPassageButtonColor : R.color.textColourDrill));
            titleView.setBackgroundColor(context.getResources().getColor(
                    selected ? R.color.drawer_item_background : R.color.white));

        }

        private DrillItemViewHolder(final View itemView) {
            super(itemView);
            this.titleView = (TextView)itemView.findViewById(R.id.list_item);
            this.countView = (TextView)itemView.findViewById(R.id.textViewCellCount);
            this.starView = (ImageView)itemView.findViewById(R.id.starredStatus);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        listener.onItemSelected(items.get(getAdapterPosition()));
                    }
                    notifyItemChanged(selectedPosition);
                    selectedPosition = getAdapterPosition();
                    notifyItemChanged(selectedPosition);
                }
            });
        }
    }



    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The lookup runs for every row, headers included, although only question and drill rows
        // use the result.
        int questionId = items.get(position).getQuestionId();
        int questionGroupId = items.get(position).getQuestionGroupId();
        // The item's selected flag is read as "has been viewed"; drill rows that are not viewed
        // start out as "Not Encountered".
        boolean isQuestionBeingViewed = items.get(position).isSelected();

        QuestionSelection question = findQuestionState(questionGroupId, questionId);

        if(holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder)holder;
            headerViewHolder.titleView.setText(items.get(position).getText());
            headerViewHolder.updateSelection((selectedPosition == position) ? true : false);
        } else if (holder instanceof QuestionItemViewHolder) {
            QuestionItemViewHolder questionHolder = (QuestionItemViewHolder)holder;
            questionHolder.titleView.setText(items.get(position).getText());
            questionHolder.updateSelection((selectedPosition == position) ? true : false);


            // Index 1 (correct) shows a green dot, 0 (wrong) a red dot, and any other value or no
            // stored state shows a transparent one.
            if( question != null) {
                // Each stored index maps to one dot: 1 gives green, 0 gives red, and anything else
                // gives transparent. A transparent dot is also used when no state is stored.
                int correctStatus = question.getIndex();
                if (correctStatus == 1) {
                    // green dot
                    questionHolder.statusView.setImageResource(R.drawable.dot_green);
                } else if (correctStatus == 0) {
                    // red dot
                    questionHolder.statusView.setImageResource(R.drawable.dot_red);
                } else {
                    // transparent dot
                    questionHolder.statusView.setImageResource(R.color.transparent);
                }
            } else {
                // transparent dot
                questionHolder.statusView.setImageResource(R.color.transparent);
            }


        } else if (holder instanceof DrillItemViewHolder) {
            boolean isItemStarred;

            // The starred flag is looked up by the item's question id.
            isItemStarred = store.isFavorited(questionId);



            String qGroupStatus;

            // Sets the first label. A viewed row with no stored state or no selected ids is
            // "Unanswered", a viewed row with selections is "Incomplete", and an unviewed row is
            // "Not Encountered". The checks below can overwrite it, so the last matching rule
            // wins.
            if(isQuestionBeingViewed) {
                if (question == null) {
                    qGroupStatus = "Unanswered";
                } else {
                    if (question.getSelectedIds().isEmpty()) {
                        qGroupStatus = "Unanswered";
                    } else {
                        qGroupStatus = "Incomplete";
                    }
                }
            } else {
                qGroupStatus = "Not Encountered";
            }

            // Either a submitted stored selection or a true answered flag at this list position
            // promotes the label to "Answered".
            if( (question != null && question.isSubmitted()) ||
                    ( store.getAnswered() != null && store.getAnswered().get(position) )  ){
                qGroupStatus = "Answered";
            }


            /*
             * If the number of answered parts differs from the number of saved selections,
             * or nothing is selected, the group is unanswered or incomplete.
             */

            if(question != null && (question.getRank() != question.countNonEmpty() || question.getSelectedIds().isEmpty()))
            {
                // This check runs after the "Answered" step, so it can demote even a submitted
                // group. For example, with rank 3 and only 2 non-empty parts, the label becomes
                // "Incomplete"; with no selected ids at all, it becomes "Unanswered".
                if (question.getSelectedIds().isEmpty()) {
                    qGroupStatus = "Unanswered";
                } else {
                    qGroupStatus = "Incomplete";
                }
            }



            /*
             * Questions of type 3 or 6 without any entered text count as unanswered.
             */

            if(question != null && ((question.getStatus() == 3) ||  (question.getStatus() == 6)) && question.getText().length() == 0 )
            {
                // This rule comes last and overrides every earlier label: a stored state of status
                // 3 or 6 with empty text always shows "Unanswered".
                qGroupStatus = "Unanswered";
            }


            DrillItemViewHolder drillHolder = (DrillItemViewHolder)holder;
            // The label must be set before updateSelection, because that method picks its colour
            // from the text.
            drillHolder.titleView.setText(qGroupStatus);
            // The row is highlighted only when it is the shared selectedPosition.
            drillHolder.updateSelection((selectedPosition == position) ? true : false);
            /*Formatting question count to number*/
            drillHolder.countView.setText(String.format(Locale.getDefault(), "%d", position+1));
            // The number shown is one-based: position 0 displays 1. GONE hides the star and frees
            // its space when the question is not favourited.
            drillHolder.starView.setVisibility(isItemStarred ? View.VISIBLE : View.GONE);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The branches mirror the values from getItemViewType. Any type other than 0 or 1 falls
        // through to the drill row layout.
        if (viewType == 0){
            View view = inflater.inflate(R.layout.list_header_navigation, parent, false);
            RecyclerView.ViewHolder holder = new HeaderViewHolder(view);
            return holder;
        } else if (viewType == 1) {
            View view = inflater.inflate(R.layout.list_item_navigation, parent, false);
            RecyclerView.ViewHolder holder = new QuestionItemViewHolder(view);
            return holder;
        } else {
            View view = inflater.inflate(R.layout.list_item_drill_navigation, parent, false);
            RecyclerView.ViewHolder holder = new DrillItemViewHolder(view);
            return holder;
        }

    }
}
