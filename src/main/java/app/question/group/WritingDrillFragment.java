/*
 * Shows one writing-drill question: the user edits the question text, checks it to reveal the
 * correct answer, then rates themselves with know or don't-know. onCreate reads the question id
 * and fragment index from the arguments; onCreateView loads the question and its correct answer,
 * wires the listeners and calls updateState, which restores a saved rating or the answered flag
 * held in DrillViewModel. The host is cast to ActionActivity to read its action, items, nav
 * adapter, session index and head HTML. A rating is saved through saveMcAnswer as 0 for know and
 * 255 for don't know, after which the activity moves to the next item once 200 ms have passed.
 */
package app.question.group;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.zenlafen.gre.R;
import com.zenlafen.gre.helpers.database.AppDatabaseHelper;
import com.zenlafen.gre.helpers.model.Answer;
import com.zenlafen.gre.helpers.model.Question;
import com.zenlafen.gre.section_action.activities.ActionActivity;
import app.belnofen.DrillViewModel;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import java.util.ArrayList;
import java.util.Locale;

import katex.hourglass.in.mathlib.MathView;

public class WritingDrillFragment extends Fragment {

    private EditText answerInput;
    private MathView mathView;
    private TextView checkButton;

    private LinearLayout answerLayout;
    private LinearLayout knowButton;
    private LinearLayout doNotKnowButton;
    private RelativeLayout keypadLayout;

    private ImageView refreshButton;
    private ImageView keyboardButton;

    /**
     * Mirrors whether the soft keyboard is up; showKeyboard, hideKeyboard and the visibility
     * listener all update it, and the keyboard button uses it to decide which way to toggle.
     */
    private boolean keyboardOpen = false;

    /**
     * True once the input differs from the question's formatted description, or when updateState
     * finds the question already answered; the check and reset buttons act only while it is true.
     */
    boolean edited = false;

    /**
     * Position of this question both in the activity's items list and in DrillViewModel's answered
     * list.
     */
    int fragmentIndex;

    private Question question;
    /**
     * First answer flagged correct in the first answer group; it can stay null, and the answer
     * view then shows only the head HTML.
     */
    private Answer answer;

    private int drillId;

    @Override
    public void onCreate(Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Without arguments both values stay 0.
            drillId = getArguments().getInt("WritingDrillID");
            fragmentIndex = getArguments().getInt("fragmentIdx");

        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View rootView = inflater.inflate(R.layout.layout_writing_drill, container, false);

        answerInput = (EditText) rootView.findViewById(R.id.editTextQuestion);
        mathView = (MathView) rootView.findViewById(R.id.textViewAnswer);
        checkButton = (TextView) rootView.findViewById(R.id.checkButton);

        answerLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout);
        knowButton = (LinearLayout) rootView.findViewById(R.id.buttonKnow);
        doNotKnowButton = (LinearLayout) rootView.findViewById(R.id.buttonDoNotKnow);
        keypadLayout = (RelativeLayout) rootView.findViewById(R.id.keypadLayout);

        refreshButton = (ImageView) rootView.findViewById(R.id.refreshButton);
        keyboardButton = (ImageView) rootView.findViewById(R.id.keyboardButton);

        // Any failure while loading, including a missing question or an empty answer-group list,
        // shows an error message with the drill id and returns before listeners are set, so the
        // buttons stay inactive; drill id 37 would show "No question found. Writing drill id:37".
        try {
            question = AppDatabaseHelper.getInstance(getContext()).getQuestion(drillId);
            ArrayList<ArrayList<Answer>> answerGroups = AppDatabaseHelper.getInstance(getContext()).getAnswerGroups(question.getQuestionID());
            // Only the first answer group is searched, and the first answer flagged correct is
            // used. If none is flagged, answer stays null and checking shows no answer text.
            ArrayList<Answer> answers = answerGroups.get(0);

            for (int i = 0; i < answers.size(); i++) {
                if (answers.get(i).isCorrectAnswer()) {
                    answer = answers.get(i);
                    break;
                }
            }

            // The watcher is added later in setupListeners, so this initial text does not mark the
            // answer as edited.
            answerInput.setText(question.getFormattedDescription());

        } catch (Exception e) {
            mathView.setTextSize(16);
            mathView.setDisplayText(String.format(Locale.getDefault(), "No question found. Writing drill id:%d", drillId));
            return rootView;
        }

