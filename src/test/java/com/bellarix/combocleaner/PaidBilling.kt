/*
 * Drives the app's Billing singleton by reflection for tests. answer calls Billing's private
 * onPurchasesUpdated with a response code and purchases, and paid, unpaid and cancelled are its
 * three cases. offering builds ProductDetails from offer JSON, swaps Billing's billingClient for a
 * FakePlay and runs Billing's connect against it. FakePlay answers its connection, product and
 * purchase calls synchronously, and a launched purchase sheet makes later purchase queries return
 * the subscription. Billing keeps the fake, so callers reset it, as BuyScreenTest does by clearing
 * purchases and calling unpaid.
 */
package com.bellarix.combocleaner

import android.app.Activity
import android.os.Looper
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.AlternativeBillingOnlyAvailabilityListener
import com.android.billingclient.api.AlternativeBillingOnlyInformationDialogListener
import com.android.billingclient.api.AlternativeBillingOnlyReportingDetailsListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingConfigResponseListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.ExternalOfferAvailabilityListener
import com.android.billingclient.api.ExternalOfferInformationDialogListener
import com.android.billingclient.api.ExternalOfferReportingDetailsListener
import com.android.billingclient.api.GetBillingConfigParams
import com.android.billingclient.api.InAppMessageParams
import com.android.billingclient.api.InAppMessageResponseListener
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchaseHistoryParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener

/**
 * Test-only: hands Billing the answers Play would give, through Billing's own purchases listener.
 * Only tests make Billing answer "paid"; the app itself never does.
 */
object PaidBilling {
    private fun answer(code: Int, purchases: List<Purchase>?) {
        // The parameter types must match the declaration exactly, and MutableList::class.java is
        // java.util.List.
        val listener = Billing::class.java.getDeclaredMethod(
            "onPurchasesUpdated", BillingResult::class.java, MutableList::class.java
        ).apply { isAccessible = true }
        // The list is copied into a MutableList, while a null purchases list stays null, as
        // cancelled passes it.
        listener.invoke(Billing, BillingResult.newBuilder().setResponseCode(code).build(), purchases?.toMutableList())
    }

    /**
     * This is a getter, so every read builds a new Purchase from the same JSON, with an empty
     * signature.
     */
    val purchase
        get() = Purchase(
            """{"orderId":"GPA.0000","packageName":"com.bellarix.combocleaner.phonecleaner",""" +
                """"productId":"com.bellarix.combocleaner","purchaseState":1,"purchaseToken":"t","acknowledged":true}""",
            ""
        )

    fun paid() = answer(BillingResponseCode.OK, listOf(purchase))

    /**
     * Sends OK with an empty list, the answer for no active purchase.
     */
    fun unpaid() = answer(BillingResponseCode.OK, listOf())

    /**
     * USER_CANCELED comes with no purchase list at all.
     */
    fun cancelled() = answer(BillingResponseCode.USER_CANCELED, null)

    /** One subscription offer as Play lists it; each phase is (price in cents, billing period), the last one recurs. */
    fun offer(basePlan: String, tag: String, vararg phases: Pair<Int, String>) =
        """{"basePlanId":"$basePlan","offerIdToken":"token-$basePlan-$tag","offerTags":["$tag"],"pricingPhases":[""" +
            phases.mapIndexed { i, (cents, period) ->
                """{"priceAmountMicros":${cents * 10_000L},"priceCurrencyCode":"EUR","formattedPrice":"€${"%.2f".format(cents / 100.0)}",""" +
                    """"billingPeriod":"$period","recurrenceMode":${if (i < phases.size - 1) 2 else 1},"billingCycleCount":1}"""
            }.joinToString(",") + "]}"

