/*
 * Supplies the analytics pager with one fragment per tab and keeps a map from position to each
 * fragment currently instantiated. instantiateItem tags each fragment with its position as type_id
 * and records it, destroyItem drops it, and setFragmentsVisible forwards a flag to every recorded
 * fragment. setModel must run before the pager asks for the count or the titles, since both unwrap
 * the model.
 */
package app.analytics.adapters

import android.os.Bundle
import android.util.SparseArray
import android.view.ViewGroup
import analytics.model.AnalyticsViewModel
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import analytics.view.AnalyticsFragment as PagerFragment

class SectionPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

    private var model: AnalyticsViewModel? = null
    private val fragments = SparseArray<PagerFragment>()
    private val tabTitles = arrayOf("Verbal", "Quantitative", "Vocab", "Writing")


    /**
     * Returns a bare fragment; its type_id is set in instantiateItem after the superclass creates
     * or restores it.
     */
    override fun getItem(position: Int): PagerFragment {
        return PagerFragment()
    }

    fun setModel(model: AnalyticsViewModel) {
        this.model = model
    }

    fun setFragmentsVisible(visible: Boolean) {
         (0 until fragments.size()).forEach {
            val key = fragments.keyAt(it)
            fragments[key].setAdapterFlag(visible)
        }
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        fragments.remove(position)
        super.destroyItem(container, position, `object`)
    }

    override fun getCount(): Int {
        // A sectionCount of 0 falls back to four tabs, one for each built-in title.
        return if(model!!.sectionCount != 0) model!!.sectionCount else 4
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return if(model!!.filterNames.size > position) model!!.filterNames[position] else tabTitles[position]
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val f = super.instantiateItem(container, position) as PagerFragment
        val args = Bundle()
        args.putInt("type_id", position)
        f.arguments = args
        fragments.put(position, f)
        return f
    }

}
