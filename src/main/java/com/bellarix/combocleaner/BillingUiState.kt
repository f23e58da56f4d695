/*
 * State for the subscription billing screen. Every field has a default, so BillingUiState() is the
 * starting state, and updates are made by copying with changed values.
 */
package com.bellarix.combocleaner

import com.android.billingclient.api.ProductDetails
import java.util.ArrayList
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours

data class BillingUiState(
    val connected: Boolean = false,
    val purchasing: Boolean = false,
    val querying: Boolean = false,
    val trialUsed: Boolean = false,
    val selectedOfferToken: String = "",
    val selectedOffer: ProductDetails.SubscriptionOfferDetails?=null,
    val timeLeftForInitialOffer: Duration =  1.hours,
    val offers:ArrayList<ProductDetails.SubscriptionOfferDetails> = arrayListOf()
)
