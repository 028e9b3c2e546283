/*
 * Runs one RecyclerView form row that is either an EditText or a Spinner, fixed by isSpinner in
 * init, with a floating label and optional up/down stepper buttons. The owner calls setViewValue
 * when binding, then updateFieldLabel to place the label. Edits, keyboard actions, spinner picks
 * and stepper taps reach the owner through the three nullable listener properties. lastValue is
 * the shared state: setViewValue seeds it, and each change handler compares against it so
 * listeners fire only on a real change. The label has two states, raised (getPx(14) top margin,
 * size 13, semibold bold) and lowered (getPx(24), size 19, medium normal), set either instantly or
 * through animateHint.
 */
package com.pelvirix.pelvirix.views

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Typeface
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.getPx
import com.pelvirix.pelvirix.setColorFilter
import java.util.Locale

/**
 * Visibility and listeners are wired only in init. Changing isSpinner later alters the branches in
 * setViewValue and updateFieldLabel, but not which view is shown or listened to.
 */
class FieldViewHolder(view: View, val context: Context, var isSpinner: Boolean, private val showNumericControl: Boolean, private val numericIsDouble: Boolean = false) : RecyclerView.ViewHolder(view) {

    /**
     * Each lookup uses !!, so constructing the holder throws if the inflated layout lacks any of
     * these ids.
     */
    val bgView = view.findViewById<CardView>(R.id.bg_view)!!
    val numericControl = view.findViewById<LinearLayout>(R.id.numeric_control)!!
    val controlDownIcon = view.findViewById<View>(R.id.control_down_icon)!!
    val controlUpIcon = view.findViewById<View>(R.id.control_up_icon)!!
    val controlDivider = view.findViewById<View>(R.id.numeric_control_divider)!!
    val field = view.findViewById<EditText>(R.id.field)!!
    var spinner = view.findViewById<Spinner>(R.id.spinner)!!
    val label = view.findViewById<TextView>(R.id.label)!!
    private val numericControlDown = view.findViewById<Button>(R.id.numeric_control_down)!!
    private val numericControlUp = view.findViewById<Button>(R.id.numeric_control_up)!!

    /**
     * Last text or spinner label seen. setViewValue("5") sets it before setText("5"), so the
     * resulting onTextChanged sees an equal string and the bind does not call textChangedListener.
     */
    var lastValue = ""
    /**
     * Set only by setViewValue; the same position is also stored in field.tag.
     */
    var row = 0
    var fieldActionListener: (() -> Unit)? = null
    var textChangedListener: ((CharSequence) -> Unit)? = null
    var spinnerChangedListener: ((parent: AdapterView<*>, view: View, position: Int, id: Long) -> Unit)? = null

