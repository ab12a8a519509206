/*
 * Receives Firebase Cloud Messaging callbacks and passes them on: each refreshed push token goes
 * to Braze and to AppsFlyer, and every incoming message is handed to Braze's handler.
 */
package com.misatix.services

import com.appsflyer.AppsFlyerLib
import com.braze.Braze
import com.braze.push.BrazeFirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class FirebaseMessagingService: com.google.firebase.messaging.FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // Runs the base service's token handling before the third-party registrations.
        super.onNewToken(token)
        //Braze
        Braze.getInstance(this).registeredPushToken = token
        //AppsFlyer
        AppsFlyerLib.getInstance().updateServerUninstallToken(this, token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        BrazeFirebaseMessagingService.handleBrazeRemoteMessage(this, remoteMessage);
    }
}
