/*
 * Opens the goal dialog when a question row's change text is tapped. The dialog starts from the
 * model's current goal, and its answer goes to a GoalChangeListener that reads this listener's
 * adapter, holder and position.
 */
package app.progress.adapter

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.recyclerview.widget.RecyclerView
import app.profile.goal.GoalDialog

internal class GoalClickListener(val adapter: ProgressAdapter, val holder: RecyclerView.ViewHolder, val position: Int) : View.OnClickListener{
    override fun onClick(v: View?) {
        val dialog: Dialog = GoalDialog(adapter.context,adapter.model.goal,GoalChangeListener(this))
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }
}
