/*
 * A spinner position is the list index, so getItem(position) returns the selected organization's
 * map; a missing or non-string "name" shows an empty label instead of throwing.
 */
package com.pelvirix.pelvirix.adapters

import android.content.Context

// Platform organizations: each item is {id, name}; shows the name
class OrganizationSpinnerAdapter(context: Context, private val organizations: List<Map<String, Any>>) : LabelSpinnerAdapter(context) {

    override fun getCount(): Int {
        return organizations.size
    }

    override fun getItem(position: Int): Map<String, Any> {
        return organizations[position]
    }

    override fun label(position: Int): String {
        return organizations[position]["name"] as? String ?: ""
    }
}
