package com.bellarix.combocleaner.screens

import com.android.billingclient.api.ProductDetails
import com.bellarix.combocleaner.Billing

/** Reports the tapped offer as the new selection. */
internal class OfferSelectionAction(
    private val offer: ProductDetails.SubscriptionOfferDetails,
) : () -> Unit {
    /**
     * Each row holds its own offer, so a tap reports that row's offer.
     */
    override fun invoke() = Billing.selectionChanged(offer)
}
