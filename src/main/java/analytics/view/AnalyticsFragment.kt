/*
 * Shows the analytics sections in a RecyclerView. onCreate reads type_id from the fragment's
 * arguments, and onCreateView builds an AnalyticsRecyclerAdapter from that id and the
 * AnalyticsViewModel. The ViewModel is scoped to the activity, so every fragment in the same
 * activity shares one ViewModel and one build of the sections.
 */
package analytics.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.adapters.AnalyticsRecyclerAdapter
import analytics.model.AnalyticsViewModel
import com.zenlafen.gre.R
import java.util.HashMap

class AnalyticsFragment : Fragment() {
    private var adapter: AnalyticsRecyclerAdapter? = null
    private var views: HashMap<Int, View>? = null
    private var typeId: Int = 0

    fun setAdapterFlag(flag: Boolean) {
        // Does nothing until onCreateView has created the adapter.
        adapter?.refreshItems(flag)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // getInt gives 0 when the argument is absent, matching the field's default.
            typeId = it.getInt("type_id")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.analytics_recycler_container, container, false)


        if(this.isAdded) {
            val recyclerContainer: RecyclerView = view.findViewById(R.id.rv_container)

            recyclerContainer.layoutManager = LinearLayoutManager(activity)

            // Scoping to the activity means getSections starts the build only once across these
            // fragments.
            val viewModel = ViewModelProviders.of(activity!!).get(AnalyticsViewModel::class.java)

            adapter = AnalyticsRecyclerAdapter(context!!, viewModel, typeId)

            recyclerContainer.adapter = adapter
        }

        return view
    }

    fun clearViews(){
        views?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the view map when the fragment's view is destroyed.
        clearViews()
    }
}
