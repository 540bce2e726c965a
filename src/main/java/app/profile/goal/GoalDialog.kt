/*
 * A dialog with no title shows an integer goal and lets the user step it down, stopping at 1, or
 * up, stopping at 50. The confirm button hands the value shown to the optional listener and closes
 * the dialog. The public goal field is changed in place by the buttons, so it always matches the
 * number on screen.
 */
package app.profile.goal

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import app.ViewIds
import com.zenlafen.gre.R
import com.zenlafen.gre.helpers.font.TextView.TextViewMuseo700

class GoalDialog(context: Context, var goal: Int, val listener: OnGoalChosenListener?): Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.user_section_goal_dialog)

        val lp = this.window!!.attributes

        // Full width is used only when the is_landscape flag is false and device_type equals
        // "and_phone"; otherwise the layout's own width is kept.
        if (!context.resources.getBoolean(R.bool.is_landscape)) {
            if (context.resources.getString(R.string.device_type) == "and_phone") {
                lp.width = WindowManager.LayoutParams.MATCH_PARENT
            }
        }

        // The changed attributes are assigned back so the window applies the new width.
        window!!.attributes = lp

        val goalText = findViewById<TextViewMuseo700>(ViewIds.goalTextView)
        goalText.text = goal.toString()

        findViewById<TextViewMuseo700>(ViewIds.goalConfirmButton).setOnClickListener {
            listener?.onGoalChosen(goal)
            dismiss()
        }

        findViewById<ImageView>(ViewIds.goalDecreaseButton).setOnClickListener {
            // From 2 the goal steps to 1 and then stays there; a start value below 1 is never
            // changed by this button.
            if (goal > 1) goal--
            goalText.text = goal.toString()
        }

        findViewById<ImageView>(ViewIds.goalIncreaseButton).setOnClickListener {
            if (goal < 50) goal++
            goalText.text = goal.toString()
        }

    }

    interface OnGoalChosenListener {
        fun onGoalChosen(goal: Int)
    }
}
