package com.ixsafen.api.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Result of a validation check.
 *
 * @property isValid True if the validated value is valid, false otherwise.
 */
@Serializable
data class ValidationResult(
    @SerialName("valid") val isValid: Boolean
)
