/*
 * Represents an email attachment as a name and data pair, using the same JSON keys under Gson and
 * kotlinx.serialization.
 */
package com.bellarix.combocleaner.entities

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

import kotlinx.serialization.Serializable

@Serializable
@Keep
data class EmailAttachmentModel (
    @SerializedName("name")
    val name: String,
    @SerializedName("data")
    val data: String,
)