    init {
        // In spinner mode the EditText is disabled and removed from layout, so it never takes
        // focus or input.
        if (isSpinner) {
            field.isFocusableInTouchMode = false
            field.isFocusable = false
            field.isClickable = false
            field.isEnabled = false
            field.visibility = View.GONE
            spinner.visibility = View.VISIBLE
        } else {
            field.isFocusableInTouchMode = true
            field.isFocusable = true
            field.isClickable = true
            field.isEnabled = true
            field.visibility = View.VISIBLE
            spinner.visibility = View.GONE
        }

        if (showNumericControl) {
            numericControl.visibility = View.VISIBLE
        } else {
            numericControl.visibility = View.GONE
        }

        if (!isSpinner) {
            // The label moves only when the field is empty; with text present it stays raised
            // whether or not the field has focus.
            field.onFocusChangeListener = object : View.OnFocusChangeListener {
                override fun onFocusChange(v: View, hasFocus: Boolean) {
                    if (hasFocus) {
                        if (field.text.isEmpty()) {
                            // Move label up
                            animateHint(false)
                        }
                    } else {
                        if (field.text.isEmpty()) {
                            // Move label down
                            animateHint(true)
                        }
                    }
                }
            }
        }

        if (!isSpinner) {
            field.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                        fieldActionListener?.invoke()
                    }
                    // Returning true consumes every editor action, including ones other than Done
                    // and Next, so the TextView's default handling is skipped.
                    return true
                }
            })
        }

        if (!isSpinner) {
            field.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {

                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // Filters out callbacks whose text equals the last seen value, such as
                    // programmatic setText of an unchanged value.
                    if (s.toString() != lastValue) {
                        lastValue = s.toString()
                        textChangedListener?.invoke(s)
                    }
                }

            })
        }

        if (isSpinner) {
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View, pos: Int, id: Long) {
                    // The shown text is read from the view with id label inside the spinner, so
                    // the item layout must contain such a TextView.
                    val selectedLabel = parent.findViewById<View>(R.id.label) as TextView
                    val selectedValue = if (spinner.selectedItem != null) {
                        selectedLabel.text.toString()
                    } else {
                        ""
                    }
                    // With no selected item, the leftover text is made transparent rather than
                    // cleared.
                    if (spinner.selectedItem != null) {
                        selectedLabel.setTextColor(getColorWithName(context, "PrimaryText"))
                    } else {
                        selectedLabel.setTextColor(ResourcesCompat.getColor(context.resources, android.R.color.transparent, null))
                    }
                    if (selectedValue != lastValue) {

                        // The label moves only when the value crosses between empty and non-empty.
                        // For example, "" to "Red" raises it, and "Red" to "Blue" leaves it in
                        // place. updateFieldLabel is called before lastValue changes but does not
                        // read lastValue.
                        if ((lastValue.isEmpty() && selectedValue.isNotEmpty()) || (lastValue.isNotEmpty() && selectedValue.isEmpty())) {
                            updateFieldLabel(true)
                        }
                        lastValue = selectedValue

                        spinnerChangedListener?.invoke(parent, view, pos, id)
                    }
                }
                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }
        }

        if (showNumericControl) {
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
    }

    /**
     * In spinner mode the hidden EditText is emptied and no spinner item is selected here. Seeding
     * lastValue means a later selection whose label equals value does not call
     * spinnerChangedListener.
     */
    fun setViewValue(value: String, position: Int) {

        lastValue = value
        row = position
        field.tag = position
        if (!isSpinner) {
            field.setText(value)
        } else {
            field.setText("")
        }
    }

    /**
     * Empty or unparseable text counts as 0. A sign other than 1 or -1 leaves the number unchanged
     * but still rewrites the text.
     */
    private fun handleNumericControlChange(sign: Int) {
        val currentValue = field.text.toString()

        // Decimal example: "2.5" minus gives "1.50", while "0.5" minus stays 0.5 and is rewritten
        // as "0.50".
        if (numericIsDouble) {
            var current = 0.0
            try {
                current = currentValue.toDouble()
            } catch (e: Exception) {

            }
            // Never step below zero
            if (sign == -1 && (current - 1.0) >= 0) {
                current--
            } else if (sign == 1) {
                current++
            }
            // Read before setText, because afterwards the field is never empty. The label animates
            // up only on the first step from an empty field; otherwise it is placed instantly.
            val animate = field.text.toString().isEmpty()

            // written with a point, as toDouble() reads it back, whatever the device's locale
            field.setText(String.format(Locale.US, "%.2f", current))

            updateFieldLabel(animate)
        } else {
            // Integer example: "abc" plus gives "1", and "0" minus stays "0".
            var current = 0
            try {
                current = currentValue.toInt()
            } catch (e: Exception) {

            }
            // Never step below zero
            if (sign == -1 && (current - 1) >= 0) {
                current--
            } else if (sign == 1) {
                current++
            }
            val animate = field.text.toString().isEmpty()

            field.setText(current.toString())

            updateFieldLabel(animate)
        }
    }

    /**
     * Raised when a spinner has a selected item or the EditText has text; lowered otherwise.
     * animate chooses between animateHint and jumping straight to the end state.
     */
    fun updateFieldLabel(animate: Boolean) {

        if (isSpinner || field.text.isEmpty()) {
            if (isSpinner && spinner.selectedItem != null) {
                if (animate) {
                    animateHint(false)
                } else {
                    // Matches the end state of animateHint(false), without the 200 ms transition.
                    val params = label.layoutParams as ConstraintLayout.LayoutParams
                    params.topMargin = getPx(14)
                    label.layoutParams = params
                    label.typeface = Typeface.create(ResourcesCompat.getFont(context, R.font.brand_font_semibold), Typeface.BOLD)
                    label.textSize = 13.0f
                }
            } else {
                if (animate) {
                    animateHint(true)
                } else {
                    // Matches the end state of animateHint(true).
                    val params = label.layoutParams as ConstraintLayout.LayoutParams
                    params.topMargin = getPx(24)
                    label.layoutParams = params
                    label.typeface = Typeface.create(ResourcesCompat.getFont(context, R.font.brand_font_medium), Typeface.NORMAL)
                    label.textSize = 19.0f
                }
            }
        } else {
            if (animate) {
                animateHint(false)
            } else {
                val params = label.layoutParams as ConstraintLayout.LayoutParams
                params.topMargin = getPx(14)
                label.layoutParams = params
                label.typeface = Typeface.create(ResourcesCompat.getFont(context, R.font.brand_font_semibold), Typeface.BOLD)
                label.textSize = 13.0f
            }
        }
    }

    /**
     * true lowers the label and false raises it. The typeface switches at once, while text size
     * and top margin change together over 200 ms through two separate animations.
     */
    fun animateHint(isEmpty: Boolean) {
        if (isEmpty) {
            label.typeface = Typeface.create(ResourcesCompat.getFont(context, R.font.brand_font_medium), Typeface.NORMAL)

            val start = getPx(14)
            val end = getPx(24)

            // ObjectAnimator calls setTextSize with each interpolated float, stepping 13 to 19.
            ObjectAnimator.ofFloat(label, "textSize", 13.0f, 19.0f).apply {
                duration = 200
            }.start()

            val anim = object : Animation() {
                override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
                    val params = label.layoutParams as ConstraintLayout.LayoutParams
                    // Linear interpolation per frame, truncated. If start were 30 and end 60,
                    // interpolatedTime 0.25 gives 37.5, which becomes 37.
                    val next = (start + ((end - start) * interpolatedTime)).toInt()
                    params.topMargin = next
                    label.layoutParams = params
                }

            }
            anim.duration = 200
            // Reassigning layoutParams each frame requests a new layout, so the margin itself
            // moves the label rather than only drawing it offset.
            anim.fillAfter = true
            label.startAnimation(anim)
        } else {
            label.typeface = Typeface.create(ResourcesCompat.getFont(context, R.font.brand_font_semibold), Typeface.BOLD)

            val start = getPx(24)
            val end = getPx(14)

            // Mirror of the lowering case: size 19 down to 13 while the margin goes from getPx(24)
            // to getPx(14).
            ObjectAnimator.ofFloat(label, "textSize", 19.0f, 13.0f).apply {
                duration = 200
            }.start()

            val anim = object : Animation() {
                override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
                    val params = label.layoutParams as ConstraintLayout.LayoutParams
                    val next = (start + ((end - start) * interpolatedTime)).toInt()
                    params.topMargin = next
                    label.layoutParams = params
                }

            }
            anim.duration = 200
            anim.fillAfter = true
            label.startAnimation(anim)
        }
    }

    /**
     * Applies named theme colors to every part of the row. mutate() lets each tinted drawable
     * change without affecting other views that share its state.
     */
    fun setupColorsForView(context: Context) {
        bgView.setCardBackgroundColor(getColorWithName(context, "FieldBackground"))
        setColorFilter(bgView.background?.mutate(), getColorWithName(context, "FieldBackground"), null)

        // This is the holder's own label; the spinner's selected-item label is colored separately
        // in onItemSelected.
        label.setTextColor(getColorWithName(context, "FieldPlaceholder"))

        field.setTextColor(getColorWithName(context, "PrimaryText"))

        // Tints the spinner dropdown to match the field background.
        setColorFilter(spinner.popupBackground?.mutate(), getColorWithName(context, "FieldBackground"), null)

        setColorFilter(numericControl.background?.mutate(), getColorWithName(context, "FieldControl"), null)

        // Both stepper icons are tinted through their backgrounds, so the icon artwork must be set
        // as a background.
        setColorFilter(controlDownIcon.background?.mutate(), getColorWithName(context, "PrimaryText"), null)
        setColorFilter(controlUpIcon.background?.mutate(), getColorWithName(context, "PrimaryText"), null)

        controlDivider.setBackgroundColor(getColorWithName(context, "FieldControlDecoration"))

    }
}
