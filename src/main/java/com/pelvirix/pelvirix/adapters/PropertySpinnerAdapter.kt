package com.pelvirix.pelvirix.adapters

import android.content.Context

// Choices of a "choice" field: each item is {id, value}; shows the value.
// Row 0 is the placeholder prompt (e.g. "Select an Option"); its item is null, i.e. nothing chosen,
// so choice i is at row i + 1.
class PropertySpinnerAdapter(
    context: Context,
    private val choices: List<Map<*, *>>,
    private val placeholder: String
) : LabelSpinnerAdapter(context) {

    override fun getCount(): Int {
        return choices.size + 1
    }

    override fun getItem(position: Int): Map<*, *>? {
        // Position 0 gives null so callers can tell the prompt from a real choice. With 3 choices,
        // rows 1 to 3 map to choices 0 to 2.
        return if (position == 0) null else choices[position - 1]
    }

    override fun label(position: Int): String {
        return if (position == 0) placeholder else choices[position - 1]["value"] as? String ?: ""
    }
}
