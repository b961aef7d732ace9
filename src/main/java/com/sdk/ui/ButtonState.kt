package com.sdk.ui

import android.R

/** A button's states that a [ColorTheme] colours, with the view state set each stands for. */
enum class ButtonState(val stateSet: IntArray) {
  Enabled(intArrayOf(R.attr.state_enabled)),
  Disabled(intArrayOf(-R.attr.state_enabled)),
}
