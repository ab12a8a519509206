/*
 * Registers the native GooglePayButtonView with React Native as GooglePayButton and passes each JS
 * prop to the matching view setter. Array props are first copied into Kotlin string lists. The
 * onPress event, which the view fires on click, is registered here so JS can receive it as a
 * bubbling event.
 */
package com.misatix.modules.googlepay

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

@ReactModule(name = GooglePayButtonManager.REACT_CLASS)
class GooglePayButtonManager : SimpleViewManager<GooglePayButtonView>() {
    companion object {
        const val REACT_CLASS = "GooglePayButton"
    }

    override fun getName(): String = REACT_CLASS

    override fun createViewInstance(reactContext: ThemedReactContext): GooglePayButtonView {
        return GooglePayButtonView(reactContext)
    }

    @ReactProp(name = "buttonType")
    fun setButtonType(view: GooglePayButtonView, buttonType: Int) {
        // An Int prop cleared in JS arrives here as ReactProp's default of zero, which the view
        // treats as set rather than missing.
        view.setButtonType(buttonType)
    }

    @ReactProp(name = "buttonTheme")
    fun setButtonTheme(view: GooglePayButtonView, buttonTheme: Int) {
        view.setButtonTheme(buttonTheme)
    }

    @ReactProp(name = "cornerRadius")
    fun setCornerRadius(view: GooglePayButtonView, cornerRadius: Int) {
        view.setCornerRadius(cornerRadius)
    }

    @ReactProp(name = "disabled")
    fun setDisabled(view: GooglePayButtonView, disabled: Boolean) {
        view.setDisabled(disabled)
    }

    @ReactProp(name = "allowedAuthMethods")
    fun setAllowedAuthMethods(view: GooglePayButtonView, methods: ReadableArray?) {
        val methodList = mutableListOf<String>()
        if (methods != null) {
            for (i in 0 until methods.size()) {
                // Null entries are skipped, so an array holding only nulls yields an empty list.
                methods.getString(i)?.let { methodList.add(it) }
            }
        }
        // An empty list is passed on as null, and the view counts either as a missing prop and
        // does not build its button.
        view.setAllowedAuthMethods(if (methodList.isEmpty()) null else methodList)
    }

    @ReactProp(name = "allowedCardNetworks")
    fun setAllowedCardNetworks(view: GooglePayButtonView, networks: ReadableArray?) {
        val networkList = mutableListOf<String>()
        if (networks != null) {
            for (i in 0 until networks.size()) {
                networks.getString(i)?.let { networkList.add(it) }
            }
        }
        view.setAllowedCardNetworks(if (networkList.isEmpty()) null else networkList)
    }

    override fun getExportedCustomBubblingEventTypeConstants(): MutableMap<String, Any> {
        // The key must match the event name the view sends, and the bubbled name is the JS prop
        // that receives it.
        return mutableMapOf(
            "onPress" to mapOf(
                "phasedRegistrationNames" to mapOf(
                    "bubbled" to "onPress"
                )
            )
        )
    }
}
