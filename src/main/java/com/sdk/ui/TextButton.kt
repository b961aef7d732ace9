/*
 * A themed button view wrapping an inflated MaterialButton. At construction it reads colors, icon,
 * text appearance, corner radius, padding and stroke width from styleable and theme attributes,
 * and it repaints colors whenever applyTheme receives a ColorTheme. Theme observation starts in
 * init and stops in onDetachedFromWindow. Kotlin runs property initializers and init blocks in
 * declaration order, so the color and stroke fields are already set when observeTheme is called.
 */
package com.sdk.ui

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import androidx.annotation.DrawableRes
import androidx.annotation.StyleRes
import androidx.core.widget.TextViewCompat
import com.google.android.material.button.MaterialButton
import com.sdk.databinding.TextButtonBinding
import com.stripe.cots.R

class TextButton @JvmOverloads constructor(
  context: Context, attrs: AttributeSet? = null
) : ThemedView(context, attrs), ThemedButton {

  private val binding = TextButtonBinding.inflate(LayoutInflater.from(context), this)
  /**
   * Every styling call below goes to this inner MaterialButton, not to the wrapping view.
   */
  private val button = binding.button

  /**
   * Stores the animator handed over through ThemedButton; this class only keeps and returns it.
   */
  private var currentAnimator: ValueAnimator? = null
  override fun animator(): ValueAnimator? = currentAnimator
  override fun setCurrentAnimator(animator: ValueAnimator?) { currentAnimator = animator }

  override fun buttonView(): Button = button

  fun button(): MaterialButton = button

  private val backgroundColorAttr: ThemeColor? = themeAttrs().getThemeColor(
          R.styleable.StripeTextButton, R.styleable.StripeTextButton_backgroundThemeColor
      )

  private val textColorAttr: ThemeColor? = themeAttrs().getThemeColor(
          R.styleable.StripeTextButton, R.styleable.StripeTextButton_textThemeColor
      )

  private val strokeColorAttr: ThemeColor? = themeAttrs().getThemeColor(
          R.styleable.StripeTextButton, R.styleable.StripeTextButton_strokeThemeColor
      )

  /**
   * The 0 passed here is the fallback when the attribute is absent. The value is reapplied on
   * every applyTheme call.
   */
  private val strokeWidth: Int = themeAttrs().getDimension(R.attr.textButtonStrokeWidth, 0)

  init {
    observeTheme()
    setIcon(
      themeAttrs().getDrawableRes(R.styleable.StripeTextButton, R.styleable.StripeTextButton_icon)
    )

    // Set specific Stripe styling, overriding App theme
    button().textAlignment = themeAttrs().getInteger(
      R.styleable.StripeTextButton, R.styleable.StripeTextButton_android_textAlignment
    )
    @StyleRes val textAppearanceId =
      themeAttrs().getStyleRes(
        R.styleable.StripeTextButton, R.styleable.StripeTextButton_textAppearance
      )
    // A resource id of 0 means no style was found, so the button keeps its current text
    // appearance.
    if (textAppearanceId != 0) {
      TextViewCompat.setTextAppearance(button(), textAppearanceId)
    }

    // -1 marks the attribute as unset. That way a radius of 0 is still applied, while an absent
    // attribute leaves the MaterialButton's own radius alone.
    themeAttrs().getDimension(R.attr.cornerRadius, -1).let {
      if (it != -1) {
        button().cornerRadius = it
      }
    }

    // One value is applied to all four sides.
    themeAttrs().getDimension(android.R.attr.padding, 0).let { padding ->
      button().setPadding(padding, padding, padding, padding)
    }

    themeAttrs().getDimension(R.attr.iconPadding, 0).let { padding ->
      button().iconPadding = padding
    }
  }

  fun setIcon(@DrawableRes iconRes: Int) {
    button().setIconResource(iconRes)
  }

  /**
   * Pressing disables the button and shrinks it to 95% over 150 ms. Releasing re-enables it and
   * scales it back to full size, so clicks are blocked while it is pressed.
   */
  fun setPressedState(pressed: Boolean) {
    button().isPressed = pressed
    if (pressed) {
      button().isEnabled = false // Disable the button
      button().animate()
        .scaleX(0.95f)
        .scaleY(0.95f)
        .setDuration(150)
        .start()
    } else {
      button().isEnabled = true // Re-enable the button
      button().animate()
        .scaleX(1.0f)
        .scaleY(1.0f)
        .setDuration(150)
        .start()
    }
  }

    /**
     * Colors are rebuilt from the given theme each time. Each color list pairs the enabled state
     * with 1f and the disabled state with 0.6f.
     */
    override fun applyTheme(theme: ColorTheme) {
      backgroundColorAttr?.let {
        // Clearing the solid color and ripple leaves the tint list below as the only source of
        // background color.
        button().setBackgroundColor(0)
        button().rippleColor = null
        theme.colorStateList(
          mapOf(
            ButtonState.Enabled to it,
            ButtonState.Disabled to it
          ),
          mapOf(
            ButtonState.Enabled to 1f,
            ButtonState.Disabled to 0.6f
          )
        )?.let { stateList: ColorStateList ->
          backgroundTintList = stateList
          // The same tint goes on both this container and the inner button.
          button().backgroundTintList = stateList
        }
      }

      val textColor = textColorAttr

      val buttonTextColor = if (textColor != null) {
        theme.colorStateList(
          mapOf(
            ButtonState.Enabled to textColor,
            ButtonState.Disabled to textColor
          ),
          mapOf(
            ButtonState.Enabled to 1f,
            ButtonState.Disabled to 0.6f
          )
        )
      } else {
        // If not provided, fall back to the theme's secondary and base colors
        theme.defaultColorStateList(
          mapOf(
            ButtonState.Enabled to
              ThemeColor.Secondary,
            ButtonState.Disabled to
              ThemeColor.Base6
          )
        )
      }

      // If colorStateList returns null, text and icon colors keep their previous values.
      buttonTextColor?.let { colorStateList ->
        button().setTextColor(colorStateList)
        // The icon is tinted with the same colors as the text.
        button().iconTint = colorStateList
      }

      strokeColorAttr?.let {
        theme.solidColorStateList(it)?.let { colorStateList -> button().strokeColor = colorStateList }
      }

      // Stroke width is set even when no stroke color attribute was given.
      button().strokeWidth = strokeWidth
    }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    // Ends the theme observation started by observeTheme in init.
    stopObservingTheme()
  }
}
