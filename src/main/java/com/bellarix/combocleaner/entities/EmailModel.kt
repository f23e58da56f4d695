/*
 * Carries the subject, email address, name, message text and attachments of one email, and keeps
 * the same capitalised key names under both Gson and kotlinx serialization.
 */
package com.bellarix.combocleaner.entities

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

import kotlinx.serialization.Serializable

@Keep
@Serializable
data class EmailModel(
    @SerializedName("Subject") val Subject: String,
    @SerializedName("Email") val Email: String,
    @SerializedName("Name") val Name: String,
    @SerializedName("Message") val Message: String,
    @SerializedName("Attachments") val Attachments: List<EmailAttachmentModel>,
)