        // Listeners must be in place before updateState, because a saved rating makes updateState
        // remove the know and don't-know listeners.
        setupListeners();

        updateState();
        return rootView;
    }

    /**
     * The keyboard is hidden through whichever view holds focus; keyboardOpen and the icon are
     * reset even when no view has focus.
     */
    public void hideKeyboard() {
        View rootView = getActivity().getCurrentFocus();
        if (rootView != null) {
            InputMethodManager imm = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        }
        keyboardOpen = false;
        keyboardButton.setImageResource(R.drawable.keyboard_show);
        answerInput.clearFocus();
    }

    public void updateState() {
        int actionId = ((ActionActivity)getActivity()).action.getActionID();
        // Saved answers are looked up under this item's own question group.
        int groupId = ((ActionActivity)getActivity()).items.get(fragmentIndex).getQuestionGroupId();
        ArrayList<Pair<Integer,String>> answerMap = AppDatabaseHelper.getInstance(getContext()).getSelectedAnswers(actionId, groupId, question.getQuestionID());

        // A saved rating puts the question in its finished state: answer shown, input text
        // restored and locked, keypad hidden.
        if (!answerMap.isEmpty()){
            Pair<Integer,String> p = answerMap.get(0);
            mathView.setTextSize(16);

            // withPrefix receives the activity's head HTML; with no correct answer the view shows
            // that head alone.
            mathView.setDisplayText(answer != null ? answer.withPrefix(((ActionActivity)getActivity()).headHtml) : ((ActionActivity)getActivity()).headHtml);
            answerInput.setText(p.second);
            answerInput.setEnabled(false);
            keypadLayout.setVisibility(View.GONE);
            answerLayout.setVisibility(View.VISIBLE);

            // 255 is the value saveResponse writes for don't know, so it colours don't-know red,
            // and any other value colours know green.
            knowButton.setBackgroundColor(p.first != 255 ? getResources().getColor(R.color.correct_answer):getResources().getColor(R.color.white));
            doNotKnowButton.setBackgroundColor(p.first == 255 ? getResources().getColor(R.color.incorrect_answer):getResources().getColor(R.color.white));


            // Removing both listeners stops a saved rating from being changed or saved a second
            // time.
            doNotKnowButton.setOnClickListener(null);
            knowButton.setOnClickListener(null);

        } else {
            DrillViewModel viewModel = ViewModelProviders.of(getActivity()).get(DrillViewModel.class);

            // No saved rating but marked answered means the answer was checked but not rated yet:
            // the reveal is replayed and the rating buttons stay active.
            if (viewModel.getAnswered().get(fragmentIndex)){
                edited = true;
                answerInput.setEnabled(false);
                mathView.setTextSize(16);

                mathView.setDisplayText(answer != null ? answer.withPrefix(((ActionActivity)getActivity()).headHtml) : ((ActionActivity)getActivity()).headHtml);

                keypadLayout.setVisibility(View.GONE);

                // The answer layout appears 200 ms later, and only if the fragment is still
                // attached to an ActionActivity, since instanceof is false for a null activity.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() instanceof ActionActivity) {
                            answerLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }, 200);
                hideKeyboard();
            }



        }
    }

    /**
     * Stores the typed text with the rating, so updateState can put it back into the input later.
     */
    void saveResponse(boolean isKnow) {
        int actionId = ((ActionActivity)getActivity()).action.getActionID();
        int sessionIndex = (((ActionActivity)getActivity()).sessionIndex);
        // The group id comes from the item currently selected in the activity's nav adapter.
        int sectionId = ((ActionActivity)getActivity()).items.get(((ActionActivity)getActivity()).navAdapter.getSelectedPosition()).getQuestionGroupId();
        String editText = answerInput.getText().toString();
        // 0 for know and 255 for don't know, the same encoding updateState reads back.
        int index = isKnow ?0:255;

        AppDatabaseHelper.getInstance(getContext()).saveMcAnswer(actionId, sectionId, question.getQuestionID(), sessionIndex, index, editText);
    }

    public void setupListeners() {
        answerInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The full text is compared on every change, so typing back the original text
                // clears edited and greys the reset icon again.
                if (answerInput.getText().toString().equals(question.getFormattedDescription())) {
                    edited = false;
                    refreshButton.setImageResource(R.drawable.reset_grey);
                } else {

                    edited = true;
                    refreshButton.setImageResource(R.drawable.reset);
                }
                updateCheckButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        keyboardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (keyboardOpen) {
                    hideKeyboard();
                } else {
                    showKeyboard();
                }
            }
        });
        // Both listeners are removed before saving, so a second tap on either button cannot store
        // another rating.
        knowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                knowButton.setBackgroundColor(getResources().getColor(R.color.correct_answer));
                doNotKnowButton.setBackgroundColor(getResources().getColor(R.color.white));

                // Same removal as in the know handler, done before the save for the same reason.
                doNotKnowButton.setOnClickListener(null);
                knowButton.setOnClickListener(null);
                saveResponse(true);
                goToNextAfterDelay();
            }
        });

        doNotKnowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                knowButton.setBackgroundColor(getResources().getColor(R.color.white));

                knowButton.setOnClickListener(null);
                doNotKnowButton.setOnClickListener(null);

                doNotKnowButton.setBackgroundColor(getResources().getColor(R.color.incorrect_answer));
                saveResponse(false);

                goToNextAfterDelay();
            }
        });

        // Only acts while edited; the setText below also fires the watcher, which repeats the
        // reset of edited and the icon and refreshes the check button.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (edited) {
                    edited = false;
                    refreshButton.setImageResource(R.drawable.reset_grey);
                    // Restores the question's formatted description, the same text the input
                    // started with.
                    answerInput.setText(question.getFormattedDescription());
                }
            }
        });

        // Track soft keyboard visibility and swap the keyboard button icon
        KeyboardVisibilityEvent.setEventListener(getActivity(), new KeyboardVisibilityEventListener() {
                    @Override
                    public void onVisibilityChanged(boolean isShow) {
                        keyboardOpen = isShow;
                        keyboardButton.setImageResource(isShow ?R.drawable.keyboard_hide:R.drawable.keyboard_show);
                    }
                }
        );

        // Checking has no effect until the text has been edited, then reveals the correct answer
        // and locks the input.
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (edited) {
                    answerInput.setEnabled(false);

                    mathView.setTextSize(16);

                    mathView.setDisplayText(answer != null ? answer.withPrefix(((ActionActivity)getActivity()).headHtml) : ((ActionActivity)getActivity()).headHtml);
                    keypadLayout.setVisibility(View.GONE);

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() instanceof ActionActivity) {
                                answerLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }, 200);

                    hideKeyboard();

                    // Records the check in DrillViewModel, so a rebuilt fragment restores the
                    // revealed state through updateState.
                    ViewModelProviders.of(getActivity()).get(DrillViewModel.class).setAnswered(fragmentIndex, true);
                    if (getActivity() instanceof ActionActivity) ((ActionActivity)getActivity()).scrollNavToCurrent();
                }
            }
        });
    }
    /**
     * Runs after every text change, switching between the check prompt and the tap hint according
     * to edited.
     */
    public void updateCheckButton() {
        if (edited){
            checkButton.setTextColor(getResources().getColor(R.color.questionPassageButtonColor));
            checkButton.setText(R.string.check_your_work);
        } else {
            checkButton.setTextColor(getResources().getColor(R.color.secondary_text));
            checkButton.setText(R.string.tap_text_above);
        }
    }
    /**
     * answerInput takes focus first, then the keyboard is requested for it.
     */
    public void showKeyboard() {
        answerInput.requestFocus();
        InputMethodManager imm = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(answerInput, 0);
        keyboardOpen = true;
        keyboardButton.setImageResource(R.drawable.keyboard_hide);

    }

    /**
     * Waits 200 ms, then moves on only if the fragment is still attached to an ActionActivity.
     */
    void goToNextAfterDelay() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() instanceof ActionActivity) {
                    ((ActionActivity)getActivity()).goToNextItem();
                }
            }
        }, 200);
    }
}
