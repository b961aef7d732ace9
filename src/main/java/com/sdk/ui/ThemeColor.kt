package com.sdk.ui

/** The colours of a [ColorTheme] that a themed view can name (attribute values 0 and 1). */
enum class ThemeColor {
  Secondary,
  Base6,
}
