package com.sdk.ui

import android.animation.ValueAnimator
import android.widget.Button

/** A themed view that wraps a button, with the animator currently running on it. */
interface ThemedButton {
  fun animator(): ValueAnimator?
  fun setCurrentAnimator(animator: ValueAnimator?)
  fun buttonView(): Button
}
