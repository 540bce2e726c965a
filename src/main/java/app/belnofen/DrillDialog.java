/*
 * Builds the pop-up dialogs shown around drills and reports the user's choice to a
 * PositionListener as a position number. The first constructor sets lessonComplete, so onCreate
 * fills the end layout entirely from caller-supplied title, description, labels and image. The
 * second constructor leads either to the start layout, when startDialog is true, or to the end
 * layout filled from resources and AppConfig messages chosen by scoreReport, resultType and
 * hasNextLesson. End-layout buttons report 0 for exit, 1 for return and 2 for next, while the
 * start layout's only button reports 0. setListener must be called before a button can be tapped,
 * because every click handler calls the listener directly.
 */
package app.belnofen;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlafen.gre.R;
import com.zenlafen.gre.helpers.AppConfig;
import com.zenlafen.gre.helpers.database.AppDatabaseHelper;

import app.nav.listener.PositionListener;

/**
 * The listener is the dialog's only output, and which of the three layouts is built is fixed by
 * the constructor used, since no setter changes those flags afterwards.
 */
public class DrillDialog extends Dialog {

    /**
     * Only the second constructor sets this, and it matters only on the end-layout path, where it
     * chooses between the resultType messages and the lesson-complete message.
     */
    private boolean scoreReport = true;
    private boolean startDialog = false;
    /**
     * In the start layout this is joined with " Questions", so 12 shows as "12 Questions".
     */
    private Integer questionCount = -1;
    private boolean hasNextLesson = false;
    private int drillId = -1;
    /**
     * -1 means no image, and onCreate then hides the image view instead of setting a resource.
     */
    int imageResId = -1;

    /**
     * These three labels belong to the lessonComplete layout; an empty label hides its button
     * rather than showing blank text.
     */
    String exitText = "";
    String returnText = "";
    String nextText = "";

    private String title;
    private String description;
    /**
     * Picks the content of the score-report end layout; the branches cover 0 to 9, and any other
     * value keeps the shared defaults set just before them.
     */
    private int resultType;

    private PositionListener listener;

    private boolean useHtml = false;

    /**
     * Checked before startDialog in onCreate, so a dialog from the first constructor always takes
     * the caller-supplied branch.
     */
    private boolean lessonComplete = false;

    /**
     * Pass -1 as drawableId to hide the image; useHtml decides whether title and description go
     * through Html.fromHtml or are shown as plain text.
     */
    public DrillDialog(Context context, String title, String description, String exitText, String returnText, String nextText, int drawableId, boolean useHtml) {
        super(context);
        lessonComplete = true;
        this.title = title;
        this.imageResId = drawableId;
        this.description = description;

        this.exitText = exitText;
        this.returnText = returnText;
        this.nextText = nextText;
        this.useHtml = useHtml;
    }

    /**
     * A drillId of -1 makes the start dialog show AppConfig.DRILL_INSTRUCTIONS instead of the group's
     * instructions.
     */
    public DrillDialog(Context context, boolean scoreReport, boolean startDialog, Integer questionCount, boolean hasNextLesson, String sectionResult, int resultType, int drillId) {
        super(context);
        this.scoreReport = scoreReport;
        this.startDialog = startDialog;
        this.questionCount = questionCount;
        this.hasNextLesson = hasNextLesson;
        this.resultType = resultType;
        this.drillId = drillId;
    }

