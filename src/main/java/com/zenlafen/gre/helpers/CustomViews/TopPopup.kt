/*
 * Shows a banner by inflating layout_top_popup into a given parent, filling its title (parsed as
 * HTML) and icon and wiring its action button to a callback. The constructor only stores the
 * inputs; nothing appears until show is called.
 */
package com.zenlafen.gre.helpers.CustomViews

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.zenlafen.gre.R
import com.zenlafen.gre.helpers.font.TextView.TextViewMuseo500
import com.zenlafen.gre.helpers.font.TextView.TextViewMuseo700

import app.ViewIds

class TopPopup
{
    private var context: Context
    private var clickListener: (Int) -> Unit
    private var icon: Drawable
    private var title: String
    private var parent: ViewGroup

    constructor(context: Context, icon: Drawable, title: String, parent: ViewGroup, clickListener: (output: Int) -> Unit)
    {
        this.context = context
        this.icon = icon
        this.title = title
        this.parent = parent
        this.clickListener = clickListener
    }

    fun show()
    {
        // Inflating with a parent attaches the layout and returns the parent, so the lookups below
        // search the whole parent.
        var view = LayoutInflater.from(context).inflate(R.layout.layout_top_popup, parent)
        view.findViewById<TextViewMuseo700>(ViewIds.actionButton).setOnClickListener(object: View.OnClickListener
        {
            override fun onClick(v: View?)
            {
                // The callback always receives 0.
                clickListener(0)
            }
        })
        (view.findViewById<TextViewMuseo500>(ViewIds.titleTextView)).text = Html.fromHtml(title)
        (view.findViewById<ImageView>(ViewIds.iconImageView)).setImageDrawable(icon)
    }
}
