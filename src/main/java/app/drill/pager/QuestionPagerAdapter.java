/*
 * Pages through the questions of one question group, creating a QuestionFragment for each page and
 * filling its arguments with the group and position data. setGroup loads the question list from
 * the database, so it must be called before the pager asks for getCount or instantiateItem. Live
 * fragments are kept in a sparse array keyed by position: instantiateItem adds them and
 * destroyItem removes them, so releaseFragments reaches only the pages currently held.
 */
package app.drill.pager;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.question.group.QuestionFragment;

import com.zenlafen.gre.helpers.database.AppDatabaseHelper;
import com.zenlafen.gre.helpers.model.Question;

import java.util.ArrayList;

public class QuestionPagerAdapter extends FragmentStatePagerAdapter {

    /* notified with the position of each page as it is instantiated */

    public interface QuestionPositionListener {
        void onPositionSelected(int position);
    }

    private ArrayList<Question> questions;
    private int groupId;
    private boolean isLastGroup = false;
    private SparseArray<QuestionFragment> fragments = new SparseArray<>();

    private int groupPosition;
    private QuestionPositionListener listener;

    /**
     * Walks the entries by storage index with keyAt, then fetches each fragment by its key.
     */
    public void releaseFragments() {
        for(int i = 0; i < fragments.size(); i++){
            int key = fragments.keyAt(i);
            fragments.get(key).refreshNavigation();
        }
    }

    public QuestionPagerAdapter(FragmentManager fm, int groupPosition, QuestionPositionListener listener) {
        super(fm);
        this.listener = listener;
        this.groupPosition = groupPosition;
    }

    public void setGroup(int groupId, boolean isLastGroup, AppDatabaseHelper database) {
        this.groupId = groupId;
        this.isLastGroup = isLastGroup;
        // The list is replaced outright, and its size becomes the page count.
        this.questions = database.getQuestionsForQgroup(groupId);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return questions.size();
    }

    @Override
    public Fragment getItem(int i) {
        return new QuestionFragment();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super returns a fragment the FragmentManager already holds, or one newly made by
        // getItem. Its arguments are merged into the existing bundle rather than replaced, because
        // setArguments cannot be called on a fragment that is already added.
        QuestionFragment frag = (QuestionFragment)super.instantiateItem(container, position);
        Bundle args = new Bundle();

        args.putInt("outerPosition", groupPosition);
        args.putInt("innerPosition", position);
        // With 5 questions, only position 4 gets true.
        args.putBoolean("isLastQuestion", position == questions.size() - 1);
        args.putBoolean("isLastQuestionGroup", isLastGroup);
        args.putInt("questionGroupID", groupId);
        args.putInt("questionID", questions.get(position).getQuestionID());
        if(frag.getArguments() != null) {
            frag.getArguments().putAll(args);
        } else {
            frag.setArguments(args);
        }
        fragments.put(position, frag);
        // This fires on every instantiation, so it reports each page as it is created rather than
        // strictly the page on screen.
        listener.onPositionSelected(position);
        return frag;
    }

}
