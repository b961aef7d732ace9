package com.sdk.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import com.google.android.material.button.MaterialButton
import com.sdk.R

/** The views of layout text_button, a merge layout: inflating it adds them to the parent. */
class TextButtonBinding private constructor(val root: ViewGroup, val button: MaterialButton) {
  companion object {
    @JvmStatic
    fun inflate(inflater: LayoutInflater, parent: ViewGroup): TextButtonBinding {
      inflater.inflate(R.layout.text_button, parent)
      return TextButtonBinding(parent, parent.requireViewById<MaterialButton>(R.id.button))
    }
  }
}
