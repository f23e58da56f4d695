/*
 * Starts a billing purchase for the offer token held in the shared billing UI state, but only
 * while the app is in the foreground.
 */
package com.bellarix.combocleaner.screens

import androidx.compose.runtime.State
import com.bellarix.combocleaner.Billing
import com.bellarix.combocleaner.BillingUiState
import com.bellarix.combocleaner.DemoApp

/** Fires the purchase for the currently selected offer. */
internal class ChoosePlanPurchaseAction(
    private val billingUiState: State<BillingUiState>,
) : () -> Unit {
    override fun invoke() {
        if (!DemoApp.isForeground) return
        // The state is read at tap time, so the most recent selection is purchased.
        Billing.purchase(billingUiState.value.selectedOfferToken)
    }
}
