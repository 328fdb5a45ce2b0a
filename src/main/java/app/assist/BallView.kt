package app.assist

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.TextView

/** A round button of the overlay: a solid circle (highlighted in its own colour) with a short word. */
class BallView(ctx: Context, val action: BallAction, val highlighted: Boolean) : TextView(ctx) {
    init {
        text = action.label
        textSize = 11f
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.parseColor(if (highlighted) "#F04B3A9E" else "#E6192140"))
        }
    }
}
