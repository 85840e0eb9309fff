/*
 * Application that React Native starts from. Its host lists the core package and the app's own
 * module package, starts from the "index" module, loads the bundle that Ota picks at each start,
 * and runs without developer support. onCreate loads the native libraries and starts Firebase from
 * the app's resource strings unless it is already running.
 */
package com.pellavio

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

class MainApplication : Application(), ReactApplication {
  override val reactNativeHost: ReactNativeHost = object : DefaultReactNativeHost(this) {
    // ExampleHost reads this list to create each module by its JS name.
    override fun getPackages(): List<ReactPackage> = listOf(MainReactPackage(), SecureNativePackage())

    override fun getJSMainModuleName(): String = "index"

    // A downloaded bundle (see Ota), or null for the one built into the app.
    override fun getJSBundleFile(): String? = Ota.bundleFile(this@MainApplication)

    override fun getUseDeveloperSupport(): Boolean = false
  }

  override fun onCreate() {
    super.onCreate()
    // Runs before any React Native native library is needed.
    SoLoader.init(this, OpenSourceMergedSoMapping)
    // From the google_* strings; a build that merges Firebase's manifest has started it already.
    if (FirebaseApp.getApps(this).isEmpty()) FirebaseApp.initializeApp(this, FirebaseOptions.Builder()
      .setApiKey(getString(R.string.google_api_key))
      .setApplicationId(getString(R.string.google_app_id))
      .setGcmSenderId(getString(R.string.gcm_defaultSenderId))
      .setProjectId(getString(R.string.project_id))
      .setStorageBucket(getString(R.string.google_storage_bucket))
      .build())
  }
}
