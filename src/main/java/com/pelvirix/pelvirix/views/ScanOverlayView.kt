/*
 * Draws a white overlay with a transparent rounded window cut out of its center, on top of the
 * layout's children. The overlay is cached as a bitmap, built lazily on the first draw after each
 * layout. onLayout clears the cache, so a resize gets a new bitmap at the new size.
 */
package com.pelvirix.pelvirix.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.os.Build
import android.util.AttributeSet
import android.widget.LinearLayout

import com.pelvirix.pelvirix.getPx

class ScanOverlayView: LinearLayout {
    private var bitmap: Bitmap? = null
    
    constructor(context: Context): super(context)
    constructor(context: Context, attrs: AttributeSet): super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int): super(context, attrs, defStyleAttr)
    
    override fun isInEditMode(): Boolean {
        return true
    }
    
    /**
     * Children are drawn first, so the overlay covers them everywhere except inside the cut-out
     * window.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (bitmap == null) {
            createWindowFrame()
        }
        
        canvas.drawBitmap(bitmap!!, 0f, 0f, null)
    }
    
    /**
     * Width and height must be positive, since Bitmap.createBitmap rejects zero sizes, so the
     * defaults only work once the view has been laid out.
     */
    fun createWindowFrame(width: Int = this.getWidth(), height: Int = this.getHeight()) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap!!)
        val rect = RectF(0f, 0f, width.toFloat(), height.toFloat())
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = resources.getColor(android.R.color.white)
        canvas.drawRect(rect, paint)
        // Clear a transparent scan window out of the white overlay
        paint.color = Color.TRANSPARENT
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OUT)
        
        // In portrait 1080×1920 the window is about 981.8 by 432 (1080/1.1, 1080/2.5), with
        // padding of 744 at top and bottom and about 49.1 at each side. In landscape 1920×1080 it
        // is 960 by about 369.2.
        val frameWidth = width / (if (width < height) 1.1 else 2.0)
        val frameHeight = width / (if (width < height) 2.5 else 5.2)
        
        val topBottomPadding = ((height - frameHeight) / 2).toFloat()
        val bottom = (topBottomPadding + frameHeight).toFloat()
        val sidePadding = ((width - frameWidth) / 2).toFloat()
        val right = (sidePadding + frameWidth).toFloat()
        val radius = getPx(6).toFloat()
        
        // The float-coordinate drawRoundRect overload needs Lollipop, so older devices get a
        // square-cornered window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            canvas.drawRoundRect(sidePadding, topBottomPadding, right, bottom, radius, radius, paint)
        } else {
            canvas.drawRect(sidePadding, topBottomPadding, right, bottom, paint)
        }
    }
    
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // Dropping the cached bitmap makes the next dispatchDraw rebuild it.
        bitmap = null
    }
}
