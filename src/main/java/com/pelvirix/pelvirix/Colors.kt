/*
 * Maps named color tokens to concrete color ints. It picks a light or dark variant from the user's
 * stored dark-mode option, or from the system night mode when that option is "automatic". Colors
 * holds the token names as string constants whose values equal their names. getColorWithName
 * matches those strings, calls isDarkMode on every lookup and reads the colors from resources.
 * setColorFilter tints a drawable, using the BlendMode-based filter on API 29 and later and the
 * PorterDuff form on older versions.
 */
package com.pelvirix.pelvirix

import android.content.Context
import android.content.res.Configuration
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff.Mode
import android.graphics.drawable.Drawable
import android.os.Build
import androidx.annotation.ColorInt
import androidx.core.content.res.ResourcesCompat

/**
 * Each constant's value is the exact string getColorWithName matches. Changing a value without
 * changing the matching branch makes that token resolve to white.
 */
object Colors {
    const val AuthBackground = "AuthBackground"
    const val AuthInstructionText = "AuthInstructionText"

    const val BrandPrimary = "BrandPrimary"

    const val Black = "Black"
    const val White = "White"

    const val DarkGrey = "DarkGrey"

    const val InstructionText = "InstructionText"

    const val Green = "Green"
    const val LightBlue = "LightBlue"
    const val Red = "Red"
    const val LightRed = "LightRed"
    const val Yellow = "Yellow"

    const val PrimaryBackground = "PrimaryBackground"
    const val ScanBackground = "ScanBackground"
    const val TableBackground = "TableBackground"

    const val PrimaryButton = "PrimaryButton"
    const val PrimaryButtonBackground = "PrimaryButtonBackground"
    const val PrimaryButtonDecoration = "PrimaryButtonDecoration"
    const val SecondaryButton = "SecondaryButton"
    const val TertiaryButton = "TertiaryButton"

    const val PrimaryDecoration = "PrimaryDecoration"

    const val PrimaryText = "PrimaryText"
    const val SecondaryText = "SecondaryText"
  
    const val FieldBackground = "FieldBackground"
    const val SecondaryFieldBackground = "SecondaryFieldBackground"
    const val FieldPlaceholder = "FieldPlaceholder"
    const val FieldControl = "FieldControl"
    const val FieldControlDecoration = "FieldControlDecoration"
  
    const val TabBarBackground = "TabBarBackground"
    const val TabBarIcon = "TabBarIcon"
}

/**
 * Decides which variant of each color token is used. It reads the stored option through
 * AppDelegate.instance, so the application's onCreate must have run first.
 */
fun isDarkMode(context: Context): Boolean {
    val darkModeSetting = AppDelegate.instance.darkModeSetting()
    // An explicit "light" or "dark" choice wins over the system setting.
    if (darkModeSetting == "light") return false
    if (darkModeSetting == "dark") return true
    // Any other stored value, including the default "automatic", falls back to the night bits of
    // uiMode. E.g. UI_MODE_NIGHT_YES gives true, while undefined bits or a null resources chain
    // give false.
    val systemDark = when (context.resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK)) {
        Configuration.UI_MODE_NIGHT_YES -> true
        Configuration.UI_MODE_NIGHT_NO -> false
        Configuration.UI_MODE_NIGHT_UNDEFINED -> false
        else -> false
    }
    return systemDark
}

/**
 * Returns the resolved color for a token name (e.g. "PrimaryText"),
 * applying the active light/dark mode.
 */
