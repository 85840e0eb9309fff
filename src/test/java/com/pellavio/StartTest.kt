/*
 * Checks that the app starts as MainApplication with MainActivity as its launcher. React Native
 * must get the main package plus exactly one SecureNativePackage, whose three modules resolve by
 * name to the expected classes and match its module infos. Its getModule answers null for an
 * unknown name.
 */
package com.pellavio

import com.facebook.react.shell.MainReactPackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : HostTest() {
  @Test
  fun appStartsAndHandsItsModulesToReactNative() {
    assertTrue(app is MainApplication)
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    assertEquals(MainActivity::class.java.name, launch.component!!.className)
    val packages = host.packages
    assertTrue(packages.any { it is MainReactPackage })
    val ours = packages.filterIsInstance<SecureNativePackage>().single()
    val infos = ours.reactModuleInfoProvider.getReactModuleInfos()
    for ((name, type) in mapOf("SecureNative" to SecureNativeModule::class, "SecureMedia" to MediaModule::class, "SecureVpn" to VpnModule::class)) {
      val module = host.module(name)!!
      assertEquals(type.java, module.javaClass)
      assertEquals(name, module.name)
      assertEquals(type.java.name, infos[name]!!.className())
    }
    assertNull(ours.getModule("Nope", host))
  }
}
