/*
 * Holds the views of one cart row in a RecyclerView and reports edits to its quantity field
 * through textChangedListener. The quantity can change by typing, by an IME next or done action,
 * or by the down and up buttons. The buttons rewrite the field's text, so their changes pass
 * through the same TextWatcher as typing. lastValue is the shared record of the last reported
 * text, and each path reports only when the text differs from it. setViewValue sets lastValue
 * before filling the field, so binding a row is not reported as an edit.
 */
package com.pelvirix.pelvirix.views

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.getPx
import com.pelvirix.pelvirix.setColorFilter

class CartAssetViewHolder(view: View): RecyclerView.ViewHolder(view) {

    /**
     * Receives the field's text whenever it differs from lastValue. While this is null, changes
     * are still recorded in lastValue but are reported to no one.
     */
    var textChangedListener: ((s: CharSequence) -> Unit)? = null
    /**
     * Holds the last text that was reported or bound, and is compared with the field's current
     * text to drop repeats. For example, after binding 3, the watcher sees "3" and stays silent.
     */
    var lastValue = ""
    /**
     * Holds the adapter position from the last setViewValue call, which is also copied into
     * quantityField.tag.
     */
    var row = 0
    val bgView: CardView = view.findViewById(R.id.bg_view)
    val imageView: ImageView = view.findViewById(R.id.image_view)

    val additionalContainer: LinearLayout = view.findViewById(R.id.additional_container)
    val typeLabel: TextView = view.findViewById(R.id.type_label)
    val primaryLabel: TextView = view.findViewById(R.id.parameter_1_label)
    val secondaryLabel: TextView = view.findViewById(R.id.parameter_2_label)
    val primaryField: TextView = view.findViewById(R.id.parameter_1_field)
    val secondaryField: TextView = view.findViewById(R.id.parameter_2_field)

    val quantityField: EditText = view.findViewById(R.id.quantity_field)
    val numericControl: LinearLayout = view.findViewById(R.id.numeric_control)
    val controlDownIcon: View = view.findViewById(R.id.control_down_icon)
    val controlUpIcon: View = view.findViewById(R.id.control_up_icon)
    val controlDivider: View = view.findViewById(R.id.numeric_control_divider)
    val numericControlDown: Button = view.findViewById(R.id.numeric_control_down)
    val numericControlUp: Button = view.findViewById(R.id.numeric_control_up)

    init {
        // The clipToOutline property exists only from API 21, and there it crops the image to the
        // view's outline.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            imageView.clipToOutline = true

        quantityField.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Next and done both count as confirming the quantity. If the watcher has already
                // reported the same text, an action afterwards calls nothing.
                if ((actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE)) {
                    if (quantityField.text.toString() != lastValue) {
                        lastValue = quantityField.text.toString()
                        textChangedListener?.invoke(quantityField.text)
                    }
                }
                // Returning true marks every editor action as handled, including actions not
                // matched above, so the field's default handling of the action does not run.
                return true
            }
        })
        quantityField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            // This runs for every edit, including setText calls from the buttons and from
            // setViewValue.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.toString() != lastValue) {
                    lastValue = s.toString()
                    textChangedListener?.invoke(s)
                }
            }

            override fun afterTextChanged(s: Editable) {
            }

        })
        numericControlDown.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                handleNumericControlChange(-1)
            }

        })
        numericControlUp.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                handleNumericControlChange(1)
            }

        })
    }

    /**
     * Binds a quantity to this holder for a position. lastValue is set before setText so the
     * watcher finds the same string and does not report the bound value.
     */
    fun setViewValue(value: Int, position: Int) {
        lastValue = value.toString()
        row = position
        quantityField.tag = row
        quantityField.setText(lastValue)
    }

    private fun handleNumericControlChange(op: Int) {
        var value = quantityField.text.toString()
        // This is the fallback when the text is not a number, such as an empty field: down then
        // gives 0 and up gives 2.
        var intValue = 1
        try {
            intValue = value.toInt()
        } catch (e: Exception) {

        }
        // Down stops at zero, so 5 becomes 4 while 0 stays 0. For 0, the rewritten text equals
        // lastValue, so nothing is reported.
        if (op == -1 && intValue - 1 >= 0) intValue--
        else if (op == 1) intValue++

        quantityField.setText(intValue.toString())
    }



    /**
     * Applies theme colors looked up by name. Each drawable is mutate()d before tinting so the
     * change does not spread to other views sharing the same drawable state.
     */
    fun setupColorsForView(context: Context) {
        bgView.setCardBackgroundColor(getColorWithName(context, "FieldBackground"))
        setColorFilter(bgView.background?.mutate(), getColorWithName(context, "FieldBackground"), null)

        setColorFilter(typeLabel.background?.mutate(), getColorWithName(context, "BrandPrimary"), null)
        typeLabel.setTextColor(getColorWithName(context, "PrimaryBackground"))

        primaryLabel.setTextColor(getColorWithName(context, "SecondaryText"))
        primaryField.setTextColor(getColorWithName(context, "PrimaryText"))

        secondaryLabel.setTextColor(getColorWithName(context, "SecondaryText"))
        secondaryField.setTextColor(getColorWithName(context, "PrimaryText"))

        (quantityField.background?.mutate() as? GradientDrawable)?.let {
            it.setColor(getColorWithName(context, "FieldBackground"))
            it.setStroke(getPx(1f), getColorWithName(context, "TertiaryButton"))
        }

        quantityField.setTextColor(getColorWithName(context, "PrimaryText"))

        setColorFilter(numericControl.background?.mutate(), getColorWithName(context, "FieldControl"), null)
        setColorFilter(controlDownIcon.background?.mutate(), getColorWithName(context, "PrimaryText"), null)
        setColorFilter(controlUpIcon.background?.mutate(), getColorWithName(context, "PrimaryText"), null)
        controlDivider.setBackgroundColor(getColorWithName(context, "FieldControlDecoration"))
    }
}
