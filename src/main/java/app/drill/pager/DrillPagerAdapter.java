package app.drill.pager;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.question.group.PassageFragment;
import app.question.group.QuestionGroupFragment;
import app.question.group.WritingDrillFragment;

import java.util.ArrayList;

/**
 * One page per (id, type) pair in items. Each page set up in instantiateItem is kept in fragments,
 * keyed by position, until it is destroyed.
 */
public class DrillPagerAdapter extends FragmentStatePagerAdapter {

    // page types, stored as the second value of each item
    private static final int ACTION_TYPE_LECTURE = 1;
    /**
     * The type values must match the second element of each pair in items. Any other value falls
     * into the default branches.
     */
    private static final int ACTION_TYPE_QGROUP = 2;
    private static final int ACTION_TYPE_WRITING_DRILL = 7;

    public interface GroupPositionListener {
        /**
         * called whenever the page at a position is instantiated
         *
         * @param position position of the instantiated page
         */
        void onPositionSelected(int position);
    }

    private int actionTypeId;
    /**
     * Holds only pages between instantiateItem and destroyItem. Any other position reads as null.
     */
    private SparseArray<Fragment> fragments = new SparseArray<>();
    private ArrayList<Pair<Integer, Integer>> items;
    private GroupPositionListener listener;


    public boolean goToQuestion(int position, int innerPosition) {
        // The && stops non-group pages before the cast. The page at position must currently be
        // held, otherwise getFragmentAt gives null.
        return getItemType(position) == ACTION_TYPE_QGROUP && ((QuestionGroupFragment) this.getFragmentAt(position)).goToPage(innerPosition);
    }

    public boolean goToNextQuestion(int position) {
        return getItemType(position) == ACTION_TYPE_QGROUP && ((QuestionGroupFragment) this.getFragmentAt(position)).goNext();
    }

    public void resetQuestionStates() {
        // Only held pages are refreshed, so a group that is not instantiated keeps whatever state
        // it restores later.
        for (int i = 0; i < fragments.size(); i++) {
            if ((fragments.valueAt(i) instanceof QuestionGroupFragment)) {
                int fragmentKey = fragments.keyAt(i);
                ((QuestionGroupFragment) fragments.get(fragmentKey)).refreshQuestions();
            }
        }
    }

    /**
     * @return 0 if the page at that position is not a question group, else the
     * current position inside that question group
     */
    public int getQuestionGroupState(int position) {
        // A return of 0 is ambiguous: it can mean a non-group page or the first position inside a
        // group.
        if (getItemType(position) != ACTION_TYPE_QGROUP) {
            return 0;
        }
        return ((QuestionGroupFragment) this.getFragmentAt(position)).currentPosition();
    }

    public DrillPagerAdapter(FragmentManager fm, GroupPositionListener listener) {
        super(fm);
        this.listener = listener;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Dropping the entry first means getFragmentAt returns null for a page once teardown
        // starts.
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public int getItemType(int position) {
        // setItems must run before any call here, since items starts out null. The position must
        // be in range.
        return items.get(position).second;
    }

    public Fragment getFragmentAt(int position) {
        return fragments.get(position);
    }

    /**
     * Set the pages shown by this adapter
     *
     * @param items pairs of (id, page type), one for each page
     * @param actionTypeId action type passed on to lecture pages
     */
    public void setItems(ArrayList<Pair<Integer, Integer>> items, int actionTypeId) {
        // The list is held by reference, so later edits by the caller change the pages this
        // adapter reports.
        this.items = items;
        this.actionTypeId = actionTypeId;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Fragment getItem(int position) {
        // An unknown type still builds a question group page, but the default branch of
        // instantiateItem neither stores it nor passes it arguments.
        switch (getItemType(position)) {
            case DrillPagerAdapter.ACTION_TYPE_LECTURE:
                return new PassageFragment();
            case ACTION_TYPE_QGROUP:
                return new QuestionGroupFragment();
            case ACTION_TYPE_WRITING_DRILL:
                return new WritingDrillFragment();
            default:
                return new QuestionGroupFragment();
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        switch (getItemType(position)) {
            /**
             * this is the code executed if current group is a passage fragment
             */
            case ACTION_TYPE_LECTURE:
                // The cast relies on getItem building a PassageFragment for this same type.
                PassageFragment passageFragment = (PassageFragment) super.instantiateItem(container, position);
                Bundle passageArgs = new Bundle();
                passageArgs.putInt("lectureID", items.get(position).first);
                passageArgs.putInt("actionTypeID", actionTypeId);
                // With 5 items, only position 4 is marked as the last lecture.
                passageArgs.putBoolean("isLastLecture", position == items.size() - 1);

                // Merging keeps any keys already in an existing bundle. setArguments is used only
                // when the fragment has no bundle yet.
                if (passageFragment.getArguments() != null) {
                    passageFragment.getArguments().putAll(passageArgs);
                } else {
                    passageFragment.setArguments(passageArgs);
                }

                fragments.put(position, passageFragment);
                // Fires for every page set up here, so it reports instantiation, which need not be
                // the page on screen.
                listener.onPositionSelected(position);
                return passageFragment;
            /**
             * this is the code executed if current group is a question group fragment
             */
            case ACTION_TYPE_QGROUP:
                QuestionGroupFragment qGroupFragment = (QuestionGroupFragment) super.instantiateItem(container, position);
                Bundle args = new Bundle();
                // Only question group pages receive their pager position.
                args.putInt("position", position);
                args.putInt("questionGroupID", items.get(position).first);
                args.putBoolean("isLastQuestionGroup", position == items.size() - 1);
                if (qGroupFragment.getArguments() != null) {
                    qGroupFragment.getArguments().putAll(args);
                } else {
                    qGroupFragment.setArguments(args);
                }

                fragments.put(position, qGroupFragment);
                listener.onPositionSelected(position);

                return qGroupFragment;

            /**
             * this is the code executed if current group is a writing drill fragment
             */
            case ACTION_TYPE_WRITING_DRILL:
                // Writing drill pages get no last-page flag, and their position goes under
                // "fragmentIdx".
                WritingDrillFragment writingFragment = (WritingDrillFragment) super.instantiateItem(container, position);
                Bundle wrdrillArgs = new Bundle();
                wrdrillArgs.putInt("WritingDrillID", items.get(position).first);
                wrdrillArgs.putInt("fragmentIdx", position);

                if (writingFragment.getArguments() != null) {
                    writingFragment.getArguments().putAll(wrdrillArgs);
                } else {
                    writingFragment.setArguments(wrdrillArgs);
                }
                fragments.put(position, writingFragment);
                listener.onPositionSelected(position);
                return writingFragment;

            /**
             * if current group is none of passage, question group, or writing drill,
             * no arguments are bundled and only super is called.
             */
            default:
                // Not stored in fragments and no listener call, so getFragmentAt stays null for
                // this position.
                return super.instantiateItem(container, position);
        }

    }

}
