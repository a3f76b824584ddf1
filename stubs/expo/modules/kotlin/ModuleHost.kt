// Stand-in for Expo's module runtime, host side: loads a module as Expo does (AppContext, then
// definition(), then OnCreate) and lets the host call what JS would call.
package expo.modules.kotlin

import android.content.Context
import android.view.View
import expo.modules.kotlin.modules.Module
import kotlin.reflect.KClass

class ModuleHost(val module: Module, val appContext: AppContext) {
  init {
    module.attach(appContext)
  }

  val definition = module.definition()

  init {
    fire("OnCreate")
  }

  /** Calls a Function, or an AsyncFunction and returns what it resolved. */
  fun call(name: String, vararg args: Any?): Any? {
    val function = definition.functions[name] ?: return callAsync(name, *args).result()
    return function(args)
  }

  /** Calls an AsyncFunction and returns its promise, which may still be pending. */
  fun callAsync(name: String, vararg args: Any?): Promise {
    val function = definition.asyncFunctions[name] ?: throw IllegalArgumentException("No function $name")
    return Promise().also { function(args, it) }
  }

  /** Fires a lifecycle hook; OnActivityResult takes the activity, requestCode, resultCode and data. */
  fun fire(hook: String, vararg args: Any?) {
    definition.hooks[hook]?.invoke(args)
  }

  fun <T : View> createView(type: KClass<T>): T {
    val context = appContext.currentActivity ?: appContext.reactContext
    return type.java.getConstructor(Context::class.java, AppContext::class.java)
      .newInstance(context, appContext)
  }

  fun setProp(view: View, name: String, value: Any?) {
    val prop = definition.views[view::class]?.props?.get(name) ?: throw IllegalArgumentException("No prop $name")
    prop(view, value)
  }

  fun callView(view: View, name: String, vararg args: Any?): Any? {
    val function = definition.views[view::class]?.functions?.get(name) ?: throw IllegalArgumentException("No function $name")
    return function(view, args)
  }
}
