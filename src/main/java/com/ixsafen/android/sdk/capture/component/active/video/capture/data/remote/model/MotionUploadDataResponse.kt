/*
 * Carries an upload's insertion time, read from the "inserted_at" JSON field.
 */
package com.ixsafen.android.sdk.capture.component.active.video.capture.data.remote.model

import com.ixsafen.api.client.serializers.DateAsStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.util.Date

@Serializable
class MotionUploadDataResponse(
    @Serializable(with = DateAsStringSerializer::class)
    @SerialName("inserted_at") val insertedAt: Date
)
