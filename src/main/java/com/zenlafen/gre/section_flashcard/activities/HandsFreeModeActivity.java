/*
 * Runs a hands-free vocabulary drill in which text-to-speech and the speech recognizer take turns.
 * When a spoken prompt finishes or fails, listening restarts. Each recognition result is parsed
 * into a command that updates the view model and speaks the next prompt. The card list and
 * currentIndex pick the card being drilled, while the filter flags, the paused flag and an error
 * counter live in the view model so they outlast activity recreation. The recognizer and speech
 * engine are built in onResume and released in onPause, and a paused session speaks nothing, which
 * is what stops the loop.
 */
package com.zenlafen.gre.section_flashcard.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.ViewModelProviders;

import app.flashcard.LocalFlashcard;
import app.flashcard.QuizViewModel;

import com.am.siriview.DrawView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.zenlafen.gre.R;
import com.zenlafen.gre.helpers.AppConfig;

import data.local.prefs.PreferenceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Runs a voice-driven flashcard loop: it speaks a word, listens for a command, reads the
 * definition on "answer", then records a yes / no / somewhat grade and moves on. The field
 * awaitingAnswer means a grade is expected, and awaitingFilter means a filter name is expected.
 * The view model's paused flag holds the paused state throughout.
 */
public class HandsFreeModeActivity extends AppCompatActivity {
    /**
     * Recreated in every onResume and shut down in onPause, onDestroy and onBackPressed; its
     * utterance listener is what restarts listening after each prompt.
     */
    TextToSpeech tts;
    private TextView instructionsTextView, questionTextView;
    private TextView subInstruction1, subInstruction2, subInstruction3;
    private TextView filterTextView;
    private ImageView starredStatusImage;

    /**
     * Created in each onResume and destroyed in onPause, so commands are heard only while the
     * activity is in the foreground.
     */
    private SpeechRecognizer speechRecognizer;
    /**
     * Free-form recognition request, reused by every startListening call made from
     * restartListening.
     */
    private Intent recognizerIntent;
    private DrawView waveFormView;

    private Animation fadeInAnimation, fadeOutAnimation;

    /**
     * Started once in onCreate; setPRog is fed the scaled loudness from onRmsChanged and set back
     * to 0 when listening ends with a result or error, or when the session pauses.
     */
    com.am.siriview.UpdaterThread waveAnimator;

    /**
     * Configured with a peek height of 0, so the collapsed state hides the command sheet
     * completely.
     */
    private BottomSheetBehavior bottomSheetBehavior;
    View bottomSheetView;

    /**
     * Holds the state that must survive recreation: the one-time init guard, filter flags, paused
     * flag, error count and the stored card id.
     */
    private QuizViewModel sessionViewModel;
    /**
     * Replaced wholesale by the filter, remove and shuffle commands; single cards are removed in
     * place by removeFilteredCard when they stop matching the filters.
     */
    public ArrayList<LocalFlashcard> flashcards;
    /**
     * Stays between 0 and size minus 1 while the list has cards, and is 0 when the list is empty
     * or has just been replaced; every flashcards.get(currentIndex) relies on this.
     */
    private int currentIndex = 0;
    /**
     * Set by 'answer' and cleared by a grade or by 'filter'; while it is true, 'yes', 'no' and
     * 'somewhat' are read as grades.
     */
    private boolean awaitingAnswer = false;
    /**
     * Set by 'filter' and cleared by a filter choice, 'answer' or 'remove'; each setter of one
     * awaiting flag clears the other, so both are never true and 'somewhat' has only one meaning
     * at a time.
     */
    private boolean awaitingFilter = false;

    @Override
    public void onBackPressed() {
        // Back first closes an open command sheet; only a press with the sheet collapsed ends the
        // session.
        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED)
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        else {
            // Hands the current filter flags and the id of the card on screen back to the caller
            // so it can restore the same view.
            Intent resultIntent = new Intent();
            resultIntent.putExtra("FILTER_STATE_NEW_CARD", sessionViewModel.isShowNew());
            resultIntent.putExtra("FILTER_STATE_DONT_KNOW", sessionViewModel.isShowDontKnow());
            resultIntent.putExtra("FILTER_STATE_SOMEWHAT_KNOW", sessionViewModel.isShowSomewhat());
            resultIntent.putExtra("FILTER_STATE_MASTERED", sessionViewModel.isShowMastered());
            resultIntent.putExtra("FILTER_STATE_STARRED", sessionViewModel.isStarredOnly());
            // The id is -1 when currentIndex is not inside the list, which happens only when the
            // list is empty.
            resultIntent.putExtra("FLASHCARD_ID_TOP", (currentIndex < flashcards.size()) ? flashcards.get(currentIndex).getFlashcard().getFlashcardID() : -1);
            setResult(Activity.RESULT_OK, resultIntent);

            // Both speech objects are released before the activity finishes.
            if (tts != null) {
                tts.stop();
                tts.shutdown();
            }
            if (speechRecognizer != null) speechRecognizer.destroy();
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hands_free_mode);

