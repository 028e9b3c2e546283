package com.pelvirix.pelvirix.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.pelvirix.pelvirix.R

// Asset types: each item is {value: type key, display: type name}; shows the display name
class TypeSpinnerAdapter(private val context: Context, private val types: List<Map<String, String>>) : BaseAdapter() {

    override fun getCount(): Int {
        return types.size
    }

    override fun getItem(position: Int): Map<String, String> {
        return types[position]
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
        view.findViewById<TextView>(R.id.label)?.text = types[position]["display"] ?: ""
        return view
    }
}
