/*
 * Checks that TextButton, built under the Material light theme in a Robolectric activity, takes
 * its text colour and background tint from the shared ThemedView.theme. Assigning that theme
 * recolours buttons that were never attached to a window. A button that was added to the window
 * and then removed keeps the colours it had.
 */
package com.sdk.ui

import android.app.Activity
import android.app.Application
import android.graphics.Color
import android.view.ContextThemeWrapper
import android.widget.FrameLayout
import com.stripe.cots.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TextButtonTest {
  @Test fun `the button inflates and follows the theme until it leaves the window`() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val context = ContextThemeWrapper(activity, com.google.android.material.R.style.Theme_MaterialComponents_Light)
    val enabled = intArrayOf(android.R.attr.state_enabled)
    // An empty state set has no state_enabled flag, so the colour lists answer with their disabled
    // colour for it.
    val disabled = intArrayOf()
    val plain = TextButton(context)
    // no text colour attribute: the theme's secondary colour, base 6 when disabled
    assertEquals(0xFF1A73E8.toInt(), plain.button().textColors.getColorForState(enabled, 0))
    assertEquals(0xFF8A8A8A.toInt(), plain.button().textColors.getColorForState(disabled, 0))

    // The attribute names a ThemeColor by its enum name, so this button's background tint follows
    // Base6.
    val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.backgroundThemeColor, "Base6").build()
    val tinted = TextButton(context, attrs)
    // Neither button is attached to a window yet, but assigning the shared theme still recolours
    // both.
    ThemedView.theme = ColorTheme(mapOf(ThemeColor.Secondary to Color.RED, ThemeColor.Base6 to Color.BLUE))
    assertEquals(Color.BLUE, tinted.button().backgroundTintList!!.getColorForState(enabled, 0))
    // The disabled tint is Base6 at alpha 153 of 255: with Base6 set to BLUE (0xFF0000FF), the
    // result is argb(153, 0, 0, 255).
    assertEquals(Color.argb(153, 0, 0, 255), tinted.button().backgroundTintList!!.getColorForState(disabled, 0))
    assertEquals(Color.RED, plain.button().currentTextColor)

    // a view taken off the window stops following the theme
    val root = FrameLayout(context).apply { addView(plain) }
    // Setting the content view attaches root, and plain with it, to the window; removing plain
    // next takes it off again.
    activity.setContentView(root)
    root.removeView(plain)
    ThemedView.theme = ColorTheme.Default
    assertEquals(Color.RED, plain.button().currentTextColor)
    // The tinted button was never attached, so it still follows the theme: under Default its Base6
    // background is 0xFF8A8A8A.
    assertEquals(0xFF8A8A8A.toInt(), tinted.button().backgroundTintList!!.getColorForState(enabled, 0))
  }
}
