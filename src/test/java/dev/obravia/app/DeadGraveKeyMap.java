/*
 * When installed as a shadow, it replaces KeyCharacterMap's native character lookup: the grave key
 * yields the accent character, and every other key falls through to Robolectric's own shadow.
 */
package dev.obravia.app;

import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyCharacterMap;

/** A keyboard layout whose ` key is a dead grave accent. */
@Implements(KeyCharacterMap.class)
public class DeadGraveKeyMap extends ShadowKeyCharacterMap {
  @Implementation
  protected static char nativeGetCharacter(long ptr, int keyCode, int metaState) {
    return keyCode == KeyEvent.KEYCODE_GRAVE ? '\u0300' : ShadowKeyCharacterMap.nativeGetCharacter(ptr, keyCode, metaState);
  }
}
