package com.sdk.ui

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * A view whose colours come from the current [ColorTheme]. A subclass starts observing once its
 * own fields are set, and each theme set through [theme] is applied to every observing view.
 */
abstract class ThemedView(context: Context, private val attrs: AttributeSet?) : FrameLayout(context, attrs) {

  fun themeAttrs(): ThemeAttributes = ThemeAttributes(context, attrs)

  fun observeTheme() {
    observers += this
    applyTheme(theme)
  }

  fun stopObservingTheme() {
    observers -= this
  }

  abstract fun applyTheme(theme: ColorTheme)

  companion object {
    private val observers = LinkedHashSet<ThemedView>()

    var theme: ColorTheme = ColorTheme.Default
      set(value) {
        field = value
        observers.toList().forEach { it.applyTheme(value) }
      }
  }
}

/** Reads a themed view's XML attributes; absent ones give the defaults noted on each reader. */
class ThemeAttributes(private val context: Context, private val attrs: AttributeSet?) {

  private fun <T> read(styleable: IntArray, block: (TypedArray) -> T): T {
    val values = context.obtainStyledAttributes(attrs, styleable)
    try {
      return block(values)
    } finally {
      values.recycle()
    }
  }

  /** The enum value of a theme-colour attribute, or null. */
  fun getThemeColor(styleable: IntArray, index: Int): ThemeColor? =
    read(styleable) { ThemeColor.entries.getOrNull(it.getInt(index, -1)) }

  /** A dimension attribute in pixels, or [default]. */
  fun getDimension(attr: Int, default: Int): Int = read(intArrayOf(attr)) { it.getDimensionPixelSize(0, default) }

  /** A drawable resource id, or 0. */
  fun getDrawableRes(styleable: IntArray, index: Int): Int = read(styleable) { it.getResourceId(index, 0) }

  /** An integer or enum attribute, or 0. */
  fun getInteger(styleable: IntArray, index: Int): Int = read(styleable) { it.getInt(index, 0) }

  /** A style resource id, or 0. */
  fun getStyleRes(styleable: IntArray, index: Int): Int = read(styleable) { it.getResourceId(index, 0) }
}
