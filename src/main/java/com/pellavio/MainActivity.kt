package com.pellavio

import com.facebook.react.ReactActivity

class MainActivity : ReactActivity() {
  /** The name that the JavaScript side registers its root component under. */
  override fun getMainComponentName(): String = "Zyro"
}
