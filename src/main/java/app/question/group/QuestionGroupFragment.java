/*
 * Hosts one question group: an optional passage panel above a ViewPager of the group's questions
 * built by QuestionPagerAdapter. The passage is shown only when the device is in landscape or the
 * device type is "and_tab"; otherwise the panel and divider are hidden. Page selections are
 * forwarded to the activity's setCurrentOffset, and goNext, goToPage, currentPosition and
 * refreshQuestions give callers control of the pager. Those methods use pager, which is assigned
 * only in onCreateView, so they need the view to exist.
 */
package app.question.group;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.zenlafen.gre.R;
import com.zenlafen.gre.helpers.database.AppDatabaseHelper;
import com.zenlafen.gre.helpers.model.Passage;
import com.zenlafen.gre.section_action.activities.ActionActivity;

import app.drill.pager.QuestionPagerAdapter;

import katex.hourglass.in.mathlib.MathView;

public class QuestionGroupFragment extends Fragment {

    ViewPager pager ;
    int questionGroupId;
    private boolean isLastQuestionGroup = false;
    /**
     * Group position from the arguments, passed to the adapter; -1 when there are no arguments.
     */
    private int position = -1;
    private String prefix = "";
    /**
     * Offscreen page limit, which keeps one page on each side of the current one alive.
     */
    private static int pageLimit = 1;


    public QuestionGroupFragment() {
        // Required empty public constructor
    }


    /**
     * Asks the adapter to release its question fragments; the cast expects the adapter set in
     * onCreateView.
     */
    public void refreshQuestions() {
        ((QuestionPagerAdapter)pager.getAdapter()).releaseFragments();
    }

    public int currentPosition() {
        return pager.getCurrentItem();
    }

    /**
     * Moves one page forward only when one exists: with 3 pages and current item 2 nothing moves
     * and false is returned.
     */
    public boolean goNext() {
        if(pager.getCurrentItem() < pager.getAdapter().getCount() - 1) {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
            return true;
        }
        return false;
    }

    /**
     * Accepts only 0 to count - 1, returning false for any other page without moving.
     */
    public boolean goToPage(int p) {
        if(p < pager.getAdapter().getCount() && p >= 0) {
            pager.setCurrentItem(p);
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            questionGroupId = getArguments().getInt("questionGroupID");
            position = getArguments().getInt("position");
            isLastQuestionGroup = getArguments().getBoolean("isLastQuestionGroup");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The adapter's position callback is a no-op; page changes are reported by the listener
        // added below.
        QuestionPagerAdapter adapter = new QuestionPagerAdapter(getChildFragmentManager(), position, new QuestionPagerAdapter.QuestionPositionListener() {
            @Override
            public void onPositionSelected(int position) {

            }
        });
        Passage passage = AppDatabaseHelper.getInstance(getContext()).getPassageForQgroup(questionGroupId);
        View rootView = inflater.inflate(R.layout.layout_question_group, container, false);
        MathView passageTextView = (MathView) rootView.findViewById(R.id.textViewQuestionPassage);
        if(getActivity() instanceof ActionActivity) {

            if (passage != null) {
                // Portrait on a device type other than "and_tab" hides the passage, even when one
                // exists.
                if (!getResources().getBoolean(R.bool.is_landscape) && !getResources().getString(R.string.device_type).equals("and_tab")) {
                    (rootView.findViewById(R.id.view_divider)).setVisibility(View.GONE);
                    (rootView.findViewById(R.id.scrollViewPassage)).setVisibility(View.GONE);
                } else {
                    (rootView.findViewById(R.id.view_divider)).setVisibility(View.VISIBLE);
                    (rootView.findViewById(R.id.scrollViewPassage)).setVisibility(View.VISIBLE);
                    passageTextView.setDisplayText(prefix + passage.formatWithPrefix(((ActionActivity)getActivity()).headHtml));
                }

            } else {
                (rootView.findViewById(R.id.view_divider)).setVisibility(View.GONE);
                (rootView.findViewById(R.id.scrollViewPassage)).setVisibility(View.GONE);
            }
        }
         // The question pager sits in the layout's fullscreen container.
         pager = (ViewPager) rootView.findViewById(R.id.fullscreen_container);
        pager .setOffscreenPageLimit(pageLimit);
        // onPageSelected forwards the index it receives to the activity's setCurrentOffset. The
        // other two overrides do nothing.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if(getActivity() instanceof  ActionActivity) {
                    ((ActionActivity)getActivity()).setCurrentOffset(position);

                }
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // The group is set on the adapter before it is attached, so the pager asks for pages only
        // after the group is known.
        adapter.setGroup(questionGroupId, this.isLastQuestionGroup, AppDatabaseHelper.getInstance(getContext()));
        pager.setAdapter(adapter);

        // Every new view starts on the first question.
        pager.setCurrentItem(0);

        return rootView;
    }
}
