/*
 * Each event the module sends is appended to events with its name and body, in order. named
 * filters that list by event name, and call forwards to the module by name.
 */
package dev.obravia.app

import android.app.Activity
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHost
import expo.modules.kotlin.modules.Module
import org.robolectric.RuntimeEnvironment

/** A module loaded as Expo loads it, with every event it sends recorded. */
class Host(module: Module, activity: Activity? = null) {
  val events = mutableListOf<Pair<String, Map<String, Any?>?>>()
  val appContext = AppContext(RuntimeEnvironment.getApplication(), activity).apply {
    onEvent = { name, body -> events += name to body }
  }
  val module = ModuleHost(module, appContext)

  fun call(name: String, vararg args: Any?) = module.call(name, *args)

  fun named(name: String) = events.filter { it.first == name }.map { it.second }
}
