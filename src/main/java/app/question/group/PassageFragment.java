/*
 * Shows one passage, looked up by the lectureId argument, in the shared question-group layout with
 * the divider and pager hidden, and adds controls that depend on actionTypeId. With TYPE_PASSAGE
 * it shows a known/unknown toggle whose state is read from the database, flipped on each click and
 * written back, plus an optional next-lesson button that sets openNextLesson on the activity's
 * DrillViewModel before going back. With TYPE_NEXT it shows a Next or Finish card that calls
 * goToNextItem on the host. onCreate must read the arguments before onCreateView, which uses them
 * all.
 */
package app.question.group;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.zenlafen.gre.R;
import com.zenlafen.gre.helpers.database.AppDatabaseHelper;
import com.zenlafen.gre.helpers.model.Passage;
import com.zenlafen.gre.section_action.activities.ActionActivity;

import app.belnofen.DrillViewModel;

import katex.hourglass.in.mathlib.MathView;

/**
 * The empty constructor lets the fragment be recreated, and all its input comes from the arguments
 * bundle.
 */
public class PassageFragment extends Fragment {

    /**
     * Passage id from the "lectureID" argument, used both to load the text and as the key for the
     * completion flag.
     */
    private int lectureId;
    /**
     * Chooses the card label, Finish when true and Next otherwise, in the TYPE_NEXT branch only.
     */
    private boolean isLastLecture = false;
    private int actionTypeId;
    /**
     * Mirrors the stored completion state and is kept in step with the icon and the database by
     * the toggle listener.
     */
    private boolean known = false;
    /**
     * Values compared against actionTypeId; any other value shows neither the passage controls nor
     * the next card.
     */
    private static int TYPE_PASSAGE = 1;
    private static int TYPE_NEXT = 5;

    public PassageFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            lectureId = getArguments().getInt("lectureID");
            actionTypeId = getArguments().getInt("actionTypeID");
            isLastLecture = getArguments().getBoolean("isLastLecture");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_question_group, container, false);
        // Any exception thrown while loading or formatting the passage replaces the text with an
        // error naming the id, so the view is still returned.
        try {
            Passage passage = AppDatabaseHelper.getInstance(getContext()).getPassage(lectureId);
            this.known = AppDatabaseHelper.getInstance(getContext()).isPassageComplete(lectureId);
            // The cast sits inside the try, so a host that is not an ActionActivity ends in the
            // error text here.
            String passageText = passage.formatWithPrefix(((ActionActivity)getActivity()).headHtml);
            ((MathView) rootView.findViewById(R.id.textViewQuestionPassage)).setDisplayText(passageText);
        } catch (Exception ex) {
            String error = "No lecture found. Lecture group id:" + lectureId;
            ((MathView) rootView.findViewById(R.id.textViewQuestionPassage)).setDisplayText(error);
        }
        (rootView.findViewById(R.id.view_divider)).setVisibility(View.GONE);
        (rootView.findViewById(R.id.fullscreen_container)).setVisibility(View.GONE);

        if(actionTypeId == TYPE_PASSAGE) {
            (rootView.findViewById(R.id.passageResponse)).setVisibility(View.VISIBLE);
            ImageView imageView = ((ImageView) rootView.findViewById(R.id.passageStatus));

            if(known) {
                imageView.setImageResource(R.drawable.card_filter_radio_selected);
            } else {
                imageView.setImageResource(R.drawable.card_filter_radio_deslected);
            }

            // The icon is updated from the old value before known is flipped, and the new value is
            // then saved, so view, field and database agree after each click.
            rootView.findViewById(R.id.buttonPassageKnow).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(known) {
                        imageView.setImageResource(R.drawable.card_filter_radio_deslected);
                    } else {
                        imageView.setImageResource(R.drawable.card_filter_radio_selected);
                    }
                    known = !known;
                    AppDatabaseHelper.getInstance(getContext()).savePassageComplete(lectureId, known);
                }
            });

            // This cast is outside any try or instanceof check, so the TYPE_PASSAGE branch expects
            // an ActionActivity host.
            if(((ActionActivity)getActivity()).nextLessonExists) {
                ((TextView)rootView.findViewById(R.id.nextLessonName)).setText(String.format("Next: %s", ((ActionActivity) getActivity()).nextLessonName));
                rootView.findViewById(R.id.buttonNextLesson).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The flag is set on the activity-scoped view model before the back press,
                        // so whoever reads it after this screen closes sees the request.
                        ViewModelProviders.of(getActivity()).get(DrillViewModel.class).openNextLesson = true;
                        getActivity().onBackPressed();
                    }
                });
            } else {
                rootView.findViewById(R.id.buttonNextLesson).setVisibility(View.GONE);
            }

        } else if(actionTypeId == TYPE_NEXT) {
            (rootView.findViewById(R.id.cardViewNext)).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.nextTextView)).setText(isLastLecture ? "Finish" : "Next");

            (rootView.findViewById(R.id.cardViewNext)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The check skips the call when the fragment's host is not an ActionActivity.
                    if((getActivity() instanceof ActionActivity) ) {
                        ((ActionActivity) getActivity()).goToNextItem();
                    }
                }
            });
        }
        return rootView;
    }
}
