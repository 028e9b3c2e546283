/*
 * Subclasses supply only getCount, getItem and label. The closed spinner view and every dropdown
 * row go through one shared builder, so both always show the same text. An item's id is just its
 * position, so ids change whenever the list is reordered.
 */
package com.pelvirix.pelvirix.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.pelvirix.pelvirix.R

// A spinner adapter whose rows (closed and dropped down) are R.layout.spinner_item, showing label(position)
abstract class LabelSpinnerAdapter(private val context: Context) : BaseAdapter() {

    /**
     * Called on every bind, including recycled rows, so it must return text for every position
     * from zero to getCount() minus one.
     */
    abstract fun label(position: Int): String

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return labelView(position, convertView, parent)
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return labelView(position, convertView, parent)
    }

    private fun labelView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row skips inflation, so the label is set on every call and not only on new
        // rows; attachToRoot false leaves adding the row to the spinner.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.spinner_item, parent, false)
        view.findViewById<TextView>(R.id.label)?.text = label(position)
        return view
    }
}