    /** Gives Billing a Play that connects and lists the app's subscription with these offers. */
    fun offering(vararg offers: String): FakePlay {
        // ProductDetails' String constructor is not public, so reflection builds it from JSON
        // whose subscriptionOfferDetails are the given offers. For example, offer("monthly", "",
        // 199 to "P1M") lists one phase with priceAmountMicros 1990000 and formattedPrice €1.99
        // under offerIdToken token-monthly-.
        val product = ProductDetails::class.java.getDeclaredConstructor(String::class.java)
            .apply { isAccessible = true }
            .newInstance(
                """{"productId":"com.bellarix.combocleaner","type":"subs","title":"Premium","name":"Premium",""" +
                    """"description":"","subscriptionOfferDetails":[${offers.joinToString(",")}]}"""
            )
        val play = FakePlay(listOf(product))
        // Replaces the private billingClient field, so Billing's later calls reach the fake.
        Billing::class.java.getDeclaredField("billingClient").apply { isAccessible = true }.set(Billing, play)
        // connect runs after the swap, so Billing's connection step reaches FakePlay, whose
        // startConnection reports setup finished at once.
        Billing::class.java.getDeclaredMethod("connect").apply { isAccessible = true }.invoke(Billing)
        return play
    }

    /** Test-only Play: connects, lists [products], and a purchase sheet ends with the subscription bought. */
    class FakePlay(private val products: List<ProductDetails>) : BillingClient() {
        /**
         * This is what queryPurchasesAsync returns. It stays empty until launchBillingFlow sets it
         * or a test assigns it.
         */
        var purchases = listOf<Purchase>()
        /**
         * Counts the queryPurchasesAsync calls, so tests can check how often Billing asks.
         */
        var purchasesQueried = 0
        /**
         * This is null until a purchase sheet is launched, and then records whether it was
         * launched on the main looper's thread.
         */
        var billingFlowOnMainThread: Boolean? = null
        private val ok = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build()

        /**
         * Each answer calls its listener before returning, on the calling thread.
         */
        override fun startConnection(listener: BillingClientStateListener) = listener.onBillingSetupFinished(ok)
        override fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) =
            listener.onProductDetailsResponse(ok, products)
        override fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
            purchasesQueried++
            listener.onQueryPurchasesResponse(ok, purchases)
        }
        /**
         * No sheet is shown, and the purchase counts as made at once, so the next
         * queryPurchasesAsync reports it.
         */
        override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
            billingFlowOnMainThread = Looper.myLooper() == Looper.getMainLooper()
            purchases = listOf(purchase)
            return ok
        }
        /**
         * Acknowledging always succeeds.
         */
        override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) =
            listener.onAcknowledgePurchaseResponse(ok)
        /**
         * The fake always reports a ready, connected client, so Billing's connection checks pass.
         */
        override fun isReady() = true
        override fun getConnectionState() = ConnectionState.CONNECTED
        override fun endConnection() {}
        override fun isFeatureSupported(feature: String): BillingResult = TODO()
        override fun showAlternativeBillingOnlyInformationDialog(a: Activity, l: AlternativeBillingOnlyInformationDialogListener): BillingResult = TODO()
        override fun showExternalOfferInformationDialog(a: Activity, l: ExternalOfferInformationDialogListener): BillingResult = TODO()
        override fun showInAppMessages(a: Activity, p: InAppMessageParams, l: InAppMessageResponseListener): BillingResult = TODO()
        override fun consumeAsync(p: ConsumeParams, l: ConsumeResponseListener) = TODO()
        override fun createAlternativeBillingOnlyReportingDetailsAsync(l: AlternativeBillingOnlyReportingDetailsListener) = TODO()
        override fun createExternalOfferReportingDetailsAsync(l: ExternalOfferReportingDetailsListener) = TODO()
        override fun getBillingConfigAsync(p: GetBillingConfigParams, l: BillingConfigResponseListener) = TODO()
        override fun isAlternativeBillingOnlyAvailableAsync(l: AlternativeBillingOnlyAvailabilityListener) = TODO()
        override fun isExternalOfferAvailableAsync(l: ExternalOfferAvailabilityListener) = TODO()
        override fun queryPurchaseHistoryAsync(p: QueryPurchaseHistoryParams, l: PurchaseHistoryResponseListener) = TODO()
        override fun queryPurchaseHistoryAsync(t: String, l: PurchaseHistoryResponseListener) = TODO()
        override fun queryPurchasesAsync(t: String, l: PurchasesResponseListener) = TODO()
        override fun querySkuDetailsAsync(p: SkuDetailsParams, l: SkuDetailsResponseListener) = TODO()
    }
}
