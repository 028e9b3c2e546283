/*
 * Insets listener that sets the view's top margin to the top system inset plus getPx(20). It
 * passes the insets on unchanged.
 */
package com.pelvirix.pelvirix.components.main

import android.view.View
import android.view.ViewGroup
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import com.pelvirix.pelvirix.getPx

object ScanFragmentOnCreateViewClosure4 : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // This cast throws unless the view's parent gives it margin layout params.
        val mlp = view.layoutParams as ViewGroup.MarginLayoutParams
        mlp.topMargin = insets.systemWindowInsetTop + getPx(20)
        return insets
    }
}
