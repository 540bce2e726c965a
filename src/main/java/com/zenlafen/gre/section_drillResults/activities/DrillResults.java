/*
 * Builds and shows the score report for a finished drill. On first creation it reads an action ID,
 * a subheading and a per-question time list from the launching intent. It loads the stored answer
 * results and the action's question groups and questions from the database helper, then marks each
 * question correct, incorrect or unanswered. The counts, time texts and question list go into a
 * StudyViewModel, and a DrillAdapter renders the report from it. The activity closes with
 * RESULT_CANCELED on back or close, RESULT_FIRST_USER after the retake choice, and RESULT_OK with
 * a "response" extra when an adapter item is chosen.
 */
package com.zenlafen.gre.section_drillResults.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.belnofen.DrillDialog;
import app.nav.listener.PositionListener;
import app.drill.ui.DrillAdapter;
import app.callback.IndexListener;
import app.study.StudyViewModel;

import com.zenlafen.gre.R;
import com.zenlafen.gre.helpers.AppConfig;
import com.zenlafen.gre.helpers.database.AppDatabaseHelper;
import com.zenlafen.gre.helpers.database.AnswerResult;
import com.zenlafen.gre.helpers.model.Question;
import com.zenlafen.gre.helpers.model.QuestionGroup;

import java.util.ArrayList;

public class DrillResults extends AppCompatActivity {

    private StudyViewModel viewModel;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Tallies built while classifying questions in onCreate; totalCount is their sum.
     */
    private int correctCount;
    private int incorrectCount;
    private int unansweredCount;
    private int totalCount;
    /**
     * Formatted total and average of the entries in timeList.
     */
    private String totalTimeText;
    private String averageTimeText;
    private String subHead;
    /**
     * Stored answer results for the action; findResult searches this list.
     */
    ArrayList<AnswerResult> responses;
    /**
     * questions, questionCounts and timeTexts grow together with one entry per question, so index
     * i in each refers to the same question.
     */
    private ArrayList<Question> questions;
    private ArrayList<Long> timeList;
    private ArrayList<Integer> questionCounts;
    private ArrayList<String> timeTexts;
    /**
     * These fields are filled only on first creation; after a recreation the report is read back
     * from the view model instead.
     */
    private int actionID;
    /**
     * Kept in a field so onDestroy can dismiss it if it is still open.
     */
    DrillDialog retakeDialog;

