/*
 * Runs one drill or lesson screen: it loads an action and its page list from AppDatabaseHelper,
 * builds a flat navigation list and page offsets, shows the pages in a ViewPager with a navigation
 * drawer, and, for action type 2 only, times each question with a MultiCountdownTimer. State that
 * must survive recreation (selections, timer values, review, completion and enabled flags, a
 * parked pager position) lives in DrillViewModel, while the flat position of the current question
 * is always derived as pageOffsets[currentPage] + itemOffset and drives progress, drawer
 * selection, bookmarks and the timer slot. onCreate depends on its order: the view model first,
 * then the layout, the action, the page list, the item list, the drawer, and last the timer, which
 * needs items and pageOffsets. Results come back from DrillResults through onActivityResult, and
 * leaving returns the action id and next-lesson flag to the caller.
 */
package com.zenlafen.gre.section_action.activities;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.util.Pair;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zenlafen.gre.R;
import com.zenlafen.gre.helpers.AppConfig;
import com.zenlafen.gre.helpers.IntercomHelper;
import com.zenlafen.gre.helpers.MultiCountdownTimer;
import com.zenlafen.gre.helpers.database.AppDatabaseHelper;
import com.zenlafen.gre.helpers.font.TextView.TextViewMuseo300;
import com.zenlafen.gre.helpers.font.TextView.TextViewMuseo500;
import com.zenlafen.gre.helpers.model.Action;
import com.zenlafen.gre.helpers.model.Answer;
import com.zenlafen.gre.helpers.model.Passage;
import com.zenlafen.gre.helpers.model.Question;
import com.zenlafen.gre.helpers.model.QuestionGroup;
import com.zenlafen.gre.section_drillResults.activities.DrillResults;

import app.drill.pager.DrillPagerAdapter;
import app.drill.pager.NavigationAdapter;
import app.belnofen.DrillDialog;
import app.belnofen.DrillViewModel;
import app.belnofen.LoadingDialog;
import app.belnofen.NavDrawerItem;
import app.belnofen.QuestionSelection;
import app.nav.listener.PositionListener;
import data.local.prefs.PreferenceStore;

import java.util.ArrayList;
import java.util.Locale;

public class ActionActivity extends AppCompatActivity {
    /**
     * Passed to setOffscreenPageLimit, so the ViewPager keeps one page on each side of the current
     * one alive.
     */
    private static int pageLimit = 1;
    public static int drillRequestCode = 1; // request code used when opening DrillResults

    /**
     * Loaded in loadActionFromIntent; its action type id selects the timer, toolbar buttons, item
     * labels, subtitle and exit flow throughout this class.
     */
    public Action action;
    public ViewPager pager;
    public DrillPagerAdapter pagerAdapter;
    private DrillViewModel viewModel;
    /**
     * Indexed by pager page: onPageSelected and the initial passage check read the entry at the
     * pager position.
     */
    ArrayList<Pair<Integer, Integer>> sectionItems; // Pairs of questionGroupId and section type
    /**
     * finishDialog is built once in showFinishDialog; exitDialog is reused by the exit,
     * next-lesson and info dialogs, so onDestroy only dismisses whichever was built last.
     */
    DrillDialog finishDialog, exitDialog;
    public int filterId = 1;
    /**
     * Obtained from getNextSessionIdx for this action and passed to every saveMcAnswer call, so
     * one visit's answers are stored under one session.
     */
    public int sessionIndex = -1;
    CardView passageCard;

    DrawerLayout drawerLayout;
    public NavigationAdapter navAdapter;

    TextView timerView;
    ProgressBar progressBar;
    MultiCountdownTimer actionTimer;

    /**
     * Entry p is the flat index of the first question on page p, and the last entry is the total
     * count. Example: pages with section types 1, 2 (3 questions), 1 give [0, 1, 4, 5] and a total
     * of 5.
     */
    ArrayList<Integer> pageOffsets = new ArrayList<>();
    /**
     * Position of the shown question inside the current page, set by setCurrentOffset or read back
     * from the adapter when a page is selected.
     */
    int itemOffset = 0;
    int currentPage = 0;
    /**
     * Flat navigation list; the same instance is handed to NavigationAdapter, so entries added
     * here appear in the drawer.
     */
    public ArrayList<NavDrawerItem> items = new ArrayList<>();

    public int totalQuestions = 0;
    public boolean nextLessonExists = false;
    public String nextLessonName = "";
    private boolean retakeDrill = false;
    public String headHtml = "";
    /**
     * Created once; updatePassageCard replaces its "passage" extra, so openPassage always launches
     * the passage of the page last shown.
     */
    private Intent passageIntent;

