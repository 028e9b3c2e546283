package com.pelvirix.pelvirix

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
