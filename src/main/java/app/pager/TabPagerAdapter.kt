/*
 * Supplies four fixed login-flow fragments to a ViewPager and keeps the fragment currently
 * attached at each position, so callers can fetch it with getRegisteredFragment. instantiateItem
 * records whatever the base adapter returns, whether newly built through getItem or reattached by
 * the fragment manager, and destroyItem drops it.
 */
package app.pager

import android.util.SparseArray
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import app.login.verify.LoginOptionsFragment
import app.login.verify.OtpVerifyFragment
import app.login.verify.SendOtpFragment
import app.login.verify.SignInFragment

class TabPagerAdapter(fm: FragmentManager) :
    FragmentPagerAdapter(fm)
{
    private val TAG=javaClass.simpleName

    /**
     * Holds the fragments instantiated and not yet destroyed, keyed by position, including those
     * the fragment manager restored without calling getItem.
     */
    private val registeredFragments: SparseArray<Fragment> =
        SparseArray<Fragment>()

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        super.destroyItem(container, position, item)
        registeredFragments.remove(position)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position) as Fragment
        registeredFragments.put(position, fragment)
        return fragment
    }

    fun getRegisteredFragment(position: Int): Fragment? {
        return registeredFragments.get(position)
    }

    override fun getItem(position: Int): Fragment {
        var fragment: Fragment = when(position){
            0->LoginOptionsFragment()
            1->SignInFragment()
            2->SendOtpFragment()
            3->OtpVerifyFragment()
            else -> Fragment()
        }

        // When reached through instantiateItem, this entry is overwritten right after with the
        // same fragment.
        registeredFragments.put(position,fragment)

        return fragment
    }

    override fun getCount(): Int {
        // Matches the four cases in getItem, so the plain Fragment branch is reached only for
        // other positions.
        return 4
    }

}
