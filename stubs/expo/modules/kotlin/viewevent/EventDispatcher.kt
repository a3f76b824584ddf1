// Stand-in for Expo's module runtime: a view event named after its property, sent to the host
// through the view's AppContext.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class EventDispatcher {
  operator fun getValue(view: ExpoView, property: KProperty<*>): (Map<String, Any?>) -> Unit =
    { body -> view.appContext.onEvent(property.name, body) }
}
