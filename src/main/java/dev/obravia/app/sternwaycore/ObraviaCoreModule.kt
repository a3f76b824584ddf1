package dev.obravia.app.sternwaycore

import android.content.Context
import android.net.wifi.WifiManager

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import mobile.Core
import mobile.Listener
import mobile.Mobile

class ObraviaCoreModule : Module() {
  /**
   * Volatile because send reads core without taking the lock that open and close hold.
   */
  @Volatile private var core: Core? = null

  // Lets multicast discovery packets through while JS asks for it.
  private var multicastLock: WifiManager.MulticastLock? = null

  /** Security-key host handed to the core; its events go to JS as `onSecurityKey`. */
  private val securityKeys = ObraviaSecurityKeyHost(
    context = { appContext.reactContext?.applicationContext },
    activity = { appContext.currentActivity },
    emit = { payload -> sendEvent("onSecurityKey", payload) },
  )

  @Synchronized
  private fun open() {
    // A second open, from OnCreate and then from JS, keeps the existing core.
    if (core != null) return
    val listener = Listener { msg ->
      sendEvent("onMessage", mapOf("message" to msg))
    }
    // The host is set before the core is created, so it is in place for the core's first request.
    Mobile.setSecurityKeyHost(securityKeys)
    core = Mobile.newCore(listener)
  }

  @Synchronized
  private fun close() {
    core?.close()
    core = null
  }

  @Synchronized
  private fun setMulticastLock(on: Boolean) {
    if (on) {
      // A lock that is already held is kept, so repeated calls do not create more locks.
      if (multicastLock?.isHeld == true) return
      val wifi = appContext.reactContext?.applicationContext
        ?.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return
      multicastLock = wifi.createMulticastLock("obravia-discovery").apply {
        // With no reference count, one release drops the lock however many times on was asked for.
        setReferenceCounted(false)
        acquire()
      }
    } else {
      multicastLock?.takeIf { it.isHeld }?.release()
      multicastLock = null
    }
  }

  override fun definition() = ModuleDefinition {
    Name("ObraviaCore")

    // Pushed to JS: core messages and security-key events.
    Events("onMessage", "onSecurityKey")

    // Start the core as soon as the module is created.
    OnCreate { open() }

    // Stops a pending security-key request.
    Function("cancelSecurityKey") { securityKeys.cancel() }

    // Version of the core library.
    Function("version") { Mobile.version() }

    Function("open") { open() }

    // Does nothing if the core is not open.
    Function("send") { text: String ->
      core?.send(text)
    }

    Function("close") { close() }

    Function("setMulticastLock") { on: Boolean -> setMulticastLock(on) }

    // Close the core and let the multicast lock go when the module is destroyed.
    OnDestroy {
      close()
      setMulticastLock(false)
    }
  }
}
