/*
 * Shows one deck of flashcards as a swipe stack, lets the user narrow it by response status and by
 * star, and hands off to a hands-free mode that needs the microphone. onCreate asks the view model
 * to fetch the deck, and when its live data delivers a list, onCardsLoaded builds the stack
 * through reloadCards, which takes the subset that filterCards returns for the static filter
 * flags. Each filter tap flips flags, redraws the sheet through updateFilterUi and rebuilds the
 * stack, while the per-card listener writes star and response changes to the view model and
 * refreshes counts and the progress bars through updateCounts. The hands-free round trip sends the
 * flags and the top card's id out, reads them back in onActivityResult, reloads the list and
 * rotates the stack to that card in onFilteredCardsLoaded. onDestroy parks the flags, top card and
 * list in the view model so a recreated activity can rebuild without a new load.
 */
package com.zenlafen.gre.section_flashcard.activities;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import app.belnofen.DrillDialog;
import app.nav.listener.PositionListener;
import app.player.listener.PlaybackListener;
import app.flashcard.CardListViewModel;
import app.flashcard.FilterDialog;
import app.flashcard.LocalFlashcard;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.mindorks.placeholderview.SwipeDecor;
import com.mindorks.placeholderview.SwipePlaceHolderView;
import com.mindorks.placeholderview.SwipeViewBuilder;
import com.zenlafen.gre.R;
import com.zenlafen.gre.helpers.CustomViews.ProgressBarGroup;
import com.zenlafen.gre.helpers.IntercomHelper;
import com.zenlafen.gre.helpers.database.AppDatabaseHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class FlashcardActivity extends AppCompatActivity {

    /**
     * These are the status codes from LocalFlashcard.getResponse(). updateCounts tests them in an
     * if-else chain, so a card counts under at most one status. Any other value counts only toward
     * the total.
     */
    private static int DONT_KNOW_STATUS = 2;
    private static int SOMEWHAT_KNOW_STATUS = 3;
    private static int MASTERED_STATUS = 1;
    private static int NEW_CARD_STATUS = 0;

    /**
     * Tags the hands-free launch; onActivityResult acts only on results carrying this code and
     * reads the filter flags and the top flashcard id back from that result's extras.
     */
    private static int FILTER_REQUEST_CODE = 1;

    /**
     * Matched in onRequestPermissionsResult so that only the microphone request made by
     * requestAudioPermission leads to hands-free mode or to one of the denial dialogs.
     */
    private static int PERMISSION_REQUEST_CODE = 2;

    /**
     * Shows the size of the current stack, cardList, not the deck total; reloadCards and
     * updateCounts both write it.
     */
    TextView cardCountText;
    private SwipePlaceHolderView swipeView;

    CardListViewModel flashcardViewModel;
    View bottomSheetView;
    private BottomSheetBehavior filterSheetBehavior;
    private BottomSheetBehavior menuSheetBehavior;
    View bottomSheetMenuView;
    ShimmerFrameLayout progressShimmer;
    /**
     * The filter flags are static, so they outlive the activity instance. onDestroy copies them
     * into the view model, and onCreate restores them from there when cards were already
     * requested and a list was kept.
     */
    public static boolean newCardFilter;
    public static boolean dontKnowFilter;
    public static boolean somewhatKnowFilter;
    public static boolean masteredFilter;
    public static boolean starredFilterEnabled;
    /**
     * Filled by updateCounts from the whole deck, not from the filtered stack. updateFilterUi and
     * showFilterDialog only display them, so they show stale numbers until updateCounts has run;
     * before the first load they are all 0.
     */
    int newCardCount = 0;
    int dontKnowCount = 0;
    int somewhatKnowCount = 0;
    int masteredCount = 0;
    int totalCardCount = 0;
    int starredCount = 0;
    ProgressBarGroup progressBarView;
    /**
     * Parallel lists: reloadCards and populateCardViews build cardViews in cardList order, so
     * index i of one always belongs to index i of the other, and onCardRemoved relies on this to
     * remove a card and its view at the same index.
     */
    ArrayList<SlideCardView> cardViews;
    ArrayList<LocalFlashcard> cardList;


    /**
     * Set by showFilterDialog and cleared when that dialog is cancelled; onDestroy dismisses it if
     * it is still set, so the dialog does not stay attached to a finished activity.
     */
    FilterDialog filterDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flashcard);

        // initialize the card count text view
        cardCountText =  findViewById(R.id.cardInStackCount);

        // initialize the viewmodel for the card list
        flashcardViewModel = ViewModelProviders.of(this).get(CardListViewModel.class);
        // The intent extra falls back to a fixed deck id when absent; the value becomes the view
        // model's deck id and is later passed on to hands-free mode as "action_id".
        int actionID = getIntent().getIntExtra("actionID", 15114);
        flashcardViewModel.setDeckId(actionID);
        // fetchCards runs on every onCreate, but only the first branch below observes the live
        // data; the restore branch builds from the list onDestroy saved and ignores this result.
        flashcardViewModel.fetchCards();

        // Configure the SwipePlaceHolderView
        swipeView = findViewById(R.id.swipeView);
        SwipeViewBuilder swipeViewBuilder = swipeView.getBuilder();
        // At most three cards of the stack are laid out at a time.
        swipeViewBuilder.setDisplayViewCount(3);
        SwipeDecor swipeDecor = new SwipeDecor();
        swipeDecor.setRelativeScale(0.04f);
        swipeViewBuilder.setSwipeDecor(swipeDecor);
        // Drag gestures on the stack do not swipe cards away.
        swipeView.disableTouchSwipe();

        // Create and add the progressBarView to the relative layout

        progressBarView = new ProgressBarGroup(getApplicationContext(), 8);
        ((RelativeLayout) findViewById(R.id.progressBarFlashcard)).removeAllViews();
        ((RelativeLayout) findViewById(R.id.progressBarFlashcard)).addView(progressBarView.createView(4000));

        // if the cards have yet to be loaded into the view model, or no list was kept because the
        // activity was recreated before the first list arrived:
        if(!flashcardViewModel.isCardsRequested() || flashcardViewModel.getFilteredCards() == null)
        {
            // set the flag for card load request
            flashcardViewModel.setCardsRequested(true);

            // hide the "no more cards" text and the remove filter button till the request is fulfilled
            findViewById(R.id.textViewNoMoreCards).setVisibility(View.GONE);
            findViewById(R.id.textViewRemoevFilter).setVisibility(View.GONE);

            // show the loading animation
            progressShimmer = findViewById(R.id.progress_shimmer_container);
            // The shimmer keeps running until onCardsLoaded stops it; onCardsLoaded checks
            // isShimmerStarted first, so it does nothing to the shimmer on the restore path, where
            // it is only hidden.
            progressShimmer.startShimmer();


            // observe on the cardlist: if it changes, implement the listener to load the card views
            flashcardViewModel.getCardsLiveData().observe(this, new Observer<ArrayList<LocalFlashcard>>() {
                @Override
                public void onChanged(ArrayList<LocalFlashcard> localFlashcards) {
                    // Only a non-null list triggers onCardsLoaded; a null emission leaves the
                    // shimmer running and the stack empty.
                    if (localFlashcards != null) {
                        onCardsLoaded();
                    }
                }
            });

            // set the defaults
            somewhatKnowFilter = true;
            // These defaults are the "all cards" state: every status on and starred off, the same
            // values the reset control in setupBottomSheets writes.
            starredFilterEnabled = false;
            masteredFilter = true;
            newCardFilter = true;
            dontKnowFilter = true;
            // Order 0 is the first card after reloadCards numbers the stack, so
            // launchHandsFreeMode starts from the first card until topCardId changes.
            topCardId = 0;

        }

        // if the card list is already populated in the viewmodel:
        else
        {
            // restore the saved states of the filters
            somewhatKnowFilter = flashcardViewModel.isShowSomewhat();
            masteredFilter = flashcardViewModel.isShowMastered();
            newCardFilter = flashcardViewModel.isShowNew();
            dontKnowFilter = flashcardViewModel.isShowDontKnow();
            starredFilterEnabled = flashcardViewModel.isShowStarred();
            // selectedIndex is the topCardId that onDestroy stored; populateCardViews(true)
            // matches it against card orders and then replaces topCardId with the index it found.
            topCardId = flashcardViewModel.getSelectedIndex();

            // populate the card views
            populateCardViews(true);

            // hide the progress shimmer
            progressShimmer = findViewById(R.id.progress_shimmer_container);
            // The list is already present on this path, so the shimmer is hidden without ever
            // being started.
            progressShimmer.setVisibility(View.GONE);

            // update counts
            updateCounts();

            // setup the onclicklisteners for the filters
            setupFilterListeners();
        }

        // Runs on both paths after the branch; the sheets and their buttons do not wait for cards.
        setupBottomSheets();
        // On a fresh start this draws the all-cards state with zero counts; onCardsLoaded redraws
        // it once the list arrives.
        updateFilterUi();
    }

    /**
     * Wires the filter sheet and the menu sheet and the buttons inside them. Both sheets start
     * collapsed with peek height 0, so collapsed means fully hidden; they are opened from handlers
     * in setupFilterListeners (linearLayoutFilter and shufflebutton), not from here.
     */
    private void setupBottomSheets() {

        // setup the filters bottomsheet
        bottomSheetView = findViewById(R.id.bottomSheet);
        filterSheetBehavior = BottomSheetBehavior.from(bottomSheetView);
        filterSheetBehavior.setPeekHeight(0);
        filterSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close and Apply only collapse the sheet: each filter tap already rebuilt the
                // stack, so Apply has nothing left to commit.
                if (filterSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    filterSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });

        findViewById(R.id.textViewApply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (filterSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    filterSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });

        // The reset control restores the fresh-start defaults and rebuilds the stack from
        // filterCards; textViewRemoevFilter triggers this same handler through performClick.
        ImageView imageView = findViewById(R.id.imageViewFilter5);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                starredFilterEnabled = false;
                somewhatKnowFilter = true;
                masteredFilter = true;
                dontKnowFilter = true;
                newCardFilter = true;
                updateFilterUi();
                reloadCards(false);
            }
        });

        // setup the menu bottomsheet
        bottomSheetMenuView = findViewById(R.id.bottomSheetMenu);
        menuSheetBehavior = BottomSheetBehavior.from(bottomSheetMenuView);
        menuSheetBehavior.setPeekHeight(0);
        menuSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        menuSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                // The main layout fades as the menu sheet rises: slide offset 0.5 gives alpha 0.9,
                // and a fully expanded sheet (offset 1) gives 0.4.
                findViewById(R.id.flashcardActivityLayout).setAlpha(1.4f - slideOffset);
            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {

            }
        });

        findViewById(R.id.closeButtonBottomSheet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    menuSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });

        // Tapping the shadow behind the menu sheet closes it the same way the close button does.
        findViewById(R.id.shadowBackground).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    menuSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });

        findViewById(R.id.shuffle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shuffles the current stack in place and renumbers it; the filter flags are
                // untouched, so the next filter change rebuilds from filterCards in its own order.
                reloadCards(true);
            }
        });

        findViewById(R.id.handsfreeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands-free mode is reached only through the permission check, so it never starts
                // without microphone access.
                requestAudioPermission();
            }
        });
    }

    /**
     * Launches hands-free mode at once when the microphone permission is held; otherwise it asks
     * for it, and the answer comes back in onRequestPermissionsResult under
     * PERMISSION_REQUEST_CODE. The denial dialog's "try again" calls this method again, so the
     * ask-and-deny cycle can repeat.
     */
    private void requestAudioPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_CODE);
        } else {
            launchHandsFreeMode();
        }
    }

    /**
     * Only grantResults[0] is read because requestAudioPermission asks for a single permission.
     * The rationale check separates the two denials: it returns false once the user has chosen not
     * to be asked again, so a new request would show no prompt and the second dialog offers the
     * settings screen instead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An interrupted request comes back with no results and is ignored.
        if (requestCode == PERMISSION_REQUEST_CODE && grantResults.length > 0) {
            // if permission granted
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchHandsFreeMode();
            }
            // if permission not granted, and user did not opt for "do not ask again", show denial dialog:
            else if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                // The two denial dialogs differ only in one constructor argument (7 or 8) and in
                // what position 2 does; both report taps by position, and any position other than
                // 0 or 2 is ignored.
                DrillDialog dialog = new DrillDialog(this, true, false, 20, false, "", 7, -1);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setListener(new PositionListener() {
                    @Override
                    public void onPositionSelected(int which) {
                        // dismiss
                        if (which == 0) {
                            dialog.dismiss();
                        }
                        // try again
                        else if (which == 2) {
                            dialog.dismiss();
                            // A new request may lead straight back into this method with another
                            // denial.
                            requestAudioPermission();
                        }
                    }
                });
                dialog.show();
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            // if permission not granted, and user did  opt for "do not ask again", show modified denial dialog:
            else {
                DrillDialog dialog = new DrillDialog(this, true, false, 20, false, "", 8, -1);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setListener(new PositionListener() {
                    @Override
                    public void onPositionSelected(int which) {
                        // dismiss
                        if (which == 0) {
                            dialog.dismiss();
                        }
                        // open the app settings
                        else if (which == 2) {
                            dialog.dismiss();
                            openAppSettings(FlashcardActivity.this);
                        }
                    }
                });
                dialog.show();
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    /**
     * Opens the system details screen for this package, where the microphone permission can be
     * switched on. Nothing in this activity reacts to the user coming back from that screen, so
     * hands-free mode starts only after another tap on the hands-free button.
     */
    private void openAppSettings(Activity context) {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Passes the current filter flags and the top card's flashcard id so hands-free mode can start
     * on the same subset and card, plus the deck and session ids from the view model. Both callers
     * reach this only once the microphone permission is held.
     */
    private void launchHandsFreeMode() {
        // topFlashcardId is a flashcard id, unlike the static topCardId, which is matched
        // here as a card order. It stays -1 when no card has that order.
        int topFlashcardId = -1;
        // The loop has no break, so if several cards share an order the last one wins; cardList
        // must already exist, which holds once the first list has loaded.
        for(int i = 0; i < cardList.size() ; i++)
        {
            if(cardList.get(i).getOrder() == topCardId)
            {
                topFlashcardId = cardList.get(i).getFlashcard().getFlashcardID();
            }
        }

        Intent intent = new Intent(getApplicationContext(), HandsFreeModeActivity.class);
        intent.putExtra("FILTER_STATE_NEW_CARD", newCardFilter);
        intent.putExtra("FILTER_STATE_DONT_KNOW", dontKnowFilter);
        intent.putExtra("FILTER_STATE_SOMEWHAT_KNOW", somewhatKnowFilter);
        intent.putExtra("FILTER_STATE_MASTERED", masteredFilter);
        intent.putExtra("FILTER_STATE_STARRED", starredFilterEnabled);
        intent.putExtra("FLASHCARD_ID_TOP", topFlashcardId);
        intent.putExtra("action_id", flashcardViewModel.getDeckId());
        intent.putExtra("session_id", flashcardViewModel.getSessionIdx());
        // The result comes back in onActivityResult, which reloads the deck with whatever flags
        // and top card hands-free mode returns.
        startActivityForResult(intent, FILTER_REQUEST_CODE);
    }

    /**
     * Finishes the reload that onActivityResult started. topCardId holds the flashcard id sent
     * back, or -1 when none came: -1 rebuilds the whole filtered stack from its first card with
     * fresh orders, while any other value makes populateCardViews(false) rotate the stack to that
     * card without renumbering. setupFilterListeners here restores the three handlers
     * onActivityResult cleared.
     */
    private void onFilteredCardsLoaded() {
        // hide the progress shimmer
        if(progressShimmer != null && progressShimmer.isShimmerStarted())
        {
            progressShimmer.stopShimmer();
            progressShimmer.setVisibility(View.GONE);
        }

        // populate the card views with the filtered list of local flashcards
        if(topCardId == -1)
        {
            reloadCards(false);
        }
        else
        {
            populateCardViews(false);
        }


        // onActivityResult hid these during the load; they return once a list is present.
        findViewById(R.id.textViewNoMoreCards).setVisibility(View.VISIBLE);
        findViewById(R.id.textViewRemoevFilter).setVisibility(View.VISIBLE);
        updateCounts();
        setupFilterListeners();
        updateFilterUi();
    }

    /**
     * Null-safe because cardViews is null until the first stack is built, and onBackPressed or
     * onDestroy may run before that.
     */
    public void stopAllTextToSpeech()
    {
        if(cardViews!=null)
        {
            for(int i = 0 ; i <cardViews.size() ; i ++)
            {
                cardViews.get(i).disableTextToSpeech();
            }
        }
    }

    /**
     * Its meaning depends on the moment: a card order after a fresh start or a restore, a
     * flashcard id (or -1) after hands-free mode returns, and a stack index once populateCardViews
     * has matched it. launchHandsFreeMode compares it with card orders, and onDestroy stores
     * whatever it holds.
     */
    public static int topCardId;
    /**
     * Rebuilds the stack without renumbering card orders. With restoring true it takes the list
     * onDestroy saved and matches topCardId against orders. With false it takes the filtered list
     * and matches topCardId against flashcard ids.
     */
    void populateCardViews(boolean restoring)
    {
        if(restoring)
        {
            // The saved list is reused as it stands, so each card keeps the order it had when
            // onDestroy stored it.
            cardList = flashcardViewModel.getFilteredCards();
        }
        else
        {
            cardList = flashcardViewModel.filterCards(newCardFilter, dontKnowFilter, somewhatKnowFilter, masteredFilter, starredFilterEnabled);
        }
        swipeView.removeAllViews();
        cardViews = new ArrayList<SlideCardView>();
        // The order or id to find; topCardId itself changes to a position inside the loop.
        int top = topCardId;

        for(int i = 0; i < cardList.size(); i++)
        {
            // Each card gets its own action listener and the list size, which it uses for its
            // position text.
            SlideCardView cardView = new SlideCardView(FlashcardActivity.this, cardList.get(i), swipeView, cardList.size(), createCardActionListener());
            cardViews.add(cardView);

            if(restoring)
            {
                if(cardList.get(i).getOrder() == top)
                {
                    topCardId = i;
                }
            }
            else
            {
                if(cardList.get(i).getFlashcard().getFlashcardID() == top)
                {
                    topCardId = i;
                }
            }

        }

        // Cards from the match to the end are added first, then those before it, so the matched
        // card is the first view added: for 5 cards matched at index 2 the views go in as 2, 3, 4,
        // 0, 1. With no match topCardId keeps its incoming value, and views are added only when
        // that value is below the number of cards.
        if(topCardId < cardViews.size())
        {
            for (int i = topCardId; i < cardViews.size(); i++) {
                swipeView.addView(cardViews.get(i));
            }

            for (int i = 0; i < topCardId; i++) {
                swipeView.addView(cardViews.get(i));
            }

        }
    }

    // show the filter dialog, used on extra large screens
    public void showFilterDialog()
    {
        // The dialog gets a snapshot of the current flags and counts. It reports a choice by
        // position, and positions 0 to 5 click the all, new, don't know, somewhat, mastered and
        // starred rows of the filter sheet, so the handlers from setupFilterListeners do the work
        // and must already be attached.
        filterDialog = new FilterDialog(FlashcardActivity.this, newCardFilter, dontKnowFilter, somewhatKnowFilter, masteredFilter, starredFilterEnabled, totalCardCount, newCardCount,dontKnowCount,somewhatKnowCount,masteredCount, starredCount);
        filterDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // listener from the filter dialog
        filterDialog.setListener(new PositionListener() {
            @Override
            public void onPositionSelected(int which) {
                switch (which)
                {
                    case 0:
                        findViewById(R.id.filterAllCard).performClick();
                        break;
                    case 1:
                        findViewById(R.id.filterNewCards).performClick();
                        break;
                    case 2:
                        findViewById(R.id.filterDontKnow).performClick();
                        break;
                    case 3:
                        findViewById(R.id.filterSomewhatKnow).performClick();
                        break;
                    case 4:
                        findViewById(R.id.filterMastered).performClick();
                        break;
                    case 5:
                        findViewById(R.id.filterStarred).performClick();
                        break;
                }
            }
        });

        filterDialog.show();
        Window window = filterDialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        filterDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling clears the field so onDestroy does not dismiss this dialog again.
                filterDialog = null;
            }
        });
    }

    /**
     * Each card view gets its own instance, but all of them act on the activity's current cardList
     * and cardViews, so a callback reaches whatever lists are current when it fires. Cards are
     * matched by getOriginalOrder rather than getOrder, because onCardRemoved and reloadCards
     * rewrite the order.
     */
    PlaybackListener createCardActionListener()
    {
        return new PlaybackListener() {
            @Override
            public void onCardRemoved(int id) {
                // The match index is valid in both parallel lists, so the card and its view leave
                // together; when nothing matches, both lists stay as they are but the renumbering
                // below still runs.
                for(int i = 0 ; i < cardList.size() ; i++)
                {
                    if(cardList.get(i).getOriginalOrder() == id)
                    {
                        cardList.remove(i);
                        cardViews.remove(i);
                        break;
                    }
                }
                // Orders close up to 0 through size-1: removing index 1 of 4 cards leaves orders
                // 0, 1, 2 and shows a total of 3 on every remaining card.
                int size = cardViews.size();
                for(int j = 0; j < size ; j++)
                {
                    cardViews.get(j).setOrder(j);
                    cardList.get(j).setOrder(j);
                    cardViews.get(j).setTotalCards(size);
                    cardViews.get(j).setOrderText();
                }
                updateCounts();
            }

            @Override
            public void onStarredChanged(boolean starred, int order, int id) {
                // The view model persists the star, and the local copy is updated so a later
                // filter or count sees it; counts are not refreshed here, so the starred number
                // updates on the next updateCounts call.
                flashcardViewModel.setStarred(id, starred);
                for(int i = 0 ; i < cardList.size() ; i ++)
                {
                    if(cardList.get(i).getOriginalOrder() == order)
                    {
                        cardList.get(i).setStarred(starred);
                        break;
                    }
                }
            }

            @Override
            public void onResponseChanged(int status, int id, int order) {
                // saveResponse takes order, status, id, a different argument order from this
                // callback. updateCounts reads the view model's getAllCards, not cardList, so the
                // fresh count depends on what saveResponse stores there.
                flashcardViewModel.saveResponse(order, status, id);
                for(int i = 0 ; i < cardList.size() ; i ++)
                {
                    if(cardList.get(i).getOriginalOrder() == order)
                    {
                        cardList.get(i).setResponse(status);
                        break;
                    }
                }
                updateCounts();
            }
        };
    }

    /**
     * Rebuilds the stack from scratch and renumbers every card's order to its index, so orders
     * match stack positions afterwards. With shuffle false it takes a fresh filterCards result for
     * the current flags; with true it shuffles the current cardList in place and keeps the same
     * subset, which needs a list to have been loaded.
     */
    void reloadCards(boolean shuffle)
    {
        if(!shuffle)
        {
            cardList = flashcardViewModel.filterCards(newCardFilter, dontKnowFilter, somewhatKnowFilter, masteredFilter, starredFilterEnabled);
        }
        else
        {
            Collections.shuffle(cardList);
        }

        swipeView.removeAllViews();
        // cardViews is null on the very first build; otherwise the old views' speech is stopped
        // before they are replaced.
        if(cardViews != null)
        {
            stopAllTextToSpeech();
        }
        cardViews = new ArrayList<SlideCardView>();

        for(int i = 0; i < cardList.size(); i++)
        {
            LocalFlashcard currentFlashcard = cardList.get(i);
            currentFlashcard.setOrder(i);
            SlideCardView cardView = new SlideCardView(FlashcardActivity.this, currentFlashcard, swipeView, cardList.size(), createCardActionListener());
            cardViews.add(cardView);
            swipeView.addView(cardView);
        }

        // The count text follows the device locale's digits.
        cardCountText.setText(String.format(Locale.getDefault(),"%d", cardList != null ? cardList.size():0));
    }

    /**
     * Attaches the handlers for the filter rows, the reset text, and the menu, back and filter-bar
     * buttons. setOnClickListener replaces any earlier handler, so calling this after each load
     * does not stack them. It runs only once a card list exists, so these controls do nothing
     * before the first load.
     */
    void setupFilterListeners()
    {
        // filter for all cards
        findViewById(R.id.filterAllCard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The all row toggles as a group: with all four status flags on, a tap turns them
                // all off; any other mix, such as new off and the rest on, turns all four on. The
                // starred flag is left as it is.
                if(masteredFilter && somewhatKnowFilter && dontKnowFilter && newCardFilter)
                {
                    dontKnowFilter = false;
                    masteredFilter = false;
                    somewhatKnowFilter = false;
                    newCardFilter = false;
                }
                else
                {
                    dontKnowFilter = true;
                    masteredFilter = true;
                    somewhatKnowFilter = true;
                    newCardFilter = true;
                }

                updateFilterUi();
                reloadCards(false);
            }
        });

        // filter for don't know
        findViewById(R.id.filterDontKnow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each status row flips its one flag and rebuilds through reloadCards, which
                // renumbers orders from the new subset.
                dontKnowFilter = !dontKnowFilter;
                updateFilterUi();
                reloadCards(false);
            }
        });

        // filter for mastered
        findViewById(R.id.filterMastered).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                masteredFilter = !masteredFilter;
                updateFilterUi();
                reloadCards(false);
            }
        });

        // filter for new cards
        findViewById(R.id.filterNewCards).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newCardFilter = !newCardFilter;
                updateFilterUi();
                reloadCards(false);
            }
        });

        // filter for somewhat know
        findViewById(R.id.filterSomewhatKnow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                somewhatKnowFilter = !somewhatKnowFilter;
                updateFilterUi();
                reloadCards(false);
            }
        });

        // filter for starred cards
        findViewById(R.id.filterStarred).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                starredFilterEnabled = !starredFilterEnabled;
                updateFilterUi();
                reloadCards(false);
            }
        });

        findViewById(R.id.textViewRemoevFilter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reuses the reset control's handler from setupBottomSheets rather than repeating
                // the defaults.
                ImageView imageView = findViewById(R.id.imageViewFilter5);
                imageView.performClick();
            }
        });

        findViewById(R.id.shufflebutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the menu sheet that setupBottomSheets wired; it only acts when the sheet
                // is collapsed.
                if (menuSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                    menuSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });

        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through onBackPressed, so an open sheet is closed before the activity is
                // left.
                onBackPressed();
            }
        });

        findViewById(R.id.linearLayoutFilter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts and flags are redrawn first so the sheet, or the dialog that copies them
                // on construction, shows current numbers.
                updateCounts();
                updateFilterUi();

                // Only extra-large screens get the dialog; every other size expands the bottom
                // sheet.
                int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
                if (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                    showFilterDialog();
                } else {
                    if (filterSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                        filterSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }
            }
        });

    }

    /**
     * Counts every card of the deck from getAllCards by response status and by star, then redraws
     * the progress bars and the stack count. Bar ends use the same 4000 scale that onCreate passes
     * to createView.
     */
    void updateCounts()
    {
        ArrayList<LocalFlashcard> localFlashcards = flashcardViewModel.getAllCards();
        newCardCount = 0;
        dontKnowCount = 0;
        somewhatKnowCount = 0;
        masteredCount = 0;
        starredCount = 0;
        // For an empty deck the divisions below become 0f/0f, which is NaN, and casting NaN to int
        // gives 0.
        totalCardCount = localFlashcards.size();

        for(LocalFlashcard c : localFlashcards)
        {
            int status = c.getResponse();

            // A card counts under at most one status, and a status outside the four listed falls
            // through every branch.
            if(status == NEW_CARD_STATUS)
            {
                newCardCount++;
            }
            else if (status == DONT_KNOW_STATUS)
            {
                dontKnowCount ++;
            }
            else if (status == SOMEWHAT_KNOW_STATUS)
            {
                somewhatKnowCount ++;
            }
            else if(status == MASTERED_STATUS)
            {
                masteredCount++;
            }

            // The star is counted independently of status, so one card can add to a status count
            // and to the starred count.
            if(c.isStarred())
            {
                starredCount++;
            }

        }

        // the bars are stacked, each one ends where the next one starts
        int masteredBar = (int) ((float) masteredCount / (float) totalCardCount * 4000);
        // Each bar end is the bucket's share scaled to 4000, plus the previous end. For example,
        // 10 cards with 2 mastered, 3 somewhat, 1 don't know and 4 new give ends 800, 2000 and
        // 2400.
        int somewhatKnowBar = (int) ((float) somewhatKnowCount / (float) totalCardCount * 4000) + masteredBar;
        int dontKnowBar = (int) ((float) dontKnowCount / (float) totalCardCount * 4000) + somewhatKnowBar;

        // Integer truncation can leave a bar end short of 4000 even when every later bucket is
        // empty. For example, 3 cards split 1/1/1 over mastered, somewhat and don't know give ends
        // 1333, 2666 and 3999. Forcing the last non-empty end to 4000 closes that gap. With no
        // cards every count is zero, so every end becomes 4000.
        if(newCardCount == 0)
        {
            dontKnowBar = 4000;
        }

        if(newCardCount == 0 && dontKnowCount == 0)
        {
            somewhatKnowBar = 4000;
        }

        if(newCardCount == 0 && dontKnowCount == 0 && somewhatKnowCount == 0)
        {
            masteredBar = 4000;
        }

        // Bar 0 always spans the full 4000, so the new share is the part past the don't-know
        // end.
        progressBarView.animateBarAt(3, masteredBar);
        progressBarView.animateBarAt(2, somewhatKnowBar);
        progressBarView.animateBarAt(1, dontKnowBar);
        progressBarView.animateBarAt(0, 4000);

        // Unlike txt1 in updateFilterUi, which shows the deck total, this shows the size of the
        // filtered stack.
        cardCountText.setText(String.format(Locale.getDefault(),"%d",cardList.size()));
    }

    /**
     * Handles the return from hands-free mode by reading back the filter flags and the top
     * flashcard id, with fresh-start defaults and -1 when an extra is missing. It then calls
     * resetLiveData and observes the live data again, and onFilteredCardsLoaded finishes the
     * rebuild. While the list loads, the stack is empty and the shimmer runs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == FILTER_REQUEST_CODE)
        {
            Log.e("Error", "Loading arguments");
            somewhatKnowFilter = data.getExtras().getBoolean("FILTER_STATE_SOMEWHAT_KNOW", true);
            starredFilterEnabled = data.getExtras().getBoolean("FILTER_STATE_STARRED", false);
            masteredFilter = data.getExtras().getBoolean("FILTER_STATE_MASTERED", true);
            newCardFilter = data.getExtras().getBoolean("FILTER_STATE_NEW_CARD", true);
            dontKnowFilter = data.getExtras().getBoolean("FILTER_STATE_DONT_KNOW", true);
            // From here topCardId is a flashcard id, matched by populateCardViews(false), or -1
            // for "start at the first card".
            topCardId = data.getExtras().getInt("FLASHCARD_ID_TOP", -1);

            swipeView.removeAllViews();

            flashcardViewModel.resetLiveData();

            findViewById(R.id.textViewNoMoreCards).setVisibility(View.GONE);
            findViewById(R.id.textViewRemoevFilter).setVisibility(View.GONE);

            // Until onFilteredCardsLoaded calls setupFilterListeners again, the filter bar, back
            // button and menu button do nothing on the empty stack.
            findViewById(R.id.linearLayoutFilter).setOnClickListener(null);
            findViewById(R.id.backButton).setOnClickListener(null);
            findViewById(R.id.shufflebutton).setOnClickListener(null);

            progressShimmer = findViewById(R.id.progress_shimmer_container);
            progressShimmer.setVisibility(View.VISIBLE);
            progressShimmer.startShimmer();

            // Registers another observer tied to this activity's lifecycle; only a non-null list
            // leads to onFilteredCardsLoaded.
            flashcardViewModel.getCardsLiveData().observe(this, new Observer<ArrayList<LocalFlashcard>>() {
                @Override
                public void onChanged(ArrayList<LocalFlashcard> localFlashcards) {
                    if(localFlashcards != null)
                    {
                        onFilteredCardsLoaded();
                    }
                }
            });
        }

    }

    /**
     * Back first closes whichever sheet is open, collapsing both. The activity is left only when
     * both are already collapsed, after speech is stopped and RESULT_OK is set with an empty
     * intent.
     */
    @Override
    public void onBackPressed() {
        if (filterSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED && menuSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            stopAllTextToSpeech();
            setResult(RESULT_OK, new Intent());
            super.onBackPressed();
        } else {
            filterSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            menuSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    /**
     * On each pause the newest timestamp from getLatestTimestamp(true) goes to the helper as the
     * last flashcard answer time; an empty result is skipped.
     */
    @Override
    protected void onPause() {
        super.onPause();
        String latestTimeStamp = AppDatabaseHelper.getInstance(getApplicationContext()).getLatestTimestamp(true);
        if(!latestTimeStamp.isEmpty()) {
            IntercomHelper.setLastFcAnswered(latestTimeStamp);
        }
    }

    /**
     * Handles the first list after a fresh start. reloadCards(false) builds the filtered stack,
     * counts and listeners are refreshed, and then reloadCards(true) shuffles that same list and
     * renumbers it, so the first stack shown is the filtered deck in random order.
     */
    public void onCardsLoaded() {

        // hide the progress shimmer
        if(progressShimmer != null && progressShimmer.isShimmerStarted())
        {
            progressShimmer.stopShimmer();
            progressShimmer.setVisibility(View.GONE);
        }

        // populate the card views with the filtered list of local flashcards
        reloadCards(false);

        findViewById(R.id.textViewNoMoreCards).setVisibility(View.VISIBLE);
        findViewById(R.id.textViewRemoevFilter).setVisibility(View.VISIBLE);
        updateCounts();
        setupFilterListeners();
        reloadCards(true);
        updateFilterUi();
    }

    /**
     * Redraws the filter sheet from the static flags and the count fields. imageViewFilter0 to 3
     * mark new, don't know, somewhat and mastered; 4 is the all-cards marker shown with upArrow
     * and the subtitle; 5 is the reset control; and 6 marks starred.
     */
    void updateFilterUi()
    {
        TextView textView2 = findViewById(R.id.textView2);
        TextView textView3 = findViewById(R.id.textView3);
        TextView textView4 = findViewById(R.id.textView4);
        TextView textView5 = findViewById(R.id.textView5);
        TextView textView6 = findViewById(R.id.textView6);

        ImageView radioIcon1 = findViewById(R.id.radioIcon1);
        ImageView radioIcon2 = findViewById(R.id.radioIcon2);
        ImageView radioIcon3 = findViewById(R.id.radioIcon3);
        ImageView radioIcon4 = findViewById(R.id.radioIcon4);
        ImageView radioIcon5 = findViewById(R.id.radioIcon5);
        ImageView radioIcon6 = findViewById(R.id.radioIcon6);

        ImageView imageViewFilter0 = findViewById(R.id.imageViewFilter0);
        ImageView imageViewFilter1 = findViewById(R.id.imageViewFilter1);
        ImageView imageViewFilter2 = findViewById(R.id.imageViewFilter2);
        ImageView imageViewFilter3 = findViewById(R.id.imageViewFilter3);
        ImageView imageViewFilter4 = findViewById(R.id.imageViewFilter4);
        ImageView imageViewFilter5 = findViewById(R.id.imageViewFilter5);
        ImageView imageViewFilter6 = findViewById(R.id.imageViewFilter6);
        ImageView upArrow = findViewById(R.id.upArrow);
        TextView subTitleTextView = findViewById(R.id.textViewAllCards);

        TextView txt2 = findViewById(R.id.txtV2);
        TextView txt3 = findViewById(R.id.txtV3);
        TextView txt4 = findViewById(R.id.txtV4);
        TextView txt5 = findViewById(R.id.txtV5);
        TextView txt1 = findViewById(R.id.txtV1);
        TextView txt6 = findViewById(R.id.txtV6);

        CardView CardInStackView = findViewById(R.id.CardInStackView);

        // txt1 shows the total, txt2 new, txt3 don't know, txt4 somewhat, txt5 mastered and txt6
        // starred.
        txt2.setText(String.format(Locale.getDefault(),"%d", newCardCount));
        txt1.setText(String.format(Locale.getDefault(),"%d", totalCardCount));
        txt4.setText(String.format(Locale.getDefault(),"%d", somewhatKnowCount));
        txt5.setText(String.format(Locale.getDefault(),"%d", masteredCount));
        txt3.setText(String.format(Locale.getDefault(),"%d", dontKnowCount));
        txt6.setText(String.format(Locale.getDefault(),"%d", starredCount));

        // All four status flags on is the all-cards state: row 1 shows a full selection, the
        // status rows show as sub-selected, and their chips, the reset control and the stack count
        // are hidden.
        if(masteredFilter && somewhatKnowFilter && dontKnowFilter && newCardFilter) {
            textView2.setTextColor(getResources().getColor(R.color.black));
            textView3.setTextColor(getResources().getColor(R.color.black));
            textView4.setTextColor(getResources().getColor(R.color.black));
            textView5.setTextColor(getResources().getColor(R.color.black));

            radioIcon1.setImageResource(R.drawable.card_filter_radio_selected);
            radioIcon2.setImageResource(R.drawable.card_filter_radio_sub_selected);
            radioIcon3.setImageResource(R.drawable.card_filter_radio_sub_selected);
            radioIcon4.setImageResource(R.drawable.card_filter_radio_sub_selected);
            radioIcon5.setImageResource(R.drawable.card_filter_radio_sub_selected);

            imageViewFilter0.setVisibility(View.GONE);
            imageViewFilter1.setVisibility(View.GONE);
            imageViewFilter2.setVisibility(View.GONE);
            imageViewFilter3.setVisibility(View.GONE);
            imageViewFilter5.setVisibility(View.GONE);
            CardInStackView.setVisibility(View.GONE);
            imageViewFilter4.setVisibility(View.VISIBLE);
            upArrow.setVisibility(View.VISIBLE);
            subTitleTextView.setVisibility(View.VISIBLE);
        }
        else {
            // With any status off, the all-cards marker gives way to the reset control and the
            // stack count, and each status row is drawn on or off by itself; an off row gets
            // myButtonCustomColor text and a transparent radio.
            imageViewFilter4.setVisibility(View.GONE);
            upArrow.setVisibility(View.GONE);
            subTitleTextView.setVisibility(View.GONE);

            imageViewFilter5.setVisibility(View.VISIBLE);
            CardInStackView.setVisibility(View.VISIBLE);
            radioIcon1.setImageResource(R.drawable.card_filter_radio_deslected);

            if(dontKnowFilter) {
                textView3.setTextColor(getResources().getColor(R.color.black));
                radioIcon3.setImageResource(R.drawable.card_filter_radio_sub_selected);
                imageViewFilter1.setVisibility(View.VISIBLE);
            } else
            {
                textView3.setTextColor(getResources().getColor(R.color.myButtonCustomColor));
                radioIcon3.setImageResource(R.color.transparent);
                imageViewFilter1.setVisibility(View.GONE);
            }

            if(somewhatKnowFilter) {
                textView4.setTextColor(getResources().getColor(R.color.black));
                radioIcon4.setImageResource(R.drawable.card_filter_radio_sub_selected);
                imageViewFilter2.setVisibility(View.VISIBLE);
            } else
            {
                textView4.setTextColor(getResources().getColor(R.color.myButtonCustomColor));
                radioIcon4.setImageResource(R.color.transparent);
                imageViewFilter2.setVisibility(View.GONE);
            }

            if(masteredFilter) {
                textView5.setTextColor(getResources().getColor(R.color.black));
                radioIcon5.setImageResource(R.drawable.card_filter_radio_sub_selected);
                imageViewFilter3.setVisibility(View.VISIBLE);
            } else
            {
                textView5.setTextColor(getResources().getColor(R.color.myButtonCustomColor));
                radioIcon5.setImageResource(R.color.transparent);
                imageViewFilter3.setVisibility(View.GONE);
            }

            if(newCardFilter) {
                textView2.setTextColor(getResources().getColor(R.color.black));
                radioIcon2.setImageResource(R.drawable.card_filter_radio_sub_selected);
                imageViewFilter0.setVisibility(View.VISIBLE);
            } else
            {
                textView2.setTextColor(getResources().getColor(R.color.myButtonCustomColor));
                radioIcon2.setImageResource(R.color.transparent);
                imageViewFilter0.setVisibility(View.GONE);
            }
        }

        // This block runs last, so it overrides the state above: with all four statuses on and
        // starred on, the reset control and stack count still show and the arrow and subtitle are
        // hidden, while the status chips stay hidden.
        if(starredFilterEnabled)
        {
            textView6.setTextColor(getResources().getColor(R.color.black));
            radioIcon6.setImageResource(R.drawable.card_filter_radio_selected);
            imageViewFilter6.setVisibility(View.VISIBLE);
            CardInStackView.setVisibility(View.VISIBLE);
            upArrow.setVisibility(View.GONE);
            subTitleTextView.setVisibility(View.GONE);
            imageViewFilter5.setVisibility(View.VISIBLE);
        }
        else
        {
            textView6.setTextColor(getResources().getColor(R.color.myButtonCustomColor));
            radioIcon6.setImageResource(R.drawable.card_filter_radio_deslected);
            imageViewFilter6.setVisibility(View.GONE);
        }
    }

    /**
     * Stops speech and dismisses the filter dialog, then parks the flags, topCardId and cardList
     * in the view model. The view model outlives a configuration change, so onCreate's restore
     * branch can rebuild from these without waiting for a load.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopAllTextToSpeech();
        if(filterDialog != null) {
            filterDialog.dismiss();
        }
        flashcardViewModel.setShowSomewhat(somewhatKnowFilter);
        flashcardViewModel.setShowStarred(starredFilterEnabled);
        flashcardViewModel.setShowMastered(masteredFilter);
        flashcardViewModel.setShowNew(newCardFilter);
        flashcardViewModel.setShowDontKnow(dontKnowFilter);

        // Whatever topCardId holds now is stored: a stack index after populateCardViews, 0 after a
        // fresh load, or -1 after hands-free mode returned none. onCreate compares it with card
        // orders on restore.
        flashcardViewModel.setSelectedIndex(topCardId);
        flashcardViewModel.setFilteredCards(cardList);
    }
}