        // ViewModel
        sessionViewModel = ViewModelProviders.of(this).get(QuizViewModel.class);

        // isInitialized works as a one-time init guard. The intent extras are read only on the first
        // create, so a rotation does not overwrite filters or grades changed by voice.
        if (!sessionViewModel.isInitialized()) {
            sessionViewModel.setInitialized(true);

            sessionViewModel.setShowDontKnow(getIntent().getBooleanExtra("FILTER_STATE_DONT_KNOW", false));
            sessionViewModel.setShowMastered(getIntent().getBooleanExtra("FILTER_STATE_MASTERED", false));
            sessionViewModel.setShowSomewhat(getIntent().getBooleanExtra("FILTER_STATE_SOMEWHAT_KNOW", false));
            sessionViewModel.setShowNew(getIntent().getBooleanExtra("FILTER_STATE_NEW_CARD", false));
            sessionViewModel.setStarredOnly(getIntent().getBooleanExtra("FILTER_STATE_STARRED", false));

            // Deck, starting card and session index also come only from the launching intent; the
            // card id defaults to -1 when the caller sends none.
            sessionViewModel.setDeckId(getIntent().getIntExtra("action_id", 0));
            sessionViewModel.setCurrentCardId(getIntent().getIntExtra("FLASHCARD_ID_TOP", -1));
            sessionViewModel.setSessionIdx(getIntent().getIntExtra("session_id", 0));

            // A new session starts unpaused with no recognition errors counted.
            sessionViewModel.setPaused(false);
            sessionViewModel.setErrorCount(0);
        }

        // Fetched after the setup block, so the view model already holds the intent's filters and
        // card id; on later creates currentIndex starts again at 0 and the view model has whatever
        // card id onDestroy stored.
        flashcards = sessionViewModel.getRotatedCards();

        instructionsTextView = findViewById(R.id.instructionsTextView);
        questionTextView = findViewById(R.id.qText);
        subInstruction1 = findViewById(R.id.subInstruction1);
        subInstruction2 = findViewById(R.id.subInstruction2);
        subInstruction3 = findViewById(R.id.subInstruction3);
        starredStatusImage = findViewById(R.id.starredStatus);
        filterTextView = findViewById(R.id.filterText);

