package com.sdk.ui

import android.content.res.ColorStateList
import android.graphics.Color

/**
 * The colour of each [ThemeColor]. The lists are null when a colour they name is missing from the
 * theme.
 */
class ColorTheme(private val colors: Map<ThemeColor, Int>) {

  /** One colour per state, each drawn at its alpha (1 when none is given). */
  fun colorStateList(colors: Map<ButtonState, ThemeColor>, alphas: Map<ButtonState, Float>): ColorStateList? {
    val states = colors.keys.toList()
    val values = states.map { state ->
      val color = this.colors[colors.getValue(state)] ?: return null
      val alpha = alphas[state] ?: 1f
      Color.argb((Color.alpha(color) * alpha).toInt(), Color.red(color), Color.green(color), Color.blue(color))
    }
    return ColorStateList(states.map { it.stateSet }.toTypedArray(), values.toIntArray())
  }

  fun defaultColorStateList(colors: Map<ButtonState, ThemeColor>): ColorStateList? = colorStateList(colors, emptyMap())

  fun solidColorStateList(color: ThemeColor): ColorStateList? = colors[color]?.let { ColorStateList.valueOf(it) }

  companion object {
    /** Placeholder colours until an app sets its own theme: a blue accent and a grey base. */
    val Default = ColorTheme(mapOf(ThemeColor.Secondary to 0xFF1A73E8.toInt(), ThemeColor.Base6 to 0xFF8A8A8A.toInt()))
  }
}
