// Stand-in for Expo's module runtime: the base of a module and its definition DSL, with only what
// the modules use. ModuleHost (host side) reads the definition.
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Intent
import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import kotlin.reflect.KClass
import kotlin.reflect.typeOf

abstract class Module {
  private var context: AppContext? = null

  val appContext: AppContext
    get() = context ?: throw IllegalStateException("The module is not loaded")

  internal fun attach(appContext: AppContext) {
    context = appContext
  }

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    appContext.onEvent(name, body)
  }

  abstract fun definition(): ModuleDefinitionData
}

typealias Args = Array<out Any?>

class ModuleDefinitionData {
  var name = ""
  val events = mutableListOf<String>()
  val functions = mutableMapOf<String, (Args) -> Any?>()
  val asyncFunctions = mutableMapOf<String, (Args, Promise) -> Unit>()
  val hooks = mutableMapOf<String, (Args) -> Unit>()
  val views = mutableMapOf<KClass<*>, ViewDefinition>()
}

class ViewDefinition {
  val events = mutableListOf<String>()
  val props = mutableMapOf<String, (View, Any?) -> Unit>()
  val functions = mutableMapOf<String, (View, Args) -> Any?>()
}

class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).data

/** Runs an async body: its value resolves the promise, a throw rejects it. */
@PublishedApi
internal fun settle(promise: Promise, body: () -> Any?) {
  val value = try {
    body()
  } catch (e: Exception) {
    promise.reject("ERR_UNEXPECTED", e.message ?: e.javaClass.simpleName, e)
    return
  }
  promise.resolve(if (value == Unit) null else value)
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  @PublishedApi internal val data = ModuleDefinitionData()

  fun Name(name: String) { data.name = name }

  fun Events(vararg names: String) { data.events += names }

  /** A body takes its arguments as JS passes them: numbers as Double, objects as Map, arrays as List. */
  fun <F : Function<*>> Function(name: String, body: F) {
    data.functions[name] = invoker(body)
  }

  /** A body whose one parameter is a Promise settles it itself; any other body's value resolves it. */
  inline fun <reified F : Function<*>> AsyncFunction(name: String, body: F) {
    val invoke = invoker(body)
    val takesPromise = typeOf<F>().arguments.let { it.size == 2 && it[0].type?.classifier == Promise::class }
    data.asyncFunctions[name] = if (takesPromise) {
      { _, p -> invoke(arrayOf(p)) }
    } else {
      { a, p -> settle(p) { invoke(a) } }
    }
  }

  @PublishedApi internal fun invoker(body: Function<*>): (Args) -> Any? = when (body) {
    is Function0<*> -> { _ -> body() }
    is Function1<*, *> -> { a -> (body as (Any?) -> Any?)(a[0]) }
    is Function2<*, *, *> -> { a -> (body as (Any?, Any?) -> Any?)(a[0], a[1]) }
    is Function3<*, *, *, *> -> { a -> (body as (Any?, Any?, Any?) -> Any?)(a[0], a[1], a[2]) }
    else -> throw IllegalArgumentException("Too many parameters")
  }

  private fun hook(name: String, body: (Args) -> Unit) { data.hooks[name] = body }

  fun OnCreate(body: () -> Unit) = hook("OnCreate") { body() }
  fun OnDestroy(body: () -> Unit) = hook("OnDestroy") { body() }
  fun OnActivityEntersForeground(body: () -> Unit) = hook("OnActivityEntersForeground") { body() }
  fun OnActivityEntersBackground(body: () -> Unit) = hook("OnActivityEntersBackground") { body() }
  fun OnStartObserving(body: () -> Unit) = hook("OnStartObserving") { body() }
  fun OnStopObserving(body: () -> Unit) = hook("OnStopObserving") { body() }

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) = hook("OnActivityResult") { a ->
    body(a[0] as Activity, OnActivityResultPayload(a[1] as Int, a[2] as Int, a[3] as Intent?))
  }

  fun <T : View> View(type: KClass<T>, block: ViewDefinitionBuilder<T>.() -> Unit) {
    data.views[type] = ViewDefinitionBuilder<T>().apply(block).definition
  }
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ViewDefinitionBuilder<T : View> {
  val definition = ViewDefinition()

  fun Events(vararg names: String) { definition.events += names }

  fun <P> Prop(name: String, body: (T, P) -> Unit) {
    definition.props[name] = { view, value -> body(view as T, value as P) }
  }

  fun <R> AsyncFunction(name: String, body: (T) -> R) {
    definition.functions[name] = { view, _ -> body(view as T) }
  }
}