        // Both Animation objects are loaded once and shared by every view that fades in or out.
        fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);

        // The close button takes the same path as back, so it also returns the filter state as the
        // result.
        findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        waveFormView = findViewById(R.id.waveFormView);
        // Animates waveFormView; the level it draws is pushed through setPRog from the recognition
        // callbacks.
        waveAnimator = new com.am.siriview.UpdaterThread(30, waveFormView, this);
        waveAnimator.start();

        findViewById(R.id.continueButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The error count is cleared too, so after resuming it again takes three
                // consecutive recognition errors to pause.
                sessionViewModel.setPaused(false);
                sessionViewModel.setErrorCount(0);

                // Unpausing shows and speaks the current card; when that prompt finishes,
                // listening restarts.
                updatePauseState();
            }
        });

        updateFilterLabel();
        // Must run before the first-run block below, which expands the sheet through
        // bottomSheetBehavior.
        setupBottomSheet();

        PreferenceStore store = new PreferenceStore(this);
        // On the first hands-free launch the session opens paused with the command sheet expanded;
        // the flag is stored as false first, so later launches skip this.
        boolean firstRun = store.getBoolean(AppConfig.KEY_HANDS_FREE_FIRST_LAUNCH, true);

        if (firstRun) {
            store.putBoolean(AppConfig.KEY_HANDS_FREE_FIRST_LAUNCH, false);
            sessionViewModel.setPaused(true);
            updatePauseState();
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stores the id of the card on screen so a recreated activity, whose currentIndex begins
        // again at 0, can get it back from the view model.
        if (currentIndex < flashcards.size())
            sessionViewModel.setCurrentCardId(flashcards.get(currentIndex).getFlashcard().getFlashcardID());

        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
    }

    @Override
    protected void onPause() {
        // Hints fade out here so they are hidden when the activity returns; onReadyForSpeech shows
        // them again once listening restarts.
        if (subInstruction1.getVisibility() == View.VISIBLE) {
            subInstruction1.startAnimation(fadeOutAnimation);
            subInstruction1.setVisibility(View.INVISIBLE);
        }
        if (subInstruction2.getVisibility() == View.VISIBLE) {
            subInstruction2.startAnimation(fadeOutAnimation);
            subInstruction2.setVisibility(View.INVISIBLE);
        }
        if (subInstruction3.getVisibility() == View.VISIBLE) {
            subInstruction3.startAnimation(fadeOutAnimation);
            subInstruction3.setVisibility(View.INVISIBLE);
        }
        // The recognizer and speech engine are dropped on every pause and rebuilt in onResume,
        // which also restarts the prompt loop.
        if (speechRecognizer != null) speechRecognizer.destroy();

        if (waveFormView.getVisibility() == View.VISIBLE) {
            waveFormView.startAnimation(fadeOutAnimation);
            waveFormView.setVisibility(View.INVISIBLE);
        }

        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Fresh objects are needed each time because onPause destroyed the previous ones.
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);

        recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getPackageName());

        SpeechResultsListener listener = new SpeechResultsListener();
        speechRecognizer.setRecognitionListener(listener);

        // Engine start-up is asynchronous; nothing is spoken until onInit runs, and that callback
        // speaks the first prompt after each resume.
        tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.ERROR) {
                    tts.setLanguage(Locale.US);
                    tts.setSpeechRate((float) 0.8);
                    // Completion and failure of an utterance both restart listening; this chains
                    // each prompt into the next recognition, and a failed utterance does not stall
                    // the loop.
                    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override
                        public void onStart(String utteranceId) {
                        }

                        @Override
                        public void onDone(String utteranceId) {
                            restartListening();
                        }

                        @Override
                        public void onError(String utteranceId) {
                            restartListening();
                        }
                    });

                    // When resuming while paused, the pause screen is redrawn and nothing is
                    // spoken, so no utterance finishes and listening stays off until Continue.
                    if (!sessionViewModel.isPaused()) {
                        // currentIndex is past the end only when the list is empty, because each
                        // change to it keeps it inside a non-empty list or sets it to 0.
                        if (currentIndex < flashcards.size()) {
                            setTextWithAnimation(questionTextView, flashcards.get(currentIndex).getFlashcard().getQuestionText());
                            setTextWithAnimation(instructionsTextView, "Define:");
                            speak("Define the word " + flashcards.get(currentIndex).getFlashcard().getQuestionText());
                        } else {
                            setTextWithAnimation(instructionsTextView, "");
                            setTextWithAnimation(questionTextView, "No more words available");
                            speak("No more words available. Please remove Filter");

                        }
                    } else {
                        updatePauseState();
                    }
                    // The star icon is refreshed once the first card is shown; it stays hidden
                    // while paused or when no card is left.
                    updateStarredIcon();
                }
            }
        });
        super.onResume();
    }

    /**
     * Each startAnimation call replaces the view's running animation, so the fade-out is cut short
     * and the new text fades in right away.
     */
    public void setTextWithAnimation(TextView textView, String text) {
        textView.startAnimation(fadeOutAnimation);
        textView.setVisibility(View.INVISIBLE);
        textView.setText(text);
        textView.startAnimation(fadeInAnimation);
        textView.setVisibility(View.VISIBLE);
    }

    /**
     * Drops the card at index unless its level's show flag is on and, with starred-only set, the
     * card is starred. For example, a card graded somewhat while only 'new' is shown is dropped,
     * and under the 'starred' filter an unstarred card is dropped. A response matching none of the
     * four levels is always dropped. index must be inside the list, and the caller adjusts
     * currentIndex afterwards.
     */
    public void removeFilteredCard(int index) {
        boolean star = flashcards.get(index).isStarred();
        boolean show = false;
        int level = flashcards.get(index).getResponse();

        if (level == sessionViewModel.levelNew) {
            if (sessionViewModel.isShowNew()) {
                if (sessionViewModel.isStarredOnly() && !star)
                    show = false;
                else
                    show = true;
            }
        } else if (level == sessionViewModel.levelDontKnow) {
            if (sessionViewModel.isShowDontKnow()) {
                if (sessionViewModel.isStarredOnly() && !star)
                    show = false;
                else
                    show = true;
            }
        } else if (level == sessionViewModel.levelSomewhat) {
            if (sessionViewModel.isShowSomewhat()) {
                if (sessionViewModel.isStarredOnly() && !star)
                    show = false;
                else
                    show = true;
            }
        } else if (level == sessionViewModel.levelMastered) {
            if (sessionViewModel.isShowMastered()) {
                if (sessionViewModel.isStarredOnly() && !star)
                    show = false;
                else
                    show = true;
            }
        }

        // Removal shifts later cards down by one, so the card that followed now sits at index.
        if (!show)
            flashcards.remove(index);
    }

    /**
     * sound is spoken before the prompt, so a grade's feedback and the next word go out as one
     * utterance; a separate speak call would flush the feedback. With cards present, currentIndex
     * must be inside the list.
     */
    public void showNextCard(String sound) {
        // An empty list asks the user to remove the filter, and onReadyForSpeech then shows the
        // 'Remove' hint.
        if (flashcards.size() == 0) {
            setTextWithAnimation(instructionsTextView, "");
            setTextWithAnimation(questionTextView, "No more words available");
            speak(sound + "No more words available. Please remove Filter");
        } else {
            String nextWord = flashcards.get(currentIndex).getFlashcard().getQuestionText();
            setTextWithAnimation(instructionsTextView, "Define:");
            setTextWithAnimation(questionTextView, nextWord);
            speak(sound + "Define the word " + nextWord);
        }
        updateStarredIcon();
    }

    /**
     * Paused hides the waveform, shows the pause panel and Continue button, and blanks the card
     * without speaking, so listening is not restarted. Unpaused hides the panel and speaks the
     * current card through showNextCard, which resumes the loop.
     */
    public void updatePauseState() {
        if (sessionViewModel.isPaused()) {
            // Flattens the wave so it does not keep the last loudness while hidden.
            waveAnimator.setPRog(0f);
            if (waveFormView.getVisibility() == View.VISIBLE) {
                waveFormView.startAnimation(fadeOutAnimation);
                waveFormView.setVisibility(View.INVISIBLE);
            }

            LinearLayout pauseLayout = findViewById(R.id.pauseLayout);
            pauseLayout.startAnimation(fadeInAnimation);
            pauseLayout.setVisibility(View.VISIBLE);

            CardView pauseButton = findViewById(R.id.continueButton);
            pauseButton.startAnimation(fadeInAnimation);
            pauseButton.setVisibility(View.VISIBLE);

            setTextWithAnimation(instructionsTextView, "");
            setTextWithAnimation(questionTextView, "");
            updateStarredIcon();
        } else {
            LinearLayout pauseLayout = findViewById(R.id.pauseLayout);
            pauseLayout.setVisibility(View.GONE);

            CardView pauseButton = findViewById(R.id.continueButton);
            pauseButton.startAnimation(fadeOutAnimation);
            pauseButton.setVisibility(View.GONE);

            showNextCard("");
        }
        updateFilterLabel();
    }

    /**
     * Tries each recognition alternative in the order the recognizer gave them; the first one that
     * is a valid command in the current state runs, and the loop breaks. Every command except
     * pause and exit speaks, so the utterance listener restarts listening.
     */
    public void handleVoiceCommands(ArrayList<String> matches) {
        int x = 0;
        for (x = 0; x < matches.size(); x++) {
            // Matching is exact after lower-casing, so an alternative such as 'answer please'
            // matches nothing.
            String string = matches.get(x).toLowerCase();

            // Every command in this block needs a current card; with no cards, only 'remove' is
            // understood.
            if (flashcards.size() != 0) {
                // 'answer' works whenever a card is shown, even while a grade is awaited, and
                // reads the definition followed by a feedback phrase picked by the view model.
                if (string.equals("answer")) {
                    String answer = flashcards.get(currentIndex).getFlashcard().getAnswerText();
                    String word = flashcards.get(currentIndex).getFlashcard().getQuestionText();
                    setTextWithAnimation(instructionsTextView, "Answer:");
                    setTextWithAnimation(questionTextView, answer);
                    awaitingAnswer = true;
                    awaitingFilter = false;
                    speak("The word " + word + " means " + answer + ". " + sessionViewModel.pickFeedbackPhrase(0));
                    break;
                } else if (awaitingAnswer && (string.equals("yes") || string.equals("no") || string.equals("somewhat"))) {
                    String msg = "";
                    awaitingAnswer = false;

                    // yes, no and somewhat map to mastered, don't know and somewhat; each grade is
                    // saved through the view model and copied onto the in-memory card so
                    // removeFilteredCard sees the new level.
                    if (string.equals("yes")) {
                        sessionViewModel.saveResponse(sessionViewModel.levelMastered, flashcards.get(currentIndex).getFlashcard().getFlashcardID());
                        flashcards.get(currentIndex).setResponse(sessionViewModel.levelMastered);
                        msg = sessionViewModel.pickFeedbackPhrase(1);
                    } else if (string.equals("no")) {
                        sessionViewModel.saveResponse(sessionViewModel.levelDontKnow, flashcards.get(currentIndex).getFlashcard().getFlashcardID());
                        flashcards.get(currentIndex).setResponse(sessionViewModel.levelDontKnow);
                        msg = sessionViewModel.pickFeedbackPhrase(3);
                    } else if (string.equals("somewhat")) {
                        sessionViewModel.saveResponse(sessionViewModel.levelSomewhat, flashcards.get(currentIndex).getFlashcard().getFlashcardID());
                        flashcards.get(currentIndex).setResponse(sessionViewModel.levelSomewhat);
                        msg = sessionViewModel.pickFeedbackPhrase(2);
                    }

                    // The grading hint is hidden once a grade has been taken.
                    subInstruction1.startAnimation(fadeOutAnimation);
                    subInstruction1.setVisibility(View.INVISIBLE);

                    // sizeBefore tells whether removeFilteredCard dropped the card. With 5 cards
                    // at index 4, a kept card gives (4 + 1) % 5 = 0, so it wraps; a dropped card
                    // gives (4 + 0) % 4 = 0. At index 2 a drop leaves 2, which is the card that
                    // followed.
                    int sizeBefore = flashcards.size();
                    removeFilteredCard(currentIndex);
                    // The card may have been filtered out, leaving the list empty; a removed card's place already holds the next one
                    currentIndex = flashcards.size() == 0 ? 0 : (currentIndex + (flashcards.size() < sizeBefore ? 0 : 1)) % flashcards.size();
                    // The feedback phrase goes in as the prefix so it is spoken together with the
                    // next word.
                    showNextCard(msg);
                    break;
                } else if (string.equals("star")) {
                    if (flashcards.get(currentIndex).isStarred()) {
                        speak(flashcards.get(currentIndex).getFlashcard().getQuestionText() + " was already in your favourites");
                    } else {
                        // The star is saved through the view model and mirrored on the in-memory
                        // card, which removeFilteredCard and updateStarredIcon read.
                        sessionViewModel.setStarred(flashcards.get(currentIndex).getFlashcard().getFlashcardID(), true);
                        flashcards.get(currentIndex).setStarred(true);

                        removeFilteredCard(currentIndex);
                        // After the filter check, currentIndex is wrapped to 0 if a removal left
                        // it past the end.
                        if (currentIndex >= flashcards.size()) currentIndex = 0;
                        updateStarredIcon();

                        if (flashcards.size() == 0) {
                            setTextWithAnimation(instructionsTextView, "");
                            setTextWithAnimation(questionTextView, "No more words available");
                            speak("No more words available. Please remove Filter");
                        } else {
                            speak(flashcards.get(currentIndex).getFlashcard().getQuestionText() + " is now in your favourites");
                        }
                    }
                    break;
                } else if (string.equals("unstar")) {
                    if (flashcards.get(currentIndex).isStarred()) {
                        String unstarred = flashcards.get(currentIndex).getFlashcard().getQuestionText();
                        sessionViewModel.setStarred(flashcards.get(currentIndex).getFlashcard().getFlashcardID(), false);
                        flashcards.get(currentIndex).setStarred(false);

                        removeFilteredCard(currentIndex);
                        if (currentIndex >= flashcards.size()) currentIndex = 0;
                        updateStarredIcon();

                        if (flashcards.size() == 0) {
                            setTextWithAnimation(instructionsTextView, "");
                            setTextWithAnimation(questionTextView, "No more words available");
                            speak("No more words available. Please remove Filter");
                        } else {
                            speak(unstarred + " is out of your favourites");
                        }                    }
                    else {
                        speak(flashcards.get(currentIndex).getFlashcard().getQuestionText() + " was never in your favourites");
                    }
                    break;
                } else if (string.equals("repeat")) {
                    // Speaks only the word, without the 'Define the word' lead-in.
                    speak(flashcards.get(currentIndex).getFlashcard().getQuestionText());
                    break;
                } else if (string.equals("filter")) {
                    awaitingAnswer = false;
                    awaitingFilter = true;

                    speak("Which filter do you want to apply? ");
                    break;
                } else if (awaitingFilter && (string.equals("new") || string.equals("somewhat") || string.equals("unknown") || string.equals("known") || string.equals("starred"))) {
                    if (string.equals("somewhat")) {
                        sessionViewModel.setShowSomewhat(true);
                        sessionViewModel.setShowDontKnow(false);
                        sessionViewModel.setShowMastered(false);
                        sessionViewModel.setShowNew(false);
                        sessionViewModel.setStarredOnly(false);
                    } else if (string.equals("unknown")) {
                        sessionViewModel.setShowSomewhat(false);
                        sessionViewModel.setShowDontKnow(true);
                        sessionViewModel.setShowMastered(false);
                        sessionViewModel.setShowNew(false);
                        sessionViewModel.setStarredOnly(false);
                    } else if (string.equals("known")) {
                        sessionViewModel.setShowSomewhat(false);
                        sessionViewModel.setShowDontKnow(false);
                        sessionViewModel.setShowMastered(true);
                        sessionViewModel.setShowNew(false);
                        sessionViewModel.setStarredOnly(false);
                    } else if (string.equals("starred")) {
                        sessionViewModel.setShowSomewhat(true);
                        sessionViewModel.setShowDontKnow(true);
                        sessionViewModel.setShowMastered(true);
                        sessionViewModel.setShowNew(true);
                        sessionViewModel.setStarredOnly(true);
                    } else if (string.equals("new")) {
                        sessionViewModel.setShowSomewhat(false);
                        sessionViewModel.setShowDontKnow(false);
                        sessionViewModel.setShowMastered(false);
                        sessionViewModel.setShowNew(true);
                        sessionViewModel.setStarredOnly(false);
                    }
                    awaitingFilter = false;
                    // The stored card id is cleared to -1 before the list is fetched again, and
                    // the drill restarts at index 0 of the new list.
                    sessionViewModel.setCurrentCardId(-1);
                    flashcards = sessionViewModel.getRotatedCards();
                    currentIndex = 0;
                    showNextCard("");
                    updateFilterLabel();
                    break;
                } else if (string.equals("remove")) {
                    awaitingFilter = false;
                    sessionViewModel.setShowMastered(true);
                    sessionViewModel.setShowNew(true);
                    sessionViewModel.setShowDontKnow(true);
                    sessionViewModel.setShowSomewhat(true);
                    sessionViewModel.setShowMastered(true);
                    sessionViewModel.setStarredOnly(false);

                    sessionViewModel.setCurrentCardId(-1);
                    flashcards = sessionViewModel.getRotatedCards();
                    currentIndex = 0;
                    showNextCard("");
                    updateFilterLabel();
                    break;
                } else if (string.equals("shuffle")) {
                    // Shuffle also clears the stored card id and starts at the first card of the
                    // shuffled list; the filters and their label stay as they were.
                    sessionViewModel.setCurrentCardId(-1);
                    flashcards = sessionViewModel.shuffleCards();
                    currentIndex = 0;
                    showNextCard("");
                    break;
                } else if (string.equals("exit")) {
                    onBackPressed();
                    break;
                } else if (string.equals("pause")) {
                    // Pausing speaks nothing, so no utterance completes and listening does not
                    // restart until Continue is pressed.
                    sessionViewModel.setPaused(true);
                    updatePauseState();
                    break;
                }
            } else {
                // The same reset as 'remove' above; it is the only command accepted once the
                // filters have emptied the list.
                if (string.equals("remove")) {
                    awaitingFilter = false;
                    sessionViewModel.setShowMastered(true);
                    sessionViewModel.setShowNew(true);
                    sessionViewModel.setShowDontKnow(true);
                    sessionViewModel.setShowSomewhat(true);
                    sessionViewModel.setStarredOnly(false);

                    sessionViewModel.setCurrentCardId(-1);
                    flashcards = sessionViewModel.getRotatedCards();
                    currentIndex = 0;
                    showNextCard("");
                    updateFilterLabel();
                    break;
                }
            }
        }

        // x reaches matches.size() only when no alternative broke the loop, which includes an
        // empty list of alternatives.
        if (x == matches.size())
            speak("Command not found");
    }

    /**
     * The label is blank while paused. When all four level flags are on, the label shows only
     * 'starred' (if starred-only is set) or nothing. For example, with only isShowNew on, the
     * label reads "Filter: 'new'".
     */
    public void updateFilterLabel() {
        if (sessionViewModel.isPaused()) {
            setTextWithAnimation(filterTextView, "");
        } else {
            String filterText = "Filter:";

            // The order of the appends fixes the label text, with 'starred' placed between
            // 'somewhat' and 'unknown'. For example, don't-know plus starred-only reads "Filter:
            // 'starred' 'unknown'", and with no flag set the label is just "Filter:".
            if (sessionViewModel.isShowNew()) filterText += " 'new'";
            if (sessionViewModel.isShowMastered()) filterText += " 'known'";
            if (sessionViewModel.isShowSomewhat()) filterText += " 'somewhat'";
            if (sessionViewModel.isStarredOnly()) filterText += " 'starred'";
            if (sessionViewModel.isShowDontKnow()) filterText += " 'unknown'";

            if (sessionViewModel.isShowMastered() && sessionViewModel.isShowSomewhat() && sessionViewModel.isShowNew() && sessionViewModel.isShowDontKnow()) {
                if (sessionViewModel.isStarredOnly())
                    filterText = "Filter: 'starred'";
                else
                    filterText = "";
            }
            setTextWithAnimation(filterTextView, filterText);
        }
    }

    public void updateStarredIcon() {
        // When the list has cards, flashcards.get(currentIndex) is read, so currentIndex must
        // already be inside the list. The visibility checks below run a fade only when visibility
        // actually changes, so repeated calls do not replay the animation.
        if ((flashcards.size() == 0) || sessionViewModel.isPaused()) {
            if (starredStatusImage.getVisibility() == View.VISIBLE) {
                starredStatusImage.startAnimation(fadeOutAnimation);
                starredStatusImage.setVisibility(View.INVISIBLE);
            }
        } else {
            if (flashcards.get(currentIndex).isStarred()) {
                if (starredStatusImage.getVisibility() == View.INVISIBLE) {
                    starredStatusImage.startAnimation(fadeInAnimation);
                    starredStatusImage.setVisibility(View.VISIBLE);
                }
            } else {
                if (starredStatusImage.getVisibility() == View.VISIBLE) {
                    starredStatusImage.startAnimation(fadeOutAnimation);
                    starredStatusImage.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * QUEUE_FLUSH drops anything still being spoken, so each call replaces the current utterance.
     * The older overload passes an utterance id in its parameter map, which the progress listener
     * needs before it reports completion.
     */
    void speak(String str) {
        if (Build.VERSION.SDK_INT >= 21) {
            tts.speak(str, TextToSpeech.QUEUE_FLUSH, null, "");
        } else {
            HashMap<String, String> map = new HashMap<>();
            map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "UniqueID");
            tts.speak(str, TextToSpeech.QUEUE_FLUSH, map);
        }
    }

    /**
     * Utterance callbacks arrive off the main thread, so the restart is posted to it; the paused
     * check here is what keeps a paused session from listening.
     */
    private void restartListening() {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!sessionViewModel.isPaused()) {
                        speechRecognizer.startListening(recognizerIntent);
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    ///////////////////////////////////////////////////////////////
    /*                     BottomSheet Menu   */
    ///////////////////////////////////////////////////////////////

    private void setupBottomSheet() {
        bottomSheetView = findViewById(R.id.bottomSheet);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetView);
        bottomSheetBehavior.setPeekHeight(0);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        // Setting BottomSheet callbacks
        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View sheet, float slideOffset) {
            }

            @Override
            public void onStateChanged(View sheet, int newState) {
                // Any drag is turned into a full expand, so the sheet cannot be dragged shut; only
                // its close button or back collapses it.
                if (newState == BottomSheetBehavior.STATE_DRAGGING)
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        findViewById(R.id.closeButtonBottomSheet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED)
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });

        findViewById(R.id.verbalCommands).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the command list pauses the session first, so no new listening starts
                // while it is open; collapsing the sheet leaves the session paused until Continue.
                if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                    sessionViewModel.setPaused(true);
                    updatePauseState();
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });
    }


    /**
     * Turns recognizer callbacks into on-screen hints, wave levels and command handling; onResults
     * and onError are the two ways a listening turn ends.
     */
    protected class SpeechResultsListener implements RecognitionListener {

        /**
         * Each consecutive error while not paused raises errorCount. The first error prompts,
         * the second warns, and the third pauses. The spoken prompt restarts listening through
         * onDone, which is how the next error can come.
         */
        @Override
        public void onError(int error) {
            if (!sessionViewModel.isPaused()) {
                waveAnimator.setPRog(0f);
                subInstruction3.startAnimation(fadeOutAnimation);
                subInstruction3.setVisibility(View.INVISIBLE);
                subInstruction2.startAnimation(fadeOutAnimation);
                subInstruction2.setVisibility(View.INVISIBLE);

                sessionViewModel.setErrorCount(sessionViewModel.getErrorCount() + 1);
                if (sessionViewModel.getErrorCount() == 1) {
                    if (awaitingFilter) {
                        speak("Say a filter when you are ready");
                    } else {
                        if (awaitingAnswer)
                            speak("Tell me if you knew the answer when you are ready");
                        else
                            speak("Say Answer when you are ready");
                    }
                } else if (sessionViewModel.getErrorCount() == 2) {
                    speak("Pausing the session in three seconds.");
                } else if (sessionViewModel.getErrorCount() >= 2) {
                    sessionViewModel.setPaused(true);
                    updatePauseState();
                }
            } else {
                // While paused, only the hints are hidden and the error count is left alone.
                subInstruction3.startAnimation(fadeOutAnimation);
                subInstruction3.setVisibility(View.INVISIBLE);
                subInstruction2.startAnimation(fadeOutAnimation);
                subInstruction2.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onResults(Bundle bundle) {
            // Listening has ended, so the wave and hints are cleared before the command runs; the
            // command's own prompt restarts listening when it finishes.
            waveAnimator.setPRog(0f);
            waveFormView.startAnimation(fadeOutAnimation);
            waveFormView.setVisibility(View.INVISIBLE);
            subInstruction3.startAnimation(fadeOutAnimation);
            subInstruction3.setVisibility(View.INVISIBLE);
            subInstruction2.startAnimation(fadeOutAnimation);
            subInstruction2.setVisibility(View.INVISIBLE);
            sessionViewModel.setErrorCount(0);

            ArrayList<String> matches = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            handleVoiceCommands(matches);
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
            // Runs when the recognizer starts accepting speech; subInstruction2 names the words
            // accepted in the current state, and subInstruction1 is shown only while a grade is
            // awaited.
            if (waveFormView.getVisibility() == View.INVISIBLE) {
                waveFormView.startAnimation(fadeInAnimation);
                waveFormView.setVisibility(View.VISIBLE);
            }

            subInstruction3.startAnimation(fadeInAnimation);
            subInstruction3.setVisibility(View.VISIBLE);

            if (flashcards.size() == 0) {
                if (subInstruction1.getVisibility() == View.VISIBLE) {
                    subInstruction1.startAnimation(fadeOutAnimation);
                    subInstruction1.setVisibility(View.INVISIBLE);
                }

                subInstruction2.setText("Say 'Remove'");
                subInstruction2.startAnimation(fadeInAnimation);
                subInstruction2.setVisibility(View.VISIBLE);
            } else {
                if (awaitingAnswer) {
                    if (subInstruction1.getVisibility() == View.INVISIBLE) {
                        subInstruction1.startAnimation(fadeInAnimation);
                        subInstruction1.setVisibility(View.VISIBLE);
                    }
                    subInstruction2.setText("Say 'Yes', 'No' or 'Somewhat'");
                    subInstruction2.startAnimation(fadeInAnimation);
                    subInstruction2.setVisibility(View.VISIBLE);
                } else {
                    if (awaitingFilter) {
                        if (subInstruction1.getVisibility() == View.VISIBLE) {
                            subInstruction1.startAnimation(fadeOutAnimation);
                            subInstruction1.setVisibility(View.INVISIBLE);
                        }

                        subInstruction2.setText("'Known','Unknown','Somewhat' \n'Starred' or 'New' ");
                        subInstruction2.startAnimation(fadeInAnimation);
                        subInstruction2.setVisibility(View.VISIBLE);
                    } else {
                        if (subInstruction1.getVisibility() == View.VISIBLE) {
                            subInstruction1.startAnimation(fadeOutAnimation);
                            subInstruction1.setVisibility(View.INVISIBLE);
                        }

                        subInstruction2.setText("Next, say 'Answer'");
                        subInstruction2.startAnimation(fadeInAnimation);
                        subInstruction2.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(float rmsdB) {
            // abs treats negative and positive levels alike, and the result is mapped
            // exponentially. A level of 2 gives 20^(2/14.14), about 1.53; times 100 that is about
            // 153, and times 1.8 about 275 is passed to setPRog. A level of 0 gives 100, and 180
            // after scaling.
            float decibel = Math.abs(rmsdB);
            decibel = (float) Math.pow(20.0, decibel / 14.14) * 100.0F;
            waveAnimator.setPRog(decibel * 1.8f);
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    }
}
