/*
 * Inflates the login options screen and turns taps on two of its views into page requests on the
 * host activity: the option card asks for page 1 and the option layout for page 0. Both click
 * handlers cast the host to LoginActivity and throw if it is any other activity or missing.
 */
package app.login.verify

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import app.ViewIds
import com.zenlafen.gre.R
import com.zenlafen.gre.section_login.activities.LoginActivity

class LoginOptionsFragment : Fragment() {

    private val TAG: String = javaClass.simpleName

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view: View? = inflater.inflate(R.layout.login_fragment_main, container, false)
        val optionCard = view?.findViewById<CardView>(ViewIds.option_card)
        val optionLayout = view?.findViewById<RelativeLayout>(ViewIds.option_layout)
        // The !! on both views makes inflation fail at once if either id is absent from the
        // layout.
        optionCard!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val activity = activity as LoginActivity?
                activity!!.goNextPage(1)
            }
        })
        optionLayout!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val activity = activity as LoginActivity?
                activity!!.goNextPage(0)
            }
        })
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
