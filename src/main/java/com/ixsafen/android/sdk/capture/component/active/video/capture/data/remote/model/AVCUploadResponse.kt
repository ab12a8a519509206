/*
 * Deserializes an upload reply whose "media" object stays private, exposing just two values read
 * from it.
 */
package com.ixsafen.android.sdk.capture.component.active.video.capture.data.remote.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.util.Date

@Serializable
class AVCUploadResponse(
    @SerialName("media")
    private val mediaResponse: MotionUploadMediaResponse
) {
    /**
     * Recomputed on every read through the nested data response rather than stored.
     */
    val insertedAt: Date
        get() = mediaResponse.dataResponse.insertedAt
    val uuid:String
        get() = mediaResponse.uuid
}