    public void setListener(PositionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, which is why it comes
        // ahead of every branch below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Only the first constructor sets lessonComplete, so the other fields keep their defaults
        // on this path.
        if (lessonComplete) {
            setContentView(R.layout.dialogue_end);
            // Height is changed on the window after the content is set, making the dialog fill the
            // screen height instead of wrapping its content.
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.height = FrameLayout.LayoutParams.MATCH_PARENT;
            getWindow().setAttributes(params);
            TextView exitButton = (TextView) findViewById(R.id.textViewExit);
            // A hidden button still gets its click listener below, but it cannot be tapped while
            // GONE.
            if (exitText.equals("")) exitButton.setVisibility(View.GONE);
            else exitButton.setText(exitText);

            TextView returnButton = (TextView) findViewById(R.id.textViewReturn);
            if (returnText.equals("")) returnButton.setVisibility(View.GONE);
            else returnButton.setText(returnText);

            TextView nextButton = (TextView) findViewById(R.id.textViewNextLesson);
            if (nextText.equals("")) nextButton.setVisibility(View.GONE);
            else nextButton.setText(nextText);

            TextView descriptionView = (TextView) findViewById(R.id.textViewDescription);
            TextView titleView = (TextView) findViewById(R.id.textViewNiceJob);

            // With useHtml true both strings are parsed as HTML markup, so literal angle brackets
            // in them would be read as tags.
            if (useHtml){
                titleView.setText(Html.fromHtml(this.title));
                descriptionView.setText(Html.fromHtml(this.description));
            } else {
                descriptionView.setText(description);
                titleView.setText(title);
            }

            ImageView imageView = (ImageView) findViewById(R.id.imageViewHand);
            // The -1 check matches the default of imageResId, so the image is hidden unless the
            // caller passes a real drawable.
            if (imageResId == -1) {
                imageView.setVisibility(View.GONE);
            } else {
                imageView.setImageResource(imageResId);
            }
            // The position numbers tie each button to the caller's handling: exit 0, return 1,
            // next 2.
            exitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onPositionSelected(0);
                }
            });

            returnButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onPositionSelected(1);
                }
            });

            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onPositionSelected(2);
                }
            });
        } else if (!startDialog) {
           // Reached when lessonComplete and startDialog are both false; it reuses the end layout
           // but builds its text from resources and AppConfig rather than from constructor
           // arguments.
           setContentView(R.layout.dialogue_end);

            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.height = FrameLayout.LayoutParams.MATCH_PARENT;
            getWindow().setAttributes(params);

            TextView exitButton = (TextView) findViewById(R.id.textViewExit);
            TextView returnButton = (TextView) findViewById(R.id.textViewReturn);
            TextView nextButton = (TextView) findViewById(R.id.textViewNextLesson);

            TextView descriptionView = (TextView) findViewById(R.id.textViewDescription);
            TextView titleView = (TextView) findViewById(R.id.textViewNiceJob);
            ImageView imageView = (ImageView) findViewById(R.id.imageViewHand);

            // The three lines below set defaults for every resultType: exit reads cancel, return
            // is hidden and next offers the score report in the highlight colour; each branch then
            // overrides only what differs.
            if (scoreReport) {
                exitButton.setText(R.string.cancel);
                returnButton.setVisibility(View.GONE);
                nextButton.setText(R.string.see_score_report);
                nextButton.setTextColor(getContext().getResources().getColor(R.color.questionPassageButtonColor));

                // Types 1 and 3 share the "reached end" title and differ only in the message,
                // while 2 and 1 share the end-of-questions message and differ in title.
                if (resultType == 3 ){
                    descriptionView.setText(Html.fromHtml(AppConfig.UNANSWERED_QUESTIONS_MESSAGE));
                    titleView.setText(getContext().getResources().getString(R.string.you_reached_end));
                    imageView.setImageResource(R.drawable.popup_diag_complete);
                } else if (resultType== 2) {
                    descriptionView.setText(Html.fromHtml(AppConfig.END_OF_QUESTIONS_MESSAGE));
                    titleView.setText(getContext().getResources().getString(R.string.you_questions));
                    imageView.setImageResource(R.drawable.popup_diag_complete);
                } else if (resultType== 1){
                    descriptionView.setText(Html.fromHtml(AppConfig.END_OF_QUESTIONS_MESSAGE));
                    titleView.setText(getContext().getResources().getString(R.string.you_reached_end));
                    imageView.setImageResource(R.drawable.popup_diag_complete);
                } else if (resultType== 0) {
                    // Type 0 is the leave-drill confirmation, and it is the only score-report case
                    // that shows the return button again, giving three choices instead of two.
                    returnButton.setTextColor(getContext().getResources().getColor(R.color.secondary_text));
                    returnButton.setVisibility(View.VISIBLE);
                    returnButton.setText(R.string.exit_drill);
                    descriptionView.setText(Html.fromHtml(AppConfig.LEAVE_DRILL_MESSAGE));
                    titleView.setText(R.string.are_you_sure);
                    imageView.setImageResource(R.drawable.popup_are_you_sure);
                } else if (resultType == 5) {
                    // Types 5 and 7 leave only an okay button, while 4 and 8 offer dismiss and
                    // settings; 4 and 5 use the camera text and image, 7 and 8 the microphone
                    // ones.
                    exitButton.setVisibility(View.GONE);
                    nextButton.setText(R.string.okay);
                    descriptionView.setText(R.string.to_click_picture);
                    titleView.setText(R.string.permissions);
                    imageView.setImageResource(R.drawable.popup_camera_access);
                } else if (resultType == 4) {
                    // Same camera message as type 5, but with two choices: dismiss reports 0 and
                    // settings reports 2.
                    exitButton.setText(R.string.dismiss);
                    nextButton.setText(R.string.settings);
                    descriptionView.setText(R.string.to_click_picture);
                    titleView.setText(R.string.permissions);
                    imageView.setImageResource(R.drawable.popup_camera_access);
                } else if (resultType == 6) {
                    // The retake confirmation keeps the default cancel as exit, so exit reports 0
                    // and start drill reports 2.
                    nextButton.setText(R.string.start_drill);
                    descriptionView.setText(R.string.this_will_overwrite);
                    titleView.setText(R.string.retake_drill);
                    imageView.setImageResource(R.drawable.popup_are_you_sure);
                } else if (resultType == 7) {
                    exitButton.setVisibility(View.GONE);
                    nextButton.setText(R.string.okay);
                    descriptionView.setText(R.string.to_use_handsfree);
                    titleView.setText(R.string.permissions);
                    imageView.setImageResource(R.drawable.popup_mic_access);
                } else if (resultType == 8) {
                    exitButton.setText(R.string.dismiss);
                    nextButton.setText(R.string.settings);
                    descriptionView.setText(R.string.to_use_handsfree);
                    titleView.setText(R.string.permissions);
                    imageView.setImageResource(R.drawable.popup_mic_access);
                } else if (resultType == 9) {
                    // This branch sets its button labels, title and message from text written here
                    // instead of from string resources.
                    exitButton.setText("Cancel Subscription");
                    nextButton.setText("Don't Cancel");
                    descriptionView.setText("This will end your subscription and you will lose access to the paid content. You can restart your subscription any time.");
                    titleView.setText("Are you sure?");
                    imageView.setImageResource(R.drawable.popup_are_you_sure);
                }
            } else {
                // Lesson-complete summary: all three buttons start visible with exit, return and
                // next-assignment labels.
                exitButton.setText(getContext().getResources().getString(R.string.Exit));
                returnButton.setText(getContext().getResources().getString(R.string.Return));
                nextButton.setText(getContext().getResources().getString(R.string.next_assignment));

                descriptionView.setText(Html.fromHtml(AppConfig.LESSON_COMPLETE_NEXT_MESSAGE));
                titleView.setText(Html.fromHtml(getContext().getResources().getString(R.string.nice_job)));
                imageView.setImageResource(R.drawable.popup_lesson_complete);

                // With no next lesson, the next button is hidden, return is highlighted, and the
                // description becomes AppConfig.LESSON_COMPLETE_MESSAGE.
                if (hasNextLesson == false) {
                    nextButton.setVisibility(View.GONE);
                    returnButton.setTextColor(getContext().getResources().getColor(R.color.questionPassageButtonColor));
                    descriptionView.setText(Html.fromHtml(AppConfig.LESSON_COMPLETE_MESSAGE));
                }
            }

            // Same position mapping as the lessonComplete branch, so the listener receives 0, 1 or
            // 2 whichever end layout is shown.
            exitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onPositionSelected(0);
                }
            });

            returnButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onPositionSelected(1);
                }
            });

            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onPositionSelected(2);
                }
            });

        } else {

           // Start layout: it shows the instructions, the question count and a single button; no
           // window height change is made here, unlike the end layouts.
           setContentView(R.layout.dialogue_start);

            TextView nextButton = (TextView) findViewById(R.id.textViewNextLesson);
            TextView questionCountView = (TextView) findViewById(R.id.textViewInformation);

            TextView descriptionView = (TextView) findViewById(R.id.textViewDescription);

            // Both sources pass through Html.fromHtml, so database instructions may contain markup
            // just like the AppConfig default.
            String descriptionText = drillId == -1? AppConfig.DRILL_INSTRUCTIONS:AppDatabaseHelper.getInstance(getContext()).getQgroupInstructions(drillId);
            descriptionView.setText(Html.fromHtml(descriptionText));
            questionCountView.setText(questionCount + " Questions");

            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The start button reports 0, the same value as exit in the end layouts, so
                    // the listener has to know which dialog it opened to read the value correctly.
                    listener.onPositionSelected(0);
                }
            });
        }

    }
}
