/*
 * Lists drill results in a RecyclerView: a stats header, a heading and one row per question, all
 * read from a StudyViewModel. The model's codeFor picks each position's view type, and
 * onCreateViewHolder inflates the matching layout, falling back to a question row for unknown
 * types. The header draws a ring chart of correct and incorrect shares once, when its holder is
 * built, and refreshes its counts on each bind. Question rows map adapter position p to list index
 * p - 2, colour their number by result status, and report taps to the IndexListener with that
 * index.
 */
package app.drill.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.hookedonplay.decoviewlib.DecoView;
import com.hookedonplay.decoviewlib.charts.SeriesItem;
import com.zenlafen.gre.R;
import com.zenlafen.gre.helpers.AppConfig;
import com.zenlafen.gre.helpers.model.Question;
import app.callback.IndexListener;
import app.study.StudyViewModel;

import java.util.Locale;

public class DrillAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater inflater;
    private Context context;
    private StudyViewModel drillModel;
    private IndexListener itemClickListener;

    public DrillAdapter(StudyViewModel drillModel, Context context, IndexListener itemClickListener) {
        this.drillModel = drillModel;
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
    }


    @Override
    public int getItemCount() {
        // Two rows precede the questions, so 10 entries in the index list give 12 rows.
        return drillModel.getIndexList().size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        return drillModel.codeFor(position);
    }

    // view types: 1 = results header, 2 = heading, 3 = question row
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

        int view_type = getItemViewType(position);
        switch (view_type) {
            // The heading row has no data to bind.
            case 2:
                break;
            case 1:
                // Only the text counts are refreshed here; the ring chart is built once in the
                // holder's constructor, so rebinding does not add its series again.
                ResultsViewHolder r = (ResultsViewHolder) holder;
                r.bindStats();
                break;
            case 3:
                QuestionViewHolder q = (QuestionViewHolder) holder;
                q.bind(position);
                break;

        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        switch (viewType) {
            case 2:
                v = inflater.inflate(R.layout.drill_heading_item, parent, false);
                return new HeadingViewHolder(v);

            case 1:
                v = inflater.inflate(R.layout.drill_top_item, parent, false);
                return new ResultsViewHolder(v);
            case 3:
                v = inflater.inflate(R.layout.list_item_drill, parent, false);
                return new QuestionViewHolder(v);
            // Any unlisted type code gets a question row, so the switch always returns a holder.
            default:

                v = inflater.inflate(R.layout.list_item_drill, parent, false);
                return new QuestionViewHolder(v);
        }
    }

    public class ResultsViewHolder extends RecyclerView.ViewHolder {

        private TextView correctText, incorrectText, unansweredText, totalQuestionsText, totalTimeText,
                averageTimeText, overallScoreText, overallAverageText;
        private DecoView progressCircle;
        public View itemView;

        /**
         * Builds the ring from five series over a 0 to 100 range: a grey full track, then white
         * borders and coloured arcs. Example with a total of 20, 10 correct and 5 incorrect: known
         * = 50, unknown = 25, so the red arc runs to 75 and the blue one to 50, leaving red
         * showing only between them.
         */
        private void bindScore() {

            // answered questions
            int incorrect = drillModel.getUnknownCount();
            int correct = drillModel.getMasteredCount();

            // Float casts keep fractions; with a total of 0 the division gives NaN or infinity
            // instead of throwing.
            float unknown = ((float) incorrect / drillModel.getTotalCount()) * 100f;
            float known = ((float) correct / drillModel.getTotalCount()) * 100f;
            float unanswered = ((float) drillModel.getPosition() / drillModel.getTotalCount()) * 100f;
            // Truncates toward zero, so 66.7 percent shows as 66%.
            int score = (int) known;
            String scoreText = String.format(Locale.getDefault(), "%d%%", score);
            overallScoreText.setText(scoreText);
            int r = Color.argb(255, 216, 216, 216); // unanswered
            SeriesItem.Builder track = new SeriesItem.Builder(r);
            track.setRange(0, 100, 100);
            track.setInitialVisibility(true);
            track.setLineWidth(32f);
            SeriesItem trackSeries = track.build();
            progressCircle.addSeries(trackSeries);

            r = Color.argb(255, 204, 105, 75); // red incorrect
            SeriesItem.Builder incorrectArc = new SeriesItem.Builder(r);
            // The red arc is cumulative, ending at correct plus incorrect, capped at 100 so it
            // never passes the track.
            incorrectArc.setRange(0, 100, unknown + known > 100f ? 100f : unknown + known);
            incorrectArc.setLineWidth(32f);
            SeriesItem incorrectSeries = incorrectArc.build();

            r = Color.argb(255, 65, 164, 216); // blue correct
            SeriesItem.Builder correctArc = new SeriesItem.Builder(r);
            correctArc.setRange(0, 100, known > 100 ? 100f : known);
            correctArc.setLineWidth(32f);
            SeriesItem correctSeries = correctArc.build();

            r = Color.argb(255, 255, 255, 255);
            SeriesItem.Builder incorrectBorder = new SeriesItem.Builder(r);
            // Each white border is 8 units wider than its arc (40 vs 32) and 0.06 longer, so it
            // shows as a thin outline around the arc's end.
            incorrectBorder.setRange(0, 100, unknown + known + 0.06f > 100 ? 100f : unknown + known + 0.06f);
            incorrectBorder.setLineWidth(40f);
            SeriesItem incorrectBorderSeries = incorrectBorder.build();

            r = Color.argb(255, 255, 255, 255);
            SeriesItem.Builder correctBorder = new SeriesItem.Builder(r);
            correctBorder.setRange(0, 100, known + 0.06f > 100 ? 100f : known + 0.06f);
            correctBorder.setLineWidth(40f);
            SeriesItem correctBorderSeries = correctBorder.build();
            // Order matters: each border is added just before its arc, and the blue pair is added
            // after the red pair so the correct share is drawn after the cumulative red arc.
            progressCircle.addSeries(incorrectBorderSeries);

            // add the unknown series
            progressCircle.addSeries(incorrectSeries);

            // add the correct series
            progressCircle.addSeries(correctBorderSeries);
            progressCircle.addSeries(correctSeries);
        }

        private void bindStats() {
            correctText.setText(String.format(Locale.getDefault(), "%d", drillModel.getMasteredCount()));
            incorrectText.setText(String.format(Locale.getDefault(), "%d", drillModel.getUnknownCount()));
            // The model's position value fills the unanswered count.
            unansweredText.setText(String.format(Locale.getDefault(), "%d", drillModel.getPosition()));
            totalQuestionsText.setText(String.format(Locale.getDefault(), "%d", drillModel.getTotalCount()));
            totalTimeText.setText(drillModel.getTitle());
            averageTimeText.setText(drillModel.getSubtitle());
            // The overall average line appears only when the model reports isFlipped, matching the
            // average columns in question rows.
            if (drillModel.isFlipped())
                overallAverageText.setVisibility(View.VISIBLE);
            else
                overallAverageText.setVisibility(View.GONE);
        }

        private ResultsViewHolder(View v) {

            super(v);
            itemView = v;
            correctText = (TextView) itemView.findViewById(R.id.textViewCorrect);
            incorrectText = (TextView) itemView.findViewById(R.id.textViewIncorrect);
            unansweredText = (TextView) itemView.findViewById(R.id.textViewUnanswered);
            totalQuestionsText = (TextView) itemView.findViewById(R.id.textViewTotalQ);
            totalTimeText = (TextView) itemView.findViewById(R.id.textViewTotalTime);
            averageTimeText = (TextView) itemView.findViewById(R.id.textViewAverageTime);
            progressCircle = (DecoView) itemView.findViewById(R.id.progressCircular);
            overallScoreText = (TextView) itemView.findViewById(R.id.textViewOverallScore);
            overallAverageText = (TextView) itemView.findViewById(R.id.textViewOverallAverageScore);
            // Counts are bound here and again on each bind, while bindScore runs only here,
            // because it adds series to the DecoView each time it is called.
            bindStats();
            bindScore();
        }
    }

    public class HeadingViewHolder extends RecyclerView.ViewHolder {


        private HeadingViewHolder(View v) {
            super(v);

        }
    }


    public class QuestionViewHolder extends RecyclerView.ViewHolder {
        private TextView cellCountText;
        private TextView timeText;
        private TextView averageTimeText;
        private TextView averageText;
        private RelativeLayout layout;
        public View itemView;
        private CardView cardView;

        /**
         * Used for the last row: rounds the card, pulls it 16dp up with a negative top margin,
         * pads the layout 16dp to offset that, and leaves a 20dp bottom margin below the list's
         * end.
         */
        private void applySelectedLayout() {
            cardView.setRadius(AppConfig.dpToPx(context, 16));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(AppConfig.dpToPx(context, 8), AppConfig.dpToPx(context, -16), AppConfig.dpToPx(context, 8), AppConfig.dpToPx(context, 20));
            layout.setPadding(0, AppConfig.dpToPx(context, 16), 0, 0);
            cardView.setLayoutParams(params);
        }

        /**
         * Resets radius, margins and padding; needed because holders are recycled, so a row that
         * was last keeps the rounded layout until this runs.
         */
        private void applyDefaultLayout() {
            cardView.setRadius(0);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(AppConfig.dpToPx(context, 8), 0, AppConfig.dpToPx(context, 8), 0);
            layout.setPadding(0, 0, 0, 0);
            cardView.setLayoutParams(params);
        }

        private void bind(final int position) {

            // Shows a 1-based number: position 2, the first question, displays 1.
            cellCountText.setText(String.format(Locale.getDefault(),
                    "%d", position - 1));
            // Labels and cards are indexed from 0, two behind the adapter position.
            timeText.setText(drillModel.getLabels().get(position - 2));
            // Correct and incorrect results get their own colour; every other status uses the
            // unanswered colour.
            if (drillModel.getCardList().get(position - 2).getResultStatus() == Question.CORRECT)
            {
                cellCountText.setBackgroundColor(context.getResources().getColor(R.color.correct_answer));

            } else if (drillModel.getCardList().get(position - 2).getResultStatus() == Question.INCORRECT) {
                cellCountText.setBackgroundColor(context.getResources().getColor(R.color.scoreReportIncorrectAnswer));

            } else {
                cellCountText.setBackgroundColor(context.getResources().getColor(R.color.drill_results_unanswered));

            }

            // Only the final row gets the selected layout.
            if (position == getItemCount() - 1)
                applySelectedLayout();
            else
                applyDefaultLayout();
            if (drillModel.isFlipped()) {
                averageTimeText.setVisibility(View.VISIBLE);
                averageText.setVisibility(View.VISIBLE);
            } else {
                averageTimeText.setVisibility(View.GONE);
                averageText.setVisibility(View.GONE);
            }

            // A fresh listener is set on each bind, capturing this bind's position, and reports
            // the card index (position - 2), not the adapter position.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickListener.onIndexSelected(position - 2);
                }
            });
        }

        private QuestionViewHolder(View v) {
            super(v);
            itemView = v;
            cellCountText = (TextView) itemView.findViewById(R.id.textViewCellCount);
            timeText = (TextView) itemView.findViewById(R.id.textViewTime);
            ImageView difficultyImageText = (ImageView) itemView.findViewById(R.id.imageViewDifficulty);
            cardView = (CardView) itemView.findViewById(R.id.cardViewItem);
            layout = (RelativeLayout) itemView.findViewById(R.id.relativeLayoutItem);
            averageText = (TextView) itemView.findViewById(R.id.textViewAverage);
            averageTimeText = (TextView) itemView.findViewById(R.id.textViewAverageTime);
        }
    }
}
