/*
 * Funnels both getItemViewType and onBindViewHolder through setupEnumerateView, telling them apart
 * by the enumerate flag and a null holder during type lookup. By default the adapter has no rows
 * and inflates viewType directly as a layout id. focusNextField moves keyboard focus down a form
 * list and dismisses the keyboard when no enabled field follows.
 */
package com.pelvirix.pelvirix.components.shared

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.hideKeyboard

open class BaseRecyclerViewAdapter(val context: Activity): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val row = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return BaseViewHolder(row)
    }

    override fun getItemViewType(position: Int): Int {
        return this.setupEnumerateView(null, position, true)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        this.setupEnumerateView(holder, position, false)
    }

    override fun getItemCount(): Int {
        return 0
    }

    fun focusNextField(recycler: RecyclerView?, field: EditText, position: Int) {
        // Scrolls first so that the next row is laid out and can be found by focusSearch.
        recycler?.scrollToPosition(position + 1)
        val nextField = field.focusSearch(View.FOCUS_DOWN)

        // A null result ends the form, and an enabled EditText takes focus. Any other view is
        // searched for an enabled child field, and every miss hides the keyboard and clears focus.
        when(nextField) {
            null    ->  {
                this.hideAndClearFocus()
            }
            is EditText    ->  {
                if (nextField.isEnabled) {
                    nextField.requestFocus()
                } else {
                  this.hideAndClearFocus()
                }
            }
            else                -> {
                // Compound fields keep their EditText under R.id.field
                val nextEditField = nextField.findViewById<EditText>(R.id.field)
                if (nextEditField != null && nextEditField.isEnabled) {
                    nextEditField.requestFocus()
                } else {
                    this.hideAndClearFocus()
                }
            }
        }
    }

    open fun setupEnumerateView(holder: RecyclerView.ViewHolder?, position: Int, enumerate: Boolean): Int {
        return 0
    }

    inner class BaseViewHolder(view: View): RecyclerView.ViewHolder(view)

    private fun hideAndClearFocus() {
        hideKeyboard(context)
        context.currentFocus?.clearFocus()
    }

}
