/*
 * The app's brand colours.
 */
package com.example.crm.ui.theme

import androidx.compose.ui.graphics.Color

val brandIndigo = Color(0xFF4F46E5)
val brandEmerald = Color(0xFF059669)
