/*
 * Renders one question of a group and drives its answer flow through the host ActionActivity,
 * which holds the in-memory selections looked up by groupId and question id. onCreate loads the
 * question, and onCreateView builds answer rows from the database, restores any earlier selection
 * and installs a listener that records each change with recordAnswer. When the action type is 2
 * each change runs updateNextButton; otherwise showSubmitButton turns the card into Submit, which
 * saves to the database and then runs updateNextButton. updateNextButton either only marks the
 * answer submitted in memory or reveals the result through loadExplanation, and then turns the
 * card into Next or Finish calling goToNextItem.
 */
package app.question.group;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.zenlafen.gre.R;
import com.zenlafen.gre.helpers.database.AppDatabaseHelper;
import com.zenlafen.gre.helpers.model.Answer;
import com.zenlafen.gre.helpers.model.Explanation;
import com.zenlafen.gre.helpers.model.Question;
import com.zenlafen.gre.section_action.activities.ActionActivity;

import app.belnofen.AnswerChoiceView;
import app.belnofen.DrillViewModel;
import app.belnofen.QuestionSelection;
import app.nav.listener.SelectionListener;

import java.util.ArrayList;

import katex.hourglass.in.mathlib.MathView;

public class QuestionFragment extends Fragment {

    /**
     * One list of answers per row, and its size picks the instruction wording: a single row,
     * several rows, or none.
     */
    ArrayList<ArrayList<Answer> > choiceRows;
    /**
     * Maximum selected count from the database, and a value of 2 selects the two-choice wording
     * for answer type 2.
     */
    int choiceCount;
    int groupId;
    Question question;
    /**
     * Saved pager positions from the arguments, handed to navigateToSavedPosition, and -1 when no
     * arguments were given.
     */
    private int outerPosition = -1;
    private int innerPosition = -1;

    AnswerChoiceView answerView;
    TextView instructionsText , nextText;
    CardView nextCard;
    MathView explanationView ;
    TextView correctText;
    /**
     * submitted turns true when Submit is clicked or when a restored selection is already
     * submitted, and it keeps showSubmitButton from arming Submit again.
     */
    boolean isLastQuestion, isLastGroup, submitted = false;

    public QuestionFragment() {
        // Required empty public constructor
    }

    /**
     * Disables the options so the answer can no longer change once the result is shown.
     */
    private void refreshAnswers() {
        answerView.disableOptions();
    }

