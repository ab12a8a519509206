/*
 * Stand-ins for React Native's native parts, which Robolectric can't load: the bridge's library
 * needs no loading, and Arguments hands out the Java-only map and array that React Native itself
 * uses where no native bridge is loaded.
 */
package com.misatix.host

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactBridge
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    /**
     * Gives a JavaOnlyMap, where React Native's Arguments.createMap gives a WritableNativeMap.
     */
    @JvmStatic @Implementation fun createMap(): WritableMap = JavaOnlyMap()

    @JvmStatic @Implementation fun createArray(): WritableArray = JavaOnlyArray()
  }
}

@Implements(ReactBridge::class)
class ShadowReactBridge {
  companion object {
    @JvmStatic @Implementation fun staticInit() {}
  }
}