@ColorInt
fun getColorWithName(context: Context, name: String): Int {
    // Resolved once per call, so colors follow a changed setting on the next lookup without a
    // restart.
    val darkMode = isDarkMode(context)
    // Tokens with a branch per mode swap resources, e.g. "PrimaryBackground" is black in dark mode
    // and white otherwise. Single-value tokens such as "BrandPrimary" ignore the mode, and any
    // unmatched name returns white.
    return when (name) {
        "PrimaryText" -> if (darkMode) ResourcesCompat.getColor(context.resources,
            R.color.white, null) else ResourcesCompat.getColor(context.resources, R.color.darkGrey, null)
        "SecondaryText" -> if (darkMode) ResourcesCompat.getColor(context.resources,
            R.color.labelGrey, null) else ResourcesCompat.getColor(context.resources, R.color.labelGrey, null)
        "InstructionText" -> if (darkMode) ResourcesCompat.getColor(context.resources,
            R.color.lightGrey, null) else ResourcesCompat.getColor(context.resources, R.color.darkGrey, null)
        "AuthInstructionText" -> if (darkMode) ResourcesCompat.getColor(context.resources,
            R.color.labelGrey, null) else ResourcesCompat.getColor(context.resources, R.color.white, null)

        "BrandPrimary" -> ResourcesCompat.getColor(context.resources, R.color.brandPrimary, null)
        "White" -> ResourcesCompat.getColor(context.resources, R.color.white, null)
        "LightBlue" -> ResourcesCompat.getColor(context.resources, R.color.lightBlue, null)
        "LightRed" -> ResourcesCompat.getColor(context.resources, R.color.lightRed, null)
        "Yellow" -> ResourcesCompat.getColor(context.resources, R.color.yellow, null)
        "Green" -> ResourcesCompat.getColor(context.resources, R.color.green, null)
        "Red" -> ResourcesCompat.getColor(context.resources, R.color.red, null)
        "Black" -> ResourcesCompat.getColor(context.resources, R.color.black, null)
        "DarkGrey" -> ResourcesCompat.getColor(context.resources, R.color.darkGrey, null)
        "FieldPlaceholder" -> ResourcesCompat.getColor(context.resources, R.color.lightGrey, null)

        "PrimaryDecoration" -> if (darkMode) ResourcesCompat.getColor(context.resources,
            R.color.darkGrey, null) else ResourcesCompat.getColor(context.resources, R.color.white, null)
        "PrimaryBackground" -> if (darkMode) ResourcesCompat.getColor(context.resources,
            R.color.black, null) else ResourcesCompat.getColor(context.resources, R.color.white, null)
        "PrimaryButton" -> if (darkMode) ResourcesCompat.getColor(context.resources,
            R.color.labelGrey, null) else ResourcesCompat.getColor(context.resources, R.color.white, null)
        "PrimaryButtonDecoration" -> if (darkMode) ResourcesCompat.getColor(context.resources,
            R.color.white, null) else ResourcesCompat.getColor(context.resources, R.color.darkGrey, null)
        "PrimaryButtonBackground" -> if (darkMode) ResourcesCompat.getColor(context.resources,
            R.color.darkGrey, null) else ResourcesCompat.getColor(context.resources, R.color.white, null)
        "SecondaryButton" -> if (darkMode) ResourcesCompat.getColor(context.resources,
            R.color.labelGrey, null) else ResourcesCompat.getColor(context.resources, R.color.darkGrey, null)
        "TertiaryButton" -> if (darkMode) ResourcesCompat.getColor(context.resources,
            R.color.darkGrey, null) else ResourcesCompat.getColor(context.resources, R.color.mediumGrey, null)
        "AuthBackground" -> if (darkMode) ResourcesCompat.getColor(context.resources,
            R.color.black, null) else ResourcesCompat.getColor(context.resources, R.color.brandPrimary, null)

        "FieldControl" -> if (darkMode) ResourcesCompat.getColor(context.resources,
            R.color.controlGrey, null) else ResourcesCompat.getColor(context.resources, R.color.fieldGrey, null)
        "FieldControlDecoration" -> if (darkMode) ResourcesCompat.getColor(context.resources,
            R.color.labelGrey, null) else ResourcesCompat.getColor(context.resources, R.color.lightGrey, null)
        "FieldBackground" -> if (darkMode) ResourcesCompat.getColor(context.resources,
            R.color.darkGrey, null) else ResourcesCompat.getColor(context.resources, R.color.white, null)
        "SecondaryFieldBackground" -> if (darkMode) ResourcesCompat.getColor(context.resources,
            R.color.darkGrey, null) else ResourcesCompat.getColor(context.resources, R.color.fieldGrey, null)

        "TabBarIcon" -> if (darkMode) ResourcesCompat.getColor(context.resources,
            R.color.lightGrey, null) else ResourcesCompat.getColor(context.resources, R.color.darkGrey, null)
        "TabBarBackground" -> if (darkMode) ResourcesCompat.getColor(context.resources,
            R.color.darkGrey, null) else ResourcesCompat.getColor(context.resources, R.color.white, null)

        "ScanBackground" -> if (darkMode) ResourcesCompat.getColor(context.resources,
            R.color.black, null) else ResourcesCompat.getColor(context.resources, R.color.lightBlue, null)
        "TableBackground" -> if (darkMode) ResourcesCompat.getColor(context.resources,
            R.color.black, null) else ResourcesCompat.getColor(context.resources, R.color.tableGrey, null)

        else -> ResourcesCompat.getColor(context.resources,
            R.color.white, null) // Default for unknown tokens
    }
}

/**
 * Called only from the API 29 branch of setColorFilter, since BlendMode exists only from that
 * level. The when must cover every PorterDuff.Mode value to compile, and ADD maps to PLUS because
 * BlendMode has no ADD.
 */
private fun getBlendMode(mode: Mode): BlendMode {
    return when (mode) {
        Mode.CLEAR -> BlendMode.CLEAR
        Mode.SRC -> BlendMode.SRC
        Mode.DST -> BlendMode.DST
        Mode.SRC_OVER -> BlendMode.SRC_OVER
        Mode.DST_OVER -> BlendMode.DST_OVER
        Mode.SRC_IN -> BlendMode.SRC_IN
        Mode.DST_IN -> BlendMode.DST_IN
        Mode.SRC_OUT -> BlendMode.SRC_OUT
        Mode.DST_OUT -> BlendMode.DST_OUT
        Mode.SRC_ATOP -> BlendMode.SRC_ATOP
        Mode.DST_ATOP -> BlendMode.DST_ATOP
        Mode.XOR -> BlendMode.XOR
        Mode.DARKEN -> BlendMode.DARKEN
        Mode.LIGHTEN -> BlendMode.LIGHTEN
        Mode.MULTIPLY -> BlendMode.MULTIPLY
        Mode.SCREEN -> BlendMode.SCREEN
        Mode.ADD -> BlendMode.PLUS
        Mode.OVERLAY -> BlendMode.OVERLAY
    }
}

/**
 * A null drawable is a no-op, because both branches use safe calls.
 */
fun setColorFilter(background: Drawable?, @ColorInt color: Int, mode: Mode? = null) {
    // With no mode given, SRC_ATOP paints the color only where the drawable already has pixels,
    // keeping its transparent areas clear.
    val m = mode ?: Mode.SRC_ATOP
    // API 29 and later use BlendModeColorFilter; older versions use the PorterDuff overload of
    // setColorFilter with the same mode.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Setting colorFilter replaces any filter the drawable already had rather than combining
        // with it.
        background?.colorFilter = BlendModeColorFilter(color, getBlendMode(m))
    } else {
        background?.setColorFilter(color, m)
    }
}
