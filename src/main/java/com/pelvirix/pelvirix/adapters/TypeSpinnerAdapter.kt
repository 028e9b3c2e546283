package com.pelvirix.pelvirix.adapters

import android.content.Context

// Asset types: each item is {value: type key, display: type name}; shows the display name
class TypeSpinnerAdapter(context: Context, private val types: List<Map<String, String>>) : LabelSpinnerAdapter(context) {

    override fun getCount(): Int {
        return types.size
    }

    override fun getItem(position: Int): Map<String, String> {
        return types[position]
    }

    override fun label(position: Int): String {
        // A missing display key shows as an empty label. The value key is read by getItem callers.
        return types[position]["display"] ?: ""
    }
}