    private void updateNextButton() {
        // Drill mode 2 reacts to each selection. Other modes wait for Submit.
        boolean isDrill = ((ActionActivity) getActivity()).action.getActionTypeID() == 2 ;
        boolean isReviewing = ViewModelProviders.of(getActivity()).get(DrillViewModel.class).isReviewing() ;
        // In mode 2 an answer is only marked submitted in memory. The result and explanation
        // show once isReviewing reports true, or in other modes.
        if (isDrill && !isReviewing) {
            //update the in-memory repr
            if ((((ActionActivity) getActivity()).findAnswer(groupId, question.getQuestionID()) != null)) {

                // Types other than 1, 2 and 7 take a typed answer, so they count as answered only
                // when the text is non-empty; choice types always count as answered.
                if (question.getAnswerTypeID() != 1 && question.getAnswerTypeID() != 2 && question.getAnswerTypeID() != 7) {
                    ((ActionActivity) getActivity()).findAnswer(groupId, question.getQuestionID()).markSubmitted(answerView.getShortAnswer().length() > 0 ? true : false, answerView.getShortAnswer());
                } else {
                    ((ActionActivity) getActivity()).findAnswer(groupId, question.getQuestionID()).markSubmitted(true, answerView.getShortAnswer());
                }
            }
        } else {
            // Reveal path, taken outside type 2 or during review: options lock, then the result
            // and explanation appear.
            refreshAnswers();
            loadExplanation();
        }
        // Type 2 uses string resources for the label; other types use literal text, Finish only on
        // the last question of the last group.
        if (isDrill) {
            if (this.isLastGroup && this.isLastQuestion) {
                this.nextText.setText(R.string.complete_the_drill);
                // On the last question of the last group, review hides the button
                // entirely.
                if (isReviewing) {
                    this.nextCard.setVisibility(View.GONE);
                }
            } else {
                this.nextText.setText(R.string.action_next);
            }
        } else {
            this.nextText.setText((this.isLastGroup && this.isLastQuestion) ?  "Finish" : "Next");
        }
        // Restyles the card in case it was last drawn as Submit.
        nextText.setTextColor(getResources().getColor(R.color.white));
        nextCard.setCardBackgroundColor(getResources().getColor(R.color.questionPassageButtonColor));
        // nextCard carries the id R.id.cardViewNext, so findViewById in showSubmitButton returns
        // the card itself and this listener replaces the Submit listener.
        nextCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((getActivity() instanceof ActionActivity)) {
                    ((ActionActivity) getActivity()).goToNextItem();


                }
            }
        });
    }

    /**
     * Arms the card as Submit until the first submit; later calls leave the card as it is.
     */
    private void showSubmitButton() {
        if(!this.submitted) {
            nextText.setText(R.string.action_submit);
            nextText.setTextColor(getResources().getColor(R.color.white));
            nextCard.setCardBackgroundColor(getResources().getColor(R.color.questionPassageButtonColor));
            nextCard.setRadius(20);
            nextCard.findViewById(R.id.cardViewNext).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Set first so any later call to showSubmitButton, for instance from the next
                    // selection event, leaves the card alone.
                    submitted = true;
                    if ((getActivity() instanceof ActionActivity)) {
                        int lessonId = ((ActionActivity) getActivity()).action.getActionID();
                        // The session index is stored with every answer.
                        int sessionIndex = ((ActionActivity) getActivity()).sessionIndex;
                        // Typed-answer path: one row is saved only when the trimmed text is
                        // non-empty, holding the option index and the untrimmed text.
                        if (question.getAnswerTypeID() != 1 && question.getAnswerTypeID() != 2 && question.getAnswerTypeID() != 7) {

                            int sel = answerView.getAnswerIndex();
                            String shortAnswer = answerView.getShortAnswer().trim();
                            if(shortAnswer.length() > 0) {
                                AppDatabaseHelper.getInstance(getContext()).saveMcAnswer(lessonId, groupId, question.getQuestionID(), sessionIndex, sel, answerView.getShortAnswer());
                                ((ActionActivity) getActivity()).findAnswer(groupId, question.getQuestionID()).markSubmitted(true, answerView.getShortAnswer());
                            }

                        } else {

                            // Update database from repr
                            for(Integer sel : ((ActionActivity) getActivity()).findAnswer(groupId, question.getQuestionID()).getSelectedIds()) {

                                // Choice path: one database row per selected id with empty text;
                                // with no selections nothing is saved, but the result is still
                                // shown.
                                AppDatabaseHelper.getInstance(getContext()).saveMcAnswer(lessonId, groupId, question.getQuestionID(), sessionIndex, sel, "");
                                ((ActionActivity) getActivity()).findAnswer(groupId, question.getQuestionID()).markSubmitted(true, answerView.getShortAnswer());
                            }

                        }
                    }
                    // Outside type 2 this goes to the reveal branch, so the result appears right
                    // after Submit.
                    updateNextButton();
                }
            });
        }
    }

    /**
     * Status is 1 when answerView judges the stored text correct and 0 otherwise, and it is
     * written back into the in-memory answer with setIndex.
     */
    private void loadExplanation() {
        if(getActivity() instanceof  ActionActivity) {
            explanationView.setVisibility(View.VISIBLE);
            correctText.setVisibility(View.VISIBLE);
            if ((((ActionActivity) getActivity()).findAnswer(groupId, question.getQuestionID()) != null)) {
                String selectedAnswer = ((ActionActivity) getActivity()).findAnswer(groupId, question.getQuestionID()).getText();

                int status = answerView.showResult(selectedAnswer, false) ? 1 : 0;
                showResult(correctText, status);
                displayExplanation(explanationView, AppDatabaseHelper.getInstance(getContext()).getQuestionExplanation(this.question.getQuestionID()));
                ((ActionActivity) getActivity()).findAnswer(groupId, question.getQuestionID()).setIndex(status);
            } else {
                //no answer selected
                answerView.showResult("", true);
                showResult(correctText, -1);
                displayExplanation(explanationView, AppDatabaseHelper.getInstance(getContext()).getQuestionExplanation(this.question.getQuestionID()));
            }
            ((ActionActivity)getActivity()).scrollNavToCurrent();

        }

    }

    /**
     * Public wrapper that runs updateNextButton again.
     */
    public void refreshNavigation() {
        updateNextButton();
    }



    /**
     * A null explanation shows a fixed fallback sentence instead of formatted text.
     */
    public void displayExplanation(MathView view, Explanation explanation) {
        view.setVisibility(View.VISIBLE);
        if(explanation == null) {
            view.setTextSize(16);
            view.setDisplayText("There is no explanation for this question.");

        } else {
            view.setTextSize(16);
            view.setDisplayText(explanation.formatWithPrefix(((ActionActivity)getActivity()).headHtml));
        }
    }

    /**
     * Sets the instruction text and the card's starting label from the number of rows, the answer
     * type and the activity's filterId. Example: one row, type 2 and choiceCount 2 give the label
     * "Select two answer choices".
     */
    public void updateInstructions() {
        final int numAnswerGroups = this.choiceRows.size();

        int filter = getActivity() instanceof ActionActivity ? ((ActionActivity)getActivity()).filterId : 0;
        final int answerType = this.question.getAnswerTypeID();
        String question1 =  "Select one entry for each column";
        String question2 = "For each blank, select one entry from the corresponding columns of choices. Fill all blanks in a way that best completes the text.";
        if(numAnswerGroups == 1) {
            question1 = "Select one answer choice";
            switch (answerType) {
                case 1 :
                    question2 = filter == 2 ? "Select one entry for the blank. Fill the blank in a way that completes the text." : "Select one answer choice.";
                    // For type 1 with a single row, the instruction view is hidden, although its
                    // text is still set below.
                    instructionsText.setVisibility(View.GONE);
                    break;
                case 2 :
                    question2 = this.choiceCount == 2 ? "Select two answer choices that produce two complete sentences that are alike in meaning." : "Select one or more answer choices.";
                    question1 = this.choiceCount == 2 ? "Select two answer choices" : "Select one or more answer choices";
                    break;
                case 3 :
                    question2 = "Enter your answer as an integer or a decimal in the answer box. Backspace to erase.";
                    question1 = "Enter your answer as an integer/decimal";
                    break;
                case 7 :
                    question2 = "Select one entry for each blank. Fill the blank in a way that completes the text.";
                    break;
                case 6 :
                    question2 = "Enter your answer as a fraction, with the numerator and denominator in their respective answer boxes. Backspace to erase.";
                    question1 =  "Enter your answer as a fraction";
                    break;
                default : question2 = "Select one or more answer choices. "; question1 = "select an answer"; break;
            }
        } else if (numAnswerGroups < 2 || (answerType != 1 && answerType != 7)) {
            question2 = "Select one or more answer choices. ";
            question1 = "select an answer";
        }
        instructionsText.setText(Html.fromHtml(question2));
        nextText.setText(question1);
    }



    /**
     * s is 1 for correct, 0 for incorrect, and any other value, such as the -1 used in
     * loadExplanation, means unanswered.
     */
    public void showResult(TextView view, int s) {
        view.setVisibility(View.VISIBLE);
        if(s == 1) {
            view.setTextColor(getResources().getColor(R.color.correct_answer));
            view.setText(getString(R.string.Correct));
        } else if (s == 0) {
            view.setTextColor(getResources().getColor(R.color.incorrect_answer));
            view.setText(getString(R.string.Incorrect));
        } else {
            view.setTextColor(getResources().getColor(R.color.black));
            view.setText(R.string.unanswered);
        }
    }

    /**
     * Loads the question here, and onCreateView reads it without a null check, so the arguments
     * must be present.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            groupId = getArguments().getInt("questionGroupID");
            outerPosition = getArguments().getInt("outerPosition");
            innerPosition = getArguments().getInt("innerPosition");
            question = AppDatabaseHelper.getInstance(getContext()).getQuestion(getArguments().getInt("questionID"));
            isLastQuestion = getArguments().getBoolean("isLastQuestion");
            isLastGroup = getArguments().getBoolean("isLastQuestionGroup");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_question_type2, container, false);
        LinearLayout answerContainer =  (LinearLayout)rootView.findViewById(R.id.optionsSetContainer);
        instructionsText = ((TextView) rootView.findViewById(R.id.questionInstructions));
        nextText = ((TextView) rootView.findViewById(R.id.nextTextView));
        nextCard = ((CardView) rootView.findViewById(R.id.cardViewNext));
        explanationView = ((MathView) rootView.findViewById(R.id.mathViewExplanation));
        correctText = ((TextView) rootView.findViewById(R.id.textViewCorrect));

        // Must run before updateInstructions, which reads choiceRows and choiceCount.
        choiceRows = AppDatabaseHelper.getInstance(getContext()).getAnswerGroups(question.getQuestionID());
        choiceCount = AppDatabaseHelper.getInstance(getContext()).getMaxSelectedCount(question.getQuestionID());

        updateInstructions();
        // With no answer rows a different constructor is used, and no rows, restored selection or
        // listener are set up.
        if(choiceRows.isEmpty()) {
            answerView =  new AnswerChoiceView(getContext(), true);
        } else {
            // The first two flags are true unless the type is 7, and the third is true only for
            // type 2.
            answerView =  new AnswerChoiceView(getContext(), choiceRows, question.getAnswerTypeID() != 7, question.getAnswerTypeID() != 7, question.getAnswerTypeID() == 2, question.getAnswerTypeID());
            ArrayList<LinearLayout> answerLayouts = answerView.buildRows();


            // update visual indications of current questions answer
            if ((getActivity() instanceof ActionActivity)) {
                QuestionSelection existing = ((ActionActivity) getActivity()).findAnswer(groupId, question.getQuestionID());
                if (existing != null) {
                    if (existing.isSubmitted()) {
                        submitted = true;
                    }
                    // Picks the same flow the listener below uses: type 2 updates at once, others
                    // wait for Submit.
                    if (((ActionActivity) getActivity()).action.getActionTypeID() == 2 ? true : false) {
                        updateNextButton();

                    } else {
                        showSubmitButton();

                    }
                    // Restores the highlight of each selected id from the in-memory answer.
                    for (Integer r : existing.getSelectedIds()) {

                        answerView.highlightSelection(r,  false);
                    }


                }
            }

            // Each built row is wrapped in its own inflated card before it goes into the options
            // container.
            for(LinearLayout v : answerLayouts) {
                View view = inflater.inflate(R.layout.card_answer_container, container, false);
                ((LinearLayout) view.findViewById(R.id.linearLayoutOptions)).addView(v);
                answerContainer.addView(view);
            }


            answerView.setListener(new SelectionListener() {
                @Override
                public void onSelectionChanged(int answerId, int row, boolean multiple, String shortAnswer) {
                    if ((getActivity() instanceof ActionActivity) ) {

                        ((ActionActivity) getActivity()).recordAnswer(groupId,  question.getQuestionID(), answerId, row, multiple, false, shortAnswer, question.getAnswerTypeID());
                        if(((ActionActivity) getActivity()).action.getActionTypeID() == 2 ? true : false) {
                            updateNextButton();

                        } else {
                            showSubmitButton();

                        }


                    }

                }
            });
        }




        // The question text is set regardless of whether any answer rows were built.
        MathView questionTextView = (MathView)rootView.findViewById(R.id.textViewQuestion);
        questionTextView.setTextSize(16);
        questionTextView.setDisplayText(question.formatWithPrefix(((ActionActivity)getActivity()).headHtml));
        boolean isReviewing = ViewModelProviders.of(getActivity()).get(DrillViewModel.class).isReviewing() ;
        // Shows the result state on load for a submitted answer, or when the view model already
        // reports review mode.
        if(submitted || isReviewing) {
            updateNextButton();
        }
        ((ActionActivity) getActivity()).navigateToSavedPosition(outerPosition, innerPosition);
        return rootView;
    }


}
