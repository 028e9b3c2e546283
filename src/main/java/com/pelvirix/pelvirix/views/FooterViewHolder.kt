/*
 * Holds a bare RecyclerView footer row; its setupColorsForView takes a context but changes
 * nothing.
 */
package com.pelvirix.pelvirix.views

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    fun setupColorsForView(context: Context) {
    }
}
