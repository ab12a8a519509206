/*
 * Hosts a Google Pay PayButton inside a FrameLayout and builds it only once all five configuration
 * props hold usable values, because the props can arrive in any order. Each configuration setter
 * stores its value, clears isInitialized and calls checkAndSetup, which rebuilds the button from
 * scratch when everything is present. The disabled flag is applied directly to the current button
 * and again on every rebuild. Clicks reach JS as onPress through RCTEventEmitter.
 */
package com.misatix.modules.googlepay

import android.content.Context
import android.util.Log
import android.widget.FrameLayout
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.google.android.gms.wallet.button.ButtonOptions
import com.google.android.gms.wallet.button.PayButton

class GooglePayButtonView(context: Context) : FrameLayout(context) {
    private var payButton: PayButton? = null
    /**
     * Kept apart from the button so that a disabled state set before the button exists is applied
     * when it is built.
     */
    private var mIsDisabled = false
    /**
     * True only after a successful build; the setters clear it so that the next checkAndSetup
     * rebuilds.
     */
    private var isInitialized = false
    
    // Required properties
    private var mButtonType = -1
    /**
     * As with mButtonType, -1 marks a value as unset, and checkAndSetup requires zero or above.
     */
    private var mButtonTheme = -1
    private var mCornerRadius = -1
    private var mAllowedAuthMethods: List<String>? = null
    private var mAllowedCardNetworks: List<String>? = null

    companion object {
        private const val TAG = "GooglePayButtonView"
    }

    fun setButtonType(buttonType: Int) {
        mButtonType = buttonType
        // Any call made after the button is built causes a full rebuild, even when the value has
        // not changed.
        if (isInitialized) {
            // Force re-initialization if properties change after initial setup
            isInitialized = false
        }
        checkAndSetup()
    }

    fun setButtonTheme(buttonTheme: Int) {
        mButtonTheme = buttonTheme
        if (isInitialized) {
            // Force re-initialization if properties change after initial setup
            isInitialized = false
        }
        checkAndSetup()
    }

    fun setCornerRadius(cornerRadius: Int) {
        mCornerRadius = cornerRadius
        if (isInitialized) {
            // Force re-initialization if properties change after initial setup
            isInitialized = false
        }
        checkAndSetup()
    }

    fun setAllowedAuthMethods(methods: List<String>?) {
        mAllowedAuthMethods = methods
        if (isInitialized) {
            // Force re-initialization if properties change after initial setup
            isInitialized = false
        }
        checkAndSetup()
    }

    fun setAllowedCardNetworks(networks: List<String>?) {
        mAllowedCardNetworks = networks
        if (isInitialized) {
            // Force re-initialization if properties change after initial setup
            isInitialized = false
        }
        checkAndSetup()
    }

    fun setDisabled(disabled: Boolean) {
        mIsDisabled = disabled
        // This never rebuilds the button; if no button exists yet, only the stored flag changes.
        payButton?.let {
            it.isEnabled = !disabled
            it.alpha = if (disabled) 0.5f else 1.0f
        }
    }

    private fun checkAndSetup() {
        // Only setup if we have all required properties and haven't initialized yet
        val hasRequiredProps = mButtonType >= 0 &&
                              mButtonTheme >= 0 &&
                              mCornerRadius >= 0 &&
                              !mAllowedAuthMethods.isNullOrEmpty() &&
                              !mAllowedCardNetworks.isNullOrEmpty()

        // For example, with type, theme and radius set but card networks still null, nothing is
        // built; the call that supplies the networks builds the button.
        if (hasRequiredProps && !isInitialized) {
            setupGooglePayButton()
        }
    }

    private fun setupGooglePayButton() {
        try {
            // Clean up any existing button first
            payButton = null
            // Clearing the view before the builder runs means that a rebuild which throws leaves
            // an empty container rather than the previous button.
            removeAllViews()

            // Payment methods are passed in as the JSON text built by getAllowedPaymentMethods.
            val buttonOptions = ButtonOptions.newBuilder()
                .setAllowedPaymentMethods(getAllowedPaymentMethods())
                .setButtonType(mButtonType)
                .setButtonTheme(mButtonTheme)
                .setCornerRadius(mCornerRadius)
                .build()

            payButton = PayButton(context).apply {
                initialize(buttonOptions)
                setOnClickListener {
                    sendEventToJS()
                }

                // Apply current disabled state
                isEnabled = !mIsDisabled
                alpha = if (mIsDisabled) 0.5f else 1.0f
            }

            val params = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )

            payButton?.layoutParams = params

            // Clear any existing views and add the new button
            removeAllViews()
            addView(payButton)

            isInitialized = true

        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize Google Pay button: ${e.message}", e)
            // Left false so that the next configuration setter call tries the build again.
            isInitialized = false
        }
    }

    /**
     * Wraps each value in quotes and joins the values with commas, so PAN_ONLY and CRYPTOGRAM_3DS
     * become "PAN_ONLY", "CRYPTOGRAM_3DS" inside the array; values are inserted unchanged.
     */
    private fun getAllowedPaymentMethods(): String {
        val allowedAuthMethods = mAllowedAuthMethods ?: emptyList()
        val allowedCardNetworks = mAllowedCardNetworks ?: emptyList()

        return """
            [
              {
                "type": "CARD",
                "parameters": {
                  "allowedAuthMethods": [${allowedAuthMethods.joinToString(prefix = "\"", postfix = "\"", separator = "\", \"")}],
                  "allowedCardNetworks": [${allowedCardNetworks.joinToString(prefix = "\"", postfix = "\"", separator = "\", \"")}]
                }
              }
            ]
        """.trimIndent()
    }

    /**
     * Sends an empty payload under this view's React tag. The name must match the onPress key the
     * manager exports, and nothing is sent when the context is not a ReactContext.
     */
    private fun sendEventToJS() {
        val event = Arguments.createMap()
        (context as? ReactContext)?.getJSModule(RCTEventEmitter::class.java)?.receiveEvent(
            id,
            "onPress",
            event
        )
    }
}