    /**
     * Overrides
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come first, because buildItemList, setupDrawer and setupTimer all read the view
        // model. ViewModelProviders returns the same instance after a configuration change, which
        // is how state survives rotation.
        initViewModel(savedInstanceState);

        setContentView(R.layout.activity_action);

        // Has to follow setContentView since it looks up the title view and progress bar.
        loadActionFromIntent();
        // Needs action; yields one (question group id, section type) pair per pager page.
        sectionItems = AppDatabaseHelper.getInstance(this).getActionItems(action);
        passageIntent = new Intent(getBaseContext(), PassageActivity.class);

        passageCard = findViewById(R.id.passage_card_view);
        passageCard.setOnClickListener(this::openPassage);

        // Starts hidden; the passage of a type 2 section is shown by the initial check in
        // setupViewPager or by onPageSelected.
        updatePassageCard(null);
        // Builds items, pageOffsets and totalQuestions; setupDrawer adapts items and setupTimer
        // sizes its slots by items.size(), so this call has to come before both.
        setupViewPager();
        setupDrawer();

        if (action.getActionTypeID() == 7) {
            viewModel.initAnswered(action.getActionID());
        }

        setupTimer();
        setupToolbarButtons();

        findViewById(R.id.toolbar_back).setOnClickListener(this::onBackClick);
        // Runs after setupTimer because for type 2 it calls actionTimer.stopAll, and setupTimer
        // assigns actionTimer on every type 2 path.
        restoreBelnoFen();

        // Only while the view model is still enabled; cancelling the dialog sets enabled to false,
        // so a recreated activity does not show it again.
        if ((action.getActionTypeID() == 2 || action.getActionTypeID() == 7 || action.getActionTypeID() == 6) && viewModel.isEnabled() && !viewModel.isReviewing())
            showFinishDialog();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Persists the current question's time before the timer is cancelled, then copies elapsed
        // times and running flags into the view model so the else branch of setupTimer can restore
        // them after recreation.
        saveTimerState();
        if (actionTimer != null) {
            actionTimer.cancel();
            viewModel.setElapsedTimes(actionTimer.getElapsedTimes());
            viewModel.setRunningFlags(actionTimer.getRunningFlags());
        }

        // The finish dialog is dismissed only while the view model is still enabled; once it was
        // cancelled, enabled is already false.
        if (viewModel.isEnabled() && finishDialog != null) {
            finishDialog.dismiss();
        }

        if (exitDialog != null) {
            exitDialog.dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The newest answer timestamp is forwarded to IntercomHelper only when the helper returns
        // a non-empty string.
        String timestamp = AppDatabaseHelper.getInstance(this.getApplicationContext()).getLatestTimestamp(false);
        if (!timestamp.isEmpty())
            IntercomHelper.setLastMcAnswered(timestamp);

        // Saves time, records in locked whether the current slot was running, marks the state as
        // restored, then pauses that slot; onResume reads these flags back.
        if (actionTimer != null) {
            saveTimerState();
            viewModel.setRestored(true);
            viewModel.setLocked(actionTimer.getRunningFlags().get(actionTimer.getCurrentIndex()));
            actionTimer.setRunning(actionTimer.getCurrentIndex(), false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // restored is cleared at once so only the first resume after a pause reapplies the saved
        // running flag.
        if (actionTimer != null && viewModel.isRestored()) {
            viewModel.setRestored(false);
            actionTimer.setRunning(actionTimer.getCurrentIndex(), viewModel.isLocked());
        }
    }

    /**
     * Handles the result from DrillResults: RESULT_OK jumps to the item picked there,
     * RESULT_CANCELED closes this activity and result code 1 retakes the drill.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == drillRequestCode) {
            if (resultCode == RESULT_OK) {
                // The extra is an index into items; it defaults to 0 when absent.
                int response = data.getIntExtra("response", 0);
                NavDrawerItem item = items.get(response);
                pager.setCurrentItem(item.getOuterPosition());

                // If the target page's fragment exists, its question is shown now. Otherwise the
                // position is parked in the view model and applied by the adapter's position
                // listener once that page reports.
                if (item.getInnerPosition() != -1 & (pagerAdapter.getFragmentAt(item.getOuterPosition()) != null)) {
                    pagerAdapter.goToQuestion(item.getOuterPosition(), item.getInnerPosition());
                } else {
                    viewModel.setPosition(new Pair<>(item.getOuterPosition(), item.getInnerPosition()));
                }

                restoreBelnoFen();
            } else if (resultCode == RESULT_CANCELED) {
                // RESULT_CANCELED from DrillResults closes this screen as well.
                finishActivity(requestCode);
                finish();
            } else if (resultCode == 1) {
                // Result code 1 means the user asked to take the drill again.
                retakeDrill();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Order matters: an open drawer is closed first, review mode goes back to DrillResults,
        // type 2 asks through the exit dialog, and every other type saves time and returns to the
        // caller.
        if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawers();
        } else if (viewModel.isReviewing()) {
            openDrillResults(true);
        } else {
            if (action.getActionTypeID() == 2) {
                showExitDialog(0);
            } else {
                saveTimerState();
                if (actionTimer != null) actionTimer.cancel();

                // The caller receives the action id and whether the next lesson should be opened.
                Intent intent = new Intent();
                intent.putExtra("actionID", action.getActionID());
                // openNextLesson is set by the next-lesson dialog in goToNextItem.
                intent.putExtra("openNextLesson", viewModel.openNextLesson);
                setResult(RESULT_OK, intent);

                super.onBackPressed();
            }
        }
    }

    /**
     * View lifecycle
     */
    private void loadActionFromIntent() {
        Intent intent = getIntent();
        // Defaults to 0 when the extra is missing.
        int actionGuid = intent.getIntExtra("actionID", 0);

        nextLessonExists = intent.getBooleanExtra("nextLessonExists", false);
        // getStringExtra returns null when the extra is absent, which replaces the empty default
        // of the field.
        nextLessonName = intent.getStringExtra("nextLessonName");
        intent.getIntExtra("nextActionID", -1);

        retakeDrill = intent.getBooleanExtra("retakeDrill", false);
        // Wraps the stored content styling in a head and style block that updatePassageCard
        // prefixes to passage HTML.
        headHtml = "<head><style>" +
                AppDatabaseHelper.getInstance(this)
                        .getContentStyling()
        + "</style></head>";
        action = AppDatabaseHelper.getInstance(this).getAction(actionGuid);
        filterId = intent.getIntExtra("filterID", 1);
        // Depends on the action loaded just above.
        sessionIndex = AppDatabaseHelper.getInstance(this).getNextSessionIdx(action.getActionID());
        ((TextViewMuseo500) findViewById(R.id.questionTitle)).setText(action.getActionName());

        progressBar = findViewById(R.id.progressBarLesson);

    }

