/*
 * Registers the three native modules with React Native. getModule creates a module on demand from
 * its JS name and returns null for unknown names. getReactModuleInfoProvider lists the same three
 * names with their class names, and the names in both places have to match for a module to be
 * reachable.
 */
package com.pellavio

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider
import java.util.HashMap

class SecureNativePackage : BaseReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? = when (name) {
    SecureNativeModule.NAME -> SecureNativeModule(reactContext)
    MediaModule.NAME -> MediaModule(reactContext)
    VpnModule.NAME -> VpnModule(reactContext)
    else -> null
  }

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
    HashMap<String, ReactModuleInfo>().apply {
      put(SecureNativeModule.NAME, ReactModuleInfo(SecureNativeModule.NAME, SecureNativeModule::class.java.name, false, false, false, false))
      put(MediaModule.NAME, ReactModuleInfo(MediaModule.NAME, MediaModule::class.java.name, false, false, false, false))
      put(VpnModule.NAME, ReactModuleInfo(VpnModule.NAME, VpnModule::class.java.name, false, false, false, false))
    }
  }
}
