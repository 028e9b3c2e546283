package com.pelvirix.pelvirix.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.pelvirix.pelvirix.R

// Choices of a "choice" field: each item is {id, value}; shows the value.
// Row 0 is the placeholder prompt (e.g. "Select an Option"); its item is null, i.e. nothing chosen,
// so choice i is at row i + 1.
class PropertySpinnerAdapter(
    private val context: Context,
    private val choices: List<Map<*, *>>,
    private val placeholder: String
) : BaseAdapter() {

    override fun getCount(): Int {
        return choices.size + 1
    }

    override fun getItem(position: Int): Map<*, *>? {
        return if (position == 0) null else choices[position - 1]
    }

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
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.spinner_item, parent, false)
        val text = if (position == 0) placeholder else choices[position - 1]["value"] as? String ?: ""
        view.findViewById<TextView>(R.id.label)?.text = text
        return view
    }
}
