/*
 * Applies a goal picked in the goal dialog: stores it on the adapter's model, rewrites the clicked
 * row's goal text, redraws that row and passes the goal to onGoalChangedNotifier.
 */
package app.progress.adapter

import app.profile.goal.GoalDialog

internal class GoalChangeListener(private val clickListener: GoalClickListener) : GoalDialog.OnGoalChosenListener {
    override fun onGoalChosen(goal: Int) {
        clickListener.adapter.model.goal = goal
        (clickListener.holder as ProgressAdapter.QuestionProgressViewHolder).goalView.text = "${clickListener.adapter.model.goal} question/day goal"
        clickListener.adapter.notifyItemChanged(clickListener.position)
        clickListener.adapter.onGoalChangedNotifier(clickListener.adapter.model.goal)
    }
}