    private void initViewModel(Bundle savedInstanceState) {
        viewModel = ViewModelProviders.of(this).get(DrillViewModel.class);
    }

    private void refreshProgress() {
        try {
            // One-based flat position. Example: pageOffsets [0, 1, 4], currentPage 1 and
            // itemOffset 2 give 0-based 3, so progress 4.
            int currentProgress = (pageOffsets.get(currentPage) + itemOffset + 1);

            if (progressBar != null) {
                // Progress is scaled by 100 to match setProgressMax, which lets the animation move
                // smoothly from the current value over 500 ms.
                ObjectAnimator animator = ObjectAnimator.ofInt(progressBar, "progress", progressBar.getProgress(), currentProgress * 100);
                animator.setDuration(500);
                animator.setInterpolator(new DecelerateInterpolator());
                animator.start();
            }

            // For types 6, 7 and 2 the bookmark icon is refreshed to match the favourite state of
            // the shown question.
            if (action.getActionTypeID() == 6 || action.getActionTypeID() == 7 || action.getActionTypeID() == 2) {
                final int select = items.get(pageOffsets.get(currentPage) + itemOffset).getQuestionId();

                ImageView starButton = findViewById(R.id.starButton);
                if (viewModel.isFavorited(select))
                    starButton.setImageResource(R.drawable.bookmark_white);
                else
                    starButton.setImageResource(R.drawable.bookmark_circled_white);
            }

            if (!items.isEmpty())
                items.get(pageOffsets.get(currentPage) + itemOffset).setSelected(true);
            scrollNavToCurrent();
            updateSubtitle(currentProgress);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setProgressMax(int maxValue) {
        // The maximum is scaled by 100 to match refreshProgress.
        if (progressBar != null)
            progressBar.setMax(maxValue * 100);
    }

    private void setupTimer() {
        timerView = findViewById(R.id.timer);

        // Only type 2 actions are timed; every other type hides the timer and its toggle.
        if (action.getActionTypeID() == 2) {
            if (!items.isEmpty()) {
                // One timer slot per navigation item; the listener writes the formatted time with
                // a leading minus sign.
                actionTimer = new MultiCountdownTimer(10, items.size(), false, new MultiCountdownTimer.TimeListener() {
                    @Override
                    public void onTimeUpdated(String time) {
                        timerView.setText(String.format("-%s", time));
                    }
                });

                // A null section list means this view model is new, so times and running flags are
                // built from the database; otherwise the values cached by a previous instance are
                // reused.
                if (viewModel.getSections() == null) {
                    ArrayList<QuestionGroup> sections = AppDatabaseHelper.getInstance(getApplicationContext()).getQgroupsForAction(action.getActionID());
                    ArrayList<ArrayList<Question>> questions = new ArrayList<>();
                    for (int i = 0; i < sections.size(); i++) {
                        questions.add(AppDatabaseHelper.getInstance(getApplicationContext()).getQuestionsForQgroup(sections.get(i).getQuestionGroupID()));
                    }

                    for (int i = 0; i < sections.size(); i++) {
                        for (int j = 0; j < questions.get(i).size(); j++) {
                            long cumulativeTime = AppDatabaseHelper.getInstance(getApplicationContext()).getAnsweredTime(action.getActionID(), sections.get(i).getQuestionGroupID(), questions.get(i).get(j).getQuestionID());

                            // A stored time of -1 means nothing was recorded, so the slot starts
                            // at 0.
                            if (cumulativeTime == -1)
                                cumulativeTime = 0;
                            // The slot is pageOffsets[i] + j, which treats section i as page i.
                            // Example: with pageOffsets [0, 2, 5], question 1 of section 1 goes to
                            // slot 3.
                            actionTimer.setElapsedTime(pageOffsets.get(i) + j, cumulativeTime);
                            final QuestionSelection item = findAnswer(sections.get(i).getQuestionGroupID(), questions.get(i).get(j).getQuestionID());
                            // A question with a stored selection runs its timer only while that
                            // selection is not submitted; questions without one keep the timer's
                            // initial flag.
                            if (item != null)
                                actionTimer.setRunning(pageOffsets.get(i) + j, !item.isSubmitted());
                        }
                    }

                    // Cached so recreation skips the database and so saveTimerState can map a
                    // timer slot back to section and question ids.
                    viewModel.setSections(sections);
                    viewModel.setGroups(questions);
                    viewModel.setElapsedTimes(actionTimer.getElapsedTimes());
                    viewModel.setRunningFlags(actionTimer.getRunningFlags());
                    viewModel.setTimerShown(true);
                } else {
                    actionTimer.setElapsedTimes(viewModel.getElapsedTimes());
                    actionTimer.setRunningFlags(viewModel.getRunningFlags());
                }

                // While the view model is still enabled the finish dialog is pending, and its
                // cancel listener starts the timer instead.
                if (!viewModel.isEnabled()) {
                    saveTimerState();
                    actionTimer.start();
                }
            } else {
                // A timer with no slots keeps actionTimer non-null for the code that calls it
                // directly.
                actionTimer = new MultiCountdownTimer(0, 0, false, null);
            }
            // The visibility toggle is wired for type 2 only.
            findViewById(R.id.hide).setOnClickListener(view -> toggleTimer(view));
            // timerShown mirrors whether the timer is visible (see toggleTimer). This click hides it
            // again after recreation if the user had hidden it.
            if (!viewModel.isTimerShown())
                findViewById(R.id.hide).performClick();
        } else {
            // Timer and toggle are hidden for every other action type.
            timerView.setVisibility(View.GONE);
            findViewById(R.id.hide).setVisibility(View.GONE);
        }
    }

    private void restoreBelnoFen() {
        if (action.getActionTypeID() == 2) {
            // When checkAnswer reports the drill as done, all slots are stopped, the view model is
            // disabled and the state is saved. DrillResults opens only once, since completed is
            // then set and survives recreation.
            if (viewModel.checkAnswer(action, retakeDrill)) {
                actionTimer.stopAll();
                viewModel.setRunningFlags(actionTimer.getRunningFlags());
                viewModel.setEnabled(false);
                saveTimerState();

                actionTimer.start();
                if (!viewModel.isCompleted()) {
                    openDrillResults(false);
                    viewModel.setCompleted(true);
                }
            }

            // In review mode the exit label is hidden, the title and back icon change, the back
            // button goes through onBackPressed (which reopens DrillResults while reviewing), and
            // the adapter resets its question states.
            if (viewModel.isReviewing()) {
                ((TextView) findViewById(R.id.textViewExit)).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.questionTitle)).setText(R.string.drill_review);
                ((ImageView) findViewById(R.id.imageViewExit)).setImageResource(R.drawable.back_purple);
                ((LinearLayout) findViewById(R.id.toolbar_back)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressed();
                    }
                });

                pagerAdapter.resetQuestionStates();
            }
        }
    }

    private void setupDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);
        RecyclerView navList = findViewById(R.id.navList);
        navList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        // The adapter shares items and the view model with this activity.
        navList.setAdapter(navAdapter =  new NavigationAdapter(this, items, viewModel));

        findViewById(R.id.open_drawer).setOnClickListener(this::openDrawer);
        findViewById(R.id.close_drawer).setOnClickListener(this::closeDrawer);
        // Drawer clicks switch pages through onNavItemClick; the first entry starts selected.
        navAdapter.setListener(this::onNavItemClick);
        navAdapter.setSelectedPosition(0);
    }

    private void setupViewPager() {
        pager = findViewById(R.id.action_type_2_pager_container);
        pager.setVisibility(View.VISIBLE);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int position) {

            }

            @Override
            public void onPageSelected(int position) {
                // currentPage must be set before refreshProgress and saveTimerState, which both
                // derive the flat position from it.
                currentPage = position;

                try {
                    // Pages whose section type is 2 carry a passage, which is loaded for the card;
                    // other pages hide it.
                    if (sectionItems.get(position).second == 2) {
                        updatePassageCard(AppDatabaseHelper.getInstance(ActionActivity.this).getPassageForQgroup(sectionItems.get(position).first));
                    } else updatePassageCard(null);
                    // Restores the question position the adapter keeps for this page; on any error
                    // it falls back to 0.
                    itemOffset = pagerAdapter.getQuestionGroupState(position);
                } catch (Exception ex) {
                    itemOffset = 0;
                    ex.printStackTrace();
                }
                refreshProgress();
                // saveTimerState stores time for the slot still selected in the timer (the
                // previous question), then selects the new flat position, so it must follow the
                // updates above.
                saveTimerState();
            }
        });

        pager.setOffscreenPageLimit(pageLimit);
        String updatedInfo = "";
        // buildItemList also fills pageOffsets and items, which the adapter, timer and drawer use
        // later.
        totalQuestions = buildItemList(sectionItems);
        if (totalQuestions > 1) {
            updatedInfo = String.format(Locale.ENGLISH, "%d examples", totalQuestions);
        } else {
            findViewById(R.id.questionSubtitle).setVisibility(View.GONE);
        }
        ((TextViewMuseo300) findViewById(R.id.questionSubtitle)).setText(updatedInfo);
        setProgressMax(totalQuestions);
        refreshProgress();

        // When a page reports its position, a parked position for that page (set by
        // onActivityResult while the fragment did not exist) is applied and cleared; any exception
        // is ignored.
        pagerAdapter = new DrillPagerAdapter(getSupportFragmentManager(), new DrillPagerAdapter.GroupPositionListener() {
            @Override
            public void onPositionSelected(int page) {
                try {
                    if (viewModel.isDirty() && viewModel.getPosition().first == page) {
                        Pair<Integer, Integer> updateItem = viewModel.getPosition();
                        pager.setCurrentItem(updateItem.first);
                        pagerAdapter.goToQuestion(updateItem.first, updateItem.second);
                        viewModel.clearDirty();
                    }
                } catch (Exception ex) {
                }
            }
        });
        // The adapter gets the same page list and action type that buildItemList used, so pages
        // and offsets line up.
        pagerAdapter.setItems(sectionItems, action.getActionTypeID());
        pager.setAdapter(pagerAdapter);
        // The listener above handles later page changes; the passage card for the page shown first
        // is set here.
        try {
            if (pager != null && pager.getAdapter() != null)
                if (sectionItems.get(pager.getCurrentItem()).second == 2) {
                    updatePassageCard(AppDatabaseHelper.getInstance(this).getPassageForQgroup(sectionItems.get(pager.getCurrentItem()).first));
                }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private int buildItemList(ArrayList<Pair<Integer, Integer>> items) {
        // Starts over with 0, the flat index of the first page; each section appends the index
        // where the next page starts.
        pageOffsets = new ArrayList<>();
        pageOffsets.add(0);

        ArrayList<String> lessonNames = null;
        // Only type 5 actions get lesson headers: a header item (view type 0, no question) is
        // added before section i when a name exists for i and the section is not type 2.
        if (action.getActionTypeID() == 5) {
            lessonNames = AppDatabaseHelper.getInstance(this).getLessonNames(action.getActionID());
        }

        int lessonId = 0;
        int counter = 0;
        for (int i = 0; i < items.size(); i++) {

            if (lessonNames != null && i < lessonNames.size() && items.get(i).second != 2) {

                NavDrawerItem header = new NavDrawerItem(0, i, 0, lessonNames.get(i), lessonId, -1, -1);
                this.items.add(header);
                lessonId++;
            }
            // Section types 1, 3 and 4 take one flat slot each; type 2 takes one slot per
            // question.
            if (items.get(i).second == 1) {
                pageOffsets.add(pageOffsets.get(i) + 1);

            } else if (items.get(i).second == 2) {
                ArrayList<Question> questions = AppDatabaseHelper.getInstance(this).getQuestionsForQgroup(items.get(i).first);
                pageOffsets.add(pageOffsets.get(i) + questions.size());

                try {
                    // Numbering restarts unless the previous section is also type 2, so
                    // back-to-back question groups count on. For i = 0 the lookup throws and the
                    // catch resets the counter as well.
                    if (items.get(i - 1).second != 2)
                        counter = 0;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    counter = 0;
                }

                // Inner position of each question inside its group, used later by goToQuestion.
                int page = 0;

                for (Question question : questions) {
                    // Types 2 and 6 add "Question n" items with view type 2, type 5 adds "Example
                    // n" items with view type 1, and other types add no items. Example: groups of
                    // 2 and 3 questions in a row are labelled Question 1 to 5.
                    if (action.getActionTypeID() == 2 || action.getActionTypeID() == 6) {
                        this.items.add(new NavDrawerItem(page++, i, 2, "Question " + (++counter), lessonId++,
                                question.getQuestionID(), items.get(i).first));

                    } else if (action.getActionTypeID() == 5) {
                        this.items.add(new NavDrawerItem(page++, i, 1, "Example " + (++counter), lessonId++,
                                question.getQuestionID(), items.get(i).first));
                    }

                    // Saved selections are read back only on the first build for this view model
                    // and never on a retake. setAnswersLoaded(true) below keeps a recreated activity
                    // from recording them twice.
                    if (!viewModel.isAnswersLoaded() && !retakeDrill) {
                        // Each saved selection is replayed through recordAnswer as submitted, with
                        // multiple selection when the answer type is 2.
                        ArrayList<Pair<Integer, String>> answers = (AppDatabaseHelper.getInstance(this).getSelectedAnswers(action.getActionID(), items.get(i).first, question.getQuestionID()));
                        for (Pair<Integer, String> answer : answers) {
                            this.recordAnswer(items.get(i).first, question.getQuestionID(), answer.first, -1,
                                    question.getAnswerTypeID() == 2, true, answer.second, question.getAnswerTypeID());
                        }
                    }
                }
            } else if (items.get(i).second == 3) {
                pageOffsets.add(pageOffsets.get(i) + 1);
            } else if (items.get(i).second == 4) {
                pageOffsets.add(pageOffsets.get(i) + 1);
            } else if (items.get(i).second == 7) {
                // Section type 7 pulls every question of every group of the action, one slot and
                // one "Not encountered" item each, and break then ends the loop, so later sections
                // are not read.
                ArrayList<QuestionGroup> sections = AppDatabaseHelper.getInstance(this).getQgroupsForAction(action.getActionID());
                int index = 0;
                for (int j = 0; j < sections.size(); j++) {
                    ArrayList<Question> questions = AppDatabaseHelper.getInstance(getApplication()).getQuestionsForQgroup(sections.get(j).getQuestionGroupID());

                    for (Question question : questions) {
                        pageOffsets.add(pageOffsets.get(index) + 1);
                        this.items.add(new NavDrawerItem(0, index, 2, "Not encountered", lessonId++,
                                question.getQuestionID(), sections.get(j).getQuestionGroupID()));
                        index++;
                    }
                }
                break;
            }

            // label items as "Example" unless they sit next to other example items
            if (this.items.size() > 0) {
                // The last item is never relabelled. The first is relabelled when the second is
                // not view type 1; others when neither neighbour's text contains "Example",
                // counting labels set earlier in the same pass. This runs after each section over
                // all items so far.
                for (int j = 0; j < this.items.size() - 1; j++) {
                    if (j == 0 && this.items.get(j+1).getViewType() != 1) {
                        this.items.get(j).setText("Example");
                    } else if (j > 0 && !this.items.get(j-1).getText().contains("Example") && !this.items.get(j+1).getText().contains("Example")) {
                        this.items.get(j).setText("Example");
                    }
                }
            }

        }

        // Favourites and stored answers load once per view model; type 7 and retakes skip
        // restoring answers.
        if (!viewModel.isAnswersLoaded()) {
            viewModel.loadFavorites();

            if (action.getActionTypeID() != 7 && !retakeDrill) viewModel.restoreAnswers(action.getActionID());
        }

        viewModel.setAnswersLoaded(true);

        // The last offset is the total number of flat slots, stored as totalQuestions.
        return pageOffsets.get(pageOffsets.size() - 1);
    }

    private void openDrawer(View view) {
        drawerLayout.openDrawer(GravityCompat.END);
    }

    private void closeDrawer(View view) {
        drawerLayout.closeDrawers();
    }

    private void onNavItemClick(NavDrawerItem item) {
        pager.setCurrentItem(item.getOuterPosition());
        // An inner position of -1 marks an item with no question inside the page, so only the page
        // changes.
        if (item.getInnerPosition() != -1)
            pagerAdapter.goToQuestion(item.getOuterPosition(), item.getInnerPosition());


        drawerLayout.closeDrawers();
    }

    private void openPassage(View view) {
        // Replaces the unread_passage colour that updatePassageCard set, before opening the
        // passage screen.
        passageCard.setCardBackgroundColor(getResources().getColor(R.color.white));
        startActivity(passageIntent);
        overridePendingTransition(R.anim.slide_in_up_short, R.anim.fade_out_short);
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    private void toggleTimer(View view) {
        if (timerView.getVisibility() == View.VISIBLE) {
            timerView.setVisibility(View.GONE);
            ((TextView) view).setText(R.string.show);
            viewModel.setTimerShown(false);
        } else {
            timerView.setVisibility(View.VISIBLE);
            ((TextView) view).setText(R.string.hide);
            viewModel.setTimerShown(true);
        }
        // Persists the timer after the toggle, which also reselects the current slot.
        saveTimerState();
    }

    private void openDrillResults(Boolean isBackPress) {
        // Marks review mode before leaving, so back and restoreBelnoFen treat the drill as
        // reviewed on return.
        viewModel.setReviewing(true);
        Intent intent = new Intent(this, DrillResults.class);
        intent.putExtra("actionID", action.getActionID());
        // DrillResults receives the elapsed time of every slot along with the action id and name.
        intent.putExtra("timeList", actionTimer.getElapsedTimes());
        intent.putExtra("subHeadString", action.getActionName());
        startActivityForResult(intent, drillRequestCode);
        // A back press fades in and slides out to the right; otherwise results slide up over a
        // fade.
        overridePendingTransition(isBackPress ? android.R.anim.fade_in : R.anim.slide_in_up, isBackPress ? R.anim.slide_right_out : android.R.anim.fade_out);
    }

    /**
     * Helpers
     */
    public void showLoadingDialog() {
        Dialog dialog = new LoadingDialog(this);
        // Transparent background and full-screen size; the size is set after show so it applies to
        // the created window.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void showFinishDialog() {
        // Uses the first question group of the action, so the action must have at least one; type
        // 2 passes -1 instead of this id.
        int section = AppDatabaseHelper.getInstance(getApplication()).getQgroupsForAction(action.getActionID()).get(0).getQuestionGroupID();
        finishDialog = new DrillDialog(this, true, true, items.size(), nextLessonExists, nextLessonName, 1, action.getActionTypeID() == 2 ? -1 : section);
        finishDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        finishDialog.setListener(new PositionListener() {
            @Override
            public void onPositionSelected(int position) {
                // Option 0 cancels the dialog, which runs the cancel listener below.
                if (position == 0) {
                    finishDialog.cancel();
                }
            }
        });
        finishDialog.show();
        finishDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        finishDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Cancelling leaves the enabled state, saves the current slot and starts the
                // timer; setupTimer skips its own start while enabled is true.
                viewModel.setEnabled(false);
                saveTimerState();
                if (actionTimer != null) actionTimer.start();
            }
        });
    }

    public void retakeDrill() {
        // Stored question times are reset before the caller is told to retake, so the new attempt
        // starts from zero.
        AppDatabaseHelper.getInstance(getApplicationContext()).resetAnsweredTime(action.getActionID());
        Intent data = new Intent();
        data.putExtra("actionID", action.getActionID());
        data.putExtra("retakeDrill", true);
        setResult(RESULT_OK, data);
        // Also closes DrillResults if it is still open under this request code.
        finishActivity(drillRequestCode);
        finish();
    }

    public void saveAnswers() {
        int actionId = action.getActionID();

        for (int i = 0; i < viewModel.getItems().size(); i++) {
            int questionId = viewModel.getItems().get(i).getQuestionId();
            int sectionId = viewModel.getItems().get(i).getQuestionGroupId();
            String text = viewModel.getItems().get(i).getText();
            Question question = AppDatabaseHelper.getInstance(this).getQuestion(questionId);

            // Answer types 1, 2 and 7 store each selected id with empty text; other types store
            // the typed text, if not blank, with the index from findChoiceIndex.
            if (question.getAnswerTypeID() == 1 || question.getAnswerTypeID() == 2 || question.getAnswerTypeID() == 7) {
                for (int answer : viewModel.getItems().get(i).getSelectedIds()) {
                    AppDatabaseHelper.getInstance(this).saveMcAnswer(actionId, sectionId, question.getQuestionID(), sessionIndex, answer, "");

                }
            } else {
                if (text.trim().length() > 0) {
                    final int index = findChoiceIndex(text, questionId);
                    AppDatabaseHelper.getInstance(this).saveMcAnswer(actionId, sectionId, question.getQuestionID(), sessionIndex, index, text);
                }
            }
        }
    }

    public void recordAnswer(int questionGroupID, int questionID, int answerID, int subAnswerID, boolean multiple, boolean submitted, String answer, int answerTypeID) {
        // A probe built from the group and question ids with -1 answer ids finds an existing
        // selection, which then toggles the given answer; otherwise a new selection is added with
        // an answer group one above the stored maximum.
        if (viewModel.containsItem(new QuestionSelection(questionGroupID, questionID, -1, -1, false, answer))) {
            viewModel.getItem(viewModel.indexOfItem(new QuestionSelection(questionGroupID, questionID, -1, -1, false, answer)))
                    .toggleSelection(answerID, subAnswerID, answer);
        } else {
            int answerGroup = AppDatabaseHelper.getInstance(getApplication()).getMaxAnswerGroup(questionID) + 1;
            QuestionSelection detail = new QuestionSelection(
                    questionGroupID,
                    questionID,
                    answerID,
                    subAnswerID,
                    multiple,
                    submitted,
                    answer,
                    answerGroup,
                    answerTypeID);
            viewModel.addItem(detail);
        }
        // Keeps the drawer highlight on the current flat position after an answer changes.
        scrollNavToCurrent();
    }

    public void scrollNavToCurrent() {
        try {
            // Any failure, such as an offset not yet built, is ignored.
            navAdapter.setSelectedPosition(pageOffsets.get(currentPage) + itemOffset);
        } catch(Exception ignored) { }
    }

    public void updatePassageCard(Passage passage) {
        // The card shows only for a non-null passage on a device in portrait whose device_type is
        // not "and_tab"; otherwise it is hidden.
        if (passage != null && !getResources().getBoolean(R.bool.is_landscape) && !getResources().getString(R.string.device_type).equals("and_tab")) {
            passageCard.setCardBackgroundColor(getResources().getColor(R.color.unread_passage));
            // The loading dialog shows at most once: the preference flag is turned off and
            // retryable cleared before it appears.
            if (viewModel.isRetryable()) {
                PreferenceStore preferenceStore = new PreferenceStore(this);
                if (preferenceStore.getBoolean(AppConfig.SHOW_LOADING_DIALOG, true)) {
                    preferenceStore.putBoolean(AppConfig.SHOW_LOADING_DIALOG, false);
                    viewModel.setRetryable(false);
                    showLoadingDialog();
                }
            }
            passageIntent.putExtra("passage", passage.formatWithPrefix(headHtml));
            passageCard.setVisibility(View.VISIBLE);
        } else {
            passageCard.setVisibility(View.GONE);
        }
    }

    public void updateSubtitle(int questionCount) {
        // Type 5 shows the current item's label; types 2, 6 and 7 show position over total, for
        // example "4/10 questions".
        if (action.getActionTypeID() == 5 && !items.isEmpty()) {
            ((TextView) findViewById(R.id.questionSubtitle)).setText(items.get(pageOffsets.get(currentPage) + itemOffset).getText());
        } else if (action.getActionTypeID() == 2 || action.getActionTypeID() == 6 || action.getActionTypeID() == 7) {
            ((TextView) findViewById(R.id.questionSubtitle)).setText(String.format(Locale.getDefault(), "%d/%d questions", questionCount, totalQuestions));
        }
    }

    public void setupToolbarButtons() {
        // The info button is offered for types 7 and 6.
        if (action.getActionTypeID() == 7 || action.getActionTypeID() == 6) {
            findViewById(R.id.infoButton).setVisibility(View.VISIBLE);
            findViewById(R.id.infoButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showInfoDialog();
                }
            });
        }
        // Type 1 hides the drawer button and locks the drawer closed.
        if (action.getActionTypeID() == 1) {
            findViewById(R.id.open_drawer).setVisibility(View.GONE);
            ((DrawerLayout) findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        // Types 7, 6 and 2 get the bookmark button, matching the types whose icon refreshProgress
        // updates.
        if (action.getActionTypeID() == 7 || action.getActionTypeID() == 6 || action.getActionTypeID() == 2) {
            findViewById(R.id.starButton).setVisibility(View.VISIBLE);
            findViewById(R.id.starButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Bookmarks are keyed by the question id of the item shown.
                        final int select = items.get(pageOffsets.get(currentPage) + itemOffset).getQuestionId();

                        ImageView starButton = findViewById(R.id.starButton);
                        // Toggles the favourite and sets the icon from the new state rather than
                        // from the old one.
                        viewModel.setFavorited(select, !viewModel.isFavorited(select));
                        starButton.setImageResource(viewModel.isFavorited(select) ? R.drawable.bookmark_white : R.drawable.bookmark_circled_white);
                        scrollNavToCurrent();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    public void navigateToSavedPosition(int oldPageOffset, int itemOffset) {
        // Does nothing unless a position was parked, it is marked dirty and its page equals
        // oldPageOffset.
        if (viewModel.getPosition() != null) {
            Pair<Integer, Integer> pos = viewModel.getPosition();

            if (viewModel.isDirty() && pos.first == oldPageOffset) {
                pager.setCurrentItem(pos.first);
                try {
                    pagerAdapter.goToQuestion(pos.first, pos.second);
                    viewModel.clearDirty();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // A second goToQuestion runs when the parked inner position equals the given
                // itemOffset.
                if (pos.second == itemOffset) {
                    pagerAdapter.goToQuestion(pos.first, pos.second);
                    viewModel.clearDirty();
                }
            }
        }
    }

    public void saveTimerState() {
        try {
            if (actionTimer != null) {
                // The slot still selected in the timer, which may be the question the user has
                // just left.
                int index = actionTimer.getCurrentIndex();
                int sectionIndex = 0;
                if (action.getActionTypeID() == 2) {
                    // For type 2 the item's outer position picks the section and its inner
                    // position the question; other types use section 0 and the outer position.
                    // Example: an item with outer 1 and inner 2 maps to the third question of the
                    // second section.
                    sectionIndex = items.get(index).getOuterPosition();
                }
                int questionIndex = action.getActionTypeID() == 2 ? items.get(index).getInnerPosition() : items.get(index).getOuterPosition();
                int sectionId = viewModel.getSections().get(sectionIndex).getQuestionGroupID();
                int questionId = viewModel.getGroups().get(sectionIndex).get(questionIndex).getQuestionID();

                // Time is written only while that slot is running, so stopped or submitted
                // questions keep their stored time.
                if (actionTimer.getRunningFlags().get(actionTimer.getCurrentIndex()))
                    AppDatabaseHelper.getInstance(getApplicationContext()).saveMcTime(action.getActionID(), sectionId, questionId, actionTimer.getElapsedTime(index));

                // Moves the timer to the current flat position after the old slot has been saved.
                actionTimer.selectIndex(pageOffsets.get(currentPage) + itemOffset);
            }
        } catch (Exception ex) {
            // Any failure, such as sections not yet cached, is printed and nothing is saved.
            ex.printStackTrace();
        }
    }

    public int findChoiceIndex(String choice, int questionId) {
        ArrayList<ArrayList<Answer>> choices = AppDatabaseHelper.getInstance(this).getAnswerGroups(questionId);

        // 255 is returned when the question has no answer groups or no match.
        if (choices.size() == 0) return 255;
        final String match = choice.trim();

        // Only the first answer group is searched, and only correct answers whose formatted
        // description equals the trimmed text match. Example: text " 4 " matches a correct answer
        // at position 1 with description "4" and returns 1.
        for (int i = 0; i < choices.get(0).size(); i++) {
            if (choices.get(0).get(i).isCorrectAnswer() &&
                    match.equals(choices.get(0).get(i).getFormattedDescription())) {
                return i;
            }
        }

        return 255;
    }

    public QuestionSelection findAnswer(int questionGroupID, int questionID) {
        // Looks up the selection with a probe of the two ids and empty answer; -1 means none
        // exists.
        int index = viewModel.indexOfItem(new QuestionSelection(questionGroupID, questionID, -1, -1, false, ""));

        return index == -1? null : viewModel.getItem(index);
    }

    public void setCurrentOffset(int offset) {
        // Called when the question inside the current page changes; progress refreshes first and
        // saveTimerState then stores the old slot and selects the new one.
        itemOffset = offset;
        refreshProgress();
        saveTimerState();

    }

    public void showExitDialog(int resultType) {
        // No exit dialog while reviewing.
        if (viewModel.isReviewing())
            return;
        // With nothing selected the screen closes at once after saving the timer.
        if (viewModel.getItems().isEmpty() || viewModel.allItemsEmpty()) {
            saveTimerState();
            if (actionTimer != null) actionTimer.cancel();
            finish();
            return;
        }

        exitDialog = new DrillDialog(this, true, false, 20, nextLessonExists, nextLessonName, resultType, -1);
        exitDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        exitDialog.setListener(new PositionListener() {
            @Override
            public void onPositionSelected(int position) {
                // Option 0 stays, 1 saves the timer and leaves, 2 stops all slots, saves answers
                // and opens DrillResults.
                switch (position) {
                    case 0 : exitDialog.dismiss();
                        break;
                    case 1 : exitDialog.dismiss();
                        saveTimerState();
                        if (actionTimer != null) actionTimer.cancel();
                        finish();
                        break;
                    case 2 :
                        exitDialog.dismiss();

                        if (actionTimer != null) {
                            saveTimerState();
                            actionTimer.stopAll();
                            actionTimer.cancel();
                        }
                        saveAnswers();
                        openDrillResults(false);
                        break;
                }
            }
        });
        exitDialog.show();
        exitDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Advances only when the current group has no next question. On the last page, type 2 opens
     * the exit dialog with type 1 when every question has a selection and type 3 otherwise. Other
     * types offer the next lesson.
     */
    public void goToNextItem() {
        // True when the adapter moved to the next question inside the current page; otherwise the
        // pager moves on or the last page's dialog opens.
        boolean movedWithinGroup = pagerAdapter.goToNextQuestion(pager.getCurrentItem());
        boolean exitDialogShown = false;

        if (!movedWithinGroup) {
            if (pager.getCurrentItem() < pagerAdapter.getCount() - 1) {
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            } else {
                if (action.getActionTypeID() == 2) {
                    // As many selections as questions gives dialog type 1, fewer gives type 3.
                    if (viewModel.getItems().size() == totalQuestions) {
                        showExitDialog(1);
                    } else {
                        showExitDialog(3);
                    }
                    exitDialogShown = true;
                } else {
                    // Option 0 leaves, 1 stays, and 2 leaves with openNextLesson set.
                    final int exitResultCode = 1;
                    exitDialog = new DrillDialog(this, false, false, 20, nextLessonExists, nextLessonName, exitResultCode, -1);
                    exitDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    exitDialog.setListener(new PositionListener() {
                        @Override
                        public void onPositionSelected(int position) {
                            switch (position) {
                                case 0 : onBackPressed();
                                    break;
                                case 1 : exitDialog.dismiss();
                                    break;
                                // openNextLesson becomes the extra of that name in onBackPressed.
                                case 2 : viewModel.openNextLesson = true;
                                    onBackPressed();
                                    break;
                            }
                        }
                    });
                    exitDialog.show();
                    exitDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                }
            }
        }
        // every question has an answer and no exit dialog was opened above
        if ((viewModel.getItems().size() == totalQuestions) && action.getActionTypeID() == 2 && !exitDialogShown) {
            // Reached when the pager or the group advanced while every question already has a
            // selection.
            showExitDialog(2);
        }
    }

    /**
     * Shows the info dialog for the selected navigation item.
     */
    public void showInfoDialog() {
        // The question group of the selected navigation item is passed as the section. Unlike the
        // other dialogs, its height wraps its content.
        int section = items.get(navAdapter.getSelectedPosition()).getQuestionGroupId();
        // Passes the question group id of the drawer item currently selected.
        exitDialog = new DrillDialog(this, true, true, items.size(), nextLessonExists, nextLessonName, 1, section);
        exitDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        exitDialog.setListener(new PositionListener() {
            @Override
            public void onPositionSelected(int position) {
                if (position == 0) {
                    exitDialog.dismiss();
                }
            }
        });
        exitDialog.show();
        // Full width, but its height wraps the content.
        exitDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }
}