    /**
     * Leaves the report without a retake, returning RESULT_CANCELED with an empty intent.
     */
    private void closeResults(View view) {
        Intent intent = new Intent();
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, R.anim.slide_in_out);

    }

    private void retakeDrill(View view) {
        showRetakeDialog();
    }
    private void showRetakeDialog(){
        retakeDialog = new DrillDialog(this, true, false, 20, false, "", 6, -1);
        retakeDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // Position 0 closes the dialog and stays on the report. Position 2 closes it and finishes
        // with RESULT_FIRST_USER, the result this activity uses for a retake. Any other position
        // does nothing.
        PositionListener listener = new PositionListener() {

            @Override
            public void onPositionSelected(int position) {

                switch (position) {

                    case 0:
                        retakeDialog.dismiss();
                        break;
                    case 2:
                        retakeDialog.dismiss();
                        Intent intent = new Intent();
                        setResult(Activity.RESULT_FIRST_USER, intent);

                        finish();
                        overridePendingTransition(android.R.anim.fade_in, R.anim.slide_in_out);
                        break;


                }

            }
        };
        retakeDialog.setListener(listener);
        retakeDialog.show();

        // The window's width is stretched to the screen once the dialog is showing; its height
        // follows its content.
        retakeDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    }

    /**
     * Linear scan of responses in which the first result that matches both the group ID and the
     * question ID decides. Example: with a stored result (group 4, question 17, correct),
     * findResult(4, 17) returns CORRECT, while findResult(4, 18) finds no match and returns
     * UNANSWERED. responses is loaded only in the first-creation branch of onCreate.
     */
    public int findResult(int qgroupID, int qID){
        int ret = Question.UNANSWERED;
        for (int i=0; i<responses.size(); i++){
            AnswerResult answerResult = responses.get(i);
            if (answerResult.getQgroupId() == qgroupID && answerResult.getQuestionId() == qID) {
                if (answerResult.isCorrect()) {
                    ret = Question.CORRECT;
                } else {
                    ret = Question.INCORRECT;
                }
                break;
            }
        }
        return ret;
    }

    /**
     * Back behaves like the close button: RESULT_CANCELED with an empty intent and the same exit
     * animation.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent();
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, R.anim.slide_in_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drill_results);

        // Scoped to this activity, so it outlives configuration changes and lets the enabled flag
        // below skip recomputation.
        viewModel = ViewModelProviders.of(this).get(StudyViewModel.class);
        recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Results are computed only once; later recreations reuse the view model's state
        if (!viewModel.isEnabled()) {
            viewModel.setEnabled(true);

            correctCount=0;
            incorrectCount=0;
            // Defaults to 0 when the intent carries no actionID.
            actionID = getIntent().getIntExtra("actionID",0);
            subHead = getIntent().getStringExtra("subHeadString");
            // Entries are used in the same order the loops below visit questions, one per
            // question, so the list needs at least as many entries as there are questions. A
            // missing extra leaves it null.
            timeList = (ArrayList <Long>) getIntent().getSerializableExtra("timeList");

            responses = AppDatabaseHelper.getInstance(getApplicationContext()).getAnswerResults(actionID);

            questions = new ArrayList<>();
            questionCounts = new ArrayList<>();
            timeTexts = new ArrayList<>();
            ArrayList <QuestionGroup> qgroups = AppDatabaseHelper.getInstance(getApplicationContext()).getQgroupsForAction(actionID);
            int timeIndex=0;
            // Groups are visited in the order the helper returns them, and each group's questions
            // in order, which flattens them into one list.
            for (int i = 0; i < qgroups.size(); i++){
                int qgroupID = qgroups.get(i).getQuestionGroupID();

                ArrayList <Question> tempQuestions = AppDatabaseHelper.getInstance(getApplicationContext()).getQuestionsForQgroup(qgroups.get(i).getQuestionGroupID());
                for (int j = 0; j <tempQuestions.size(); j++){
                    // Matching on both group and question ID means the same question ID in two
                    // groups is scored separately.
                    int res = findResult(qgroupID, tempQuestions.get(j).getQuestionID());
                    if (res == Question.CORRECT){
                        tempQuestions.get(j).setResultStatus(Question.CORRECT);
                        correctCount++;
                    } else if (res == Question.INCORRECT){
                        tempQuestions.get(j).setResultStatus(Question.INCORRECT);
                        incorrectCount++;
                    } else {
                        tempQuestions.get(j).setResultStatus(Question.UNANSWERED);
                        unansweredCount++;
                    }
                    questions.add(tempQuestions.get(j));
                    // Every question adds a count of 1 to the index list handed to the view model.
                    questionCounts.add(1);

                    // timeIndex runs across all groups rather than per group. With groups of 2 and
                    // 3 questions, the second group's questions use timeList entries 2, 3 and 4.
                    timeTexts.add(AppConfig.formatDuration(timeList.get(timeIndex),false));
                    timeIndex++;

                }

            }
            // Sums every entry, then averages with long integer division. For example, entries
            // 3000 and 4500 give a total of 7500 and an average of 3750. An empty list gives a
            // total of 0 and a blank average.
            long totalTime=0;
            for (int i=0; i < timeList.size(); i++){
                totalTime = totalTime + timeList.get(i);
            }
            this.totalTimeText = AppConfig.formatDuration(totalTime,true);
            if (timeList.size()>0){
                this.averageTimeText = AppConfig.formatDuration(totalTime/timeList.size(),false);
            } else {
                this.averageTimeText = "";
            }
            // Each question falls into exactly one of the three tallies, so totalCount equals the
            // number of listed questions.
            this.totalCount = correctCount + incorrectCount + unansweredCount;
            // The view model setters are used as they stand: the unanswered tally goes through
            // setPosition, the total and average time through setTitle and setSubtitle, the action
            // ID through onSelect, and the subheading through setHint.
            viewModel.setMasteredCount(this.correctCount);
            viewModel.setUnknownCount(this.incorrectCount);
            viewModel.setPosition(this.unansweredCount);
            viewModel.setTotalCount(this.totalCount);
            viewModel.setTitle(this.totalTimeText);
            viewModel.setSubtitle(this.averageTimeText);
            viewModel.onSelect(actionID);
            viewModel.setIndexList(questionCounts);
            viewModel.setCardList(questions);
            viewModel.setLabels(timeTexts);
            viewModel.setHint(subHead);

            }
       // Read from the view model rather than from subHead, so the text is still there after a
       // recreation that skipped the branch above.
       TextView subHeadText =  (TextView) findViewById(R.id.scoreReportsubhead);
       subHeadText.setText(viewModel.getHint());

        // Choosing an item finishes the report with RESULT_OK and the chosen value in the
        // "response" extra.
        adapter = new DrillAdapter(viewModel, this, new IndexListener() {
            @Override
            public void onIndexSelected(int response) {
                Intent data = new Intent();
                data.putExtra("response", response);
                setResult(Activity.RESULT_OK, data);
                finish();
                overridePendingTransition(R.anim.slide_right_in, android.R.anim.fade_out);
            }
        });

        recyclerView.setAdapter(adapter);

        // Toggles the flipped state and relabels the button to match. It then refreshes every
        // adapter position from 0 to the card count plus one, skipping position 1; with 3
        // questions that is positions 0, 2, 3 and 4.
        findViewById(R.id.avg_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrillResults.this.viewModel.toggleFlipped();
                if (viewModel.isFlipped()) {
                    TextView flipBtn = (TextView) findViewById(R.id.avg_btn);
                    flipBtn.setText(R.string.hide_avg);
                } else {
                    TextView flipBtn = (TextView) findViewById(R.id.avg_btn);
                    flipBtn.setText(R.string.student_avg);

                }
                int i = 0;
                while (i < viewModel.getCardList().size() + 2) {
                    if (i!=1) {
                        adapter.notifyItemChanged(i);
                    }
                    i++;
                }
            }
        });

        findViewById(R.id.backButton).setOnClickListener(view -> closeResults(view));
        findViewById(R.id.cardRetakeDrill).setOnClickListener(view -> retakeDrill(view));

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps an open retake dialog from outliving the activity's window.
        if (retakeDialog!=null){
            retakeDialog.dismiss();
        }
    }

}
