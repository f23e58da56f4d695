/*
 * Wraps the Play Billing client in a process-wide singleton that connects on first use, loads one
 * subscription product and its offers, and keeps the app's premium state in step with owned
 * purchases. Creating the object starts a connection, stores the installation time once, and
 * starts two timers: a half-second countdown for the introductory offer and a two-minute purchase
 * poll. A successful connection runs queryProducts, which fills offers, specialOffer and
 * mainProduct and then calls restorePurchases. Results from both the listener and restorePurchases
 * pass through onPurchasesUpdated into checkIsPurchased, which switches MainActivity between
 * premium and base. purchase needs mainProduct, so a product query must have succeeded first.
 */
package com.bellarix.combocleaner

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.bellarix.combocleaner.extensions.format
import com.bellarix.combocleaner.extensions.isBestValue
import com.bellarix.combocleaner.screens.buyScreenIndex
import com.bellarix.combocleaner.stations.AntivirusStation
import com.bellarix.combocleaner.stations.license.AppType
import com.bellarix.combocleaner.stations.license.LicenseStation
import com.bellarix.combocleaner.utils.Run
import com.bellarix.combocleaner.utils.SharedPreferences
import com.bellarix.combocleaner.utils.WebClient
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.fixedRateTimer
import kotlin.time.Duration.Companion.minutes
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object Billing {

    /**
     * Product the billing flow is launched with. It stays null until queryProducts succeeds, and
     * purchase does nothing while it is null.
     */
    private var mainProduct: ProductDetails? = null
    /**
     * Offer tagged "discount50" and not tagged "inactive". While it is null, the special-offer
     * price getters return an empty string.
     */
    var specialOffer: ProductDetails.SubscriptionOfferDetails? = null

    internal val _uiBillingState = MutableStateFlow(BillingUiState())
    val billingUiState: StateFlow<BillingUiState> = _uiBillingState.asStateFlow()

    /**
     * Last purchase list reported to onPurchasesUpdated, replaced whole on each successful result.
     * isPurchased and unsubscribe read it.
     */
    private val purchases = mutableListOf<Purchase>()

    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
        onPurchasesUpdated(billingResult, purchases)
    }

    private var billingClient: BillingClient? = null

    /**
     * If DemoApp.context is null, nothing is built and billingClient stays null, so every later
     * safe call on it is skipped.
     */
    init {
        DemoApp.context?.let {
            billingClient = BillingClient.newBuilder(it)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build()
            connect()
            // A negative value means no date is stored yet. It is written once, in seconds, so the
            // offer countdown measures from the first run.
            if(SharedPreferences.installationDate < 0)
                SharedPreferences.installationDate = (System.currentTimeMillis() / 1000)
            startCountDown()
            startSubscriptionCheck()
        }
    }

    private fun connect() {
        // Guards against a second startConnection while a connection is already up.
        if(_uiBillingState.value.connected)
            return
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if(billingResult.responseCode == BillingClient.BillingResponseCode.OK){
                    _uiBillingState.update { state ->
                        state.copy(connected = true)
                    }
                    // Products are queried only after setup succeeds; queryProducts itself falls
                    // back to connect when the flag is false.
                    queryProducts()
                }
            }
            // Only clears the flag; the next queryProducts call reconnects.
            override fun onBillingServiceDisconnected() {
                _uiBillingState.update { state ->
                    state.copy(connected = false)
                }
            }
        })
    }

    private fun handlePurchase(purchase: Purchase) {
        // Only purchased, unacknowledged purchases are acknowledged. A pending purchase is
        // acknowledged on a later update that reports it purchased.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                // acknowledgePurchase is a suspend extension, so it runs in a coroutine; its
                // result is not checked.
                Run.launchSuspend {
                    billingClient?.acknowledgePurchase(acknowledgePurchaseParams)
                }
            }
        }
    }

    private fun isPurchased() : Boolean {
        // A PREMIUM licence wins regardless of purchases. The list is copied before filtering, and
        // any exception counts as not purchased.
        return (try {
            if(LicenseStation.appType == AppType.PREMIUM)
                true
            else if(purchases.isEmpty()) false
            else {
                purchases.toList().filter { purchase ->
                    purchase.purchaseState == Purchase.PurchaseState.PURCHASED
                }.isNotEmpty()
            }
        }
        catch (ex: Exception) { false })
    }

    private fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        try {
            // A disconnected result leaves the premium state as it was until the next poll.
            if(billingResult.responseCode != BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                    // Clearing before addAll makes the list mirror the latest report. A successful
                    // empty list therefore ends premium unless the licence is PREMIUM.
                    this.purchases.clear()
                    for (purchase in purchases) {
                        handlePurchase(purchase)
                    }

                    this.purchases.addAll(purchases)
                    checkIsPurchased()
                } else {
                    // A cancelled sheet or a failed query changes no purchase; the licence and the
                    // purchases already known still decide.
                    checkIsPurchased()
                }
            }
        }
        catch(_: Exception) { }
    }

    internal fun updateTimeLeftForInitOffer() {
        // Example: installed at 1000 s and now 1600 s gives 600 s elapsed, so the time left is
        // initOfferDuration minus ten minutes. It goes negative once the duration has passed.
        val initOfferExpires = (System.currentTimeMillis() / 1000) - SharedPreferences.installationDate
        _uiBillingState.update {
            it.copy(timeLeftForInitialOffer = Constants.initOfferDuration - initOfferExpires.toDuration(DurationUnit.SECONDS))
        }
    }

    private fun startCountDown() {
        updateTimeLeftForInitOffer()
        // The timer starts only if time remains. It ticks every 500 ms with no initial delay, on a
        // non-daemon thread.
        if(_uiBillingState.value.timeLeftForInitialOffer.inWholeSeconds > 0) {
            fixedRateTimer("billing_countdown", false, 0, 500) {
                // The check runs before the update, so the timer cancels on the first tick after
                // the time left has reached zero or below.
                if(_uiBillingState.value.timeLeftForInitialOffer.inWholeSeconds <= 0)
                    cancel()
                updateTimeLeftForInitOffer()
            }
        }
    }

    private fun startSubscriptionCheck() {
        val delay = 2.minutes.inWholeMilliseconds
        // Polls restorePurchases every two minutes, starting immediately. This object never
        // cancels the timer.
        val timer = Timer("hfp65", false)
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                restorePurchases()
            }
        }, 0, delay)
    }

    fun checkIsPurchased() {
        val isPurchased = isPurchased()
        // Real-time protection is switched on only when moving from base to premium, so repeated
        // polls do not force it on for a user already premium.
        if(isPurchased)
            if(!MainActivity.mainActivityUiState.value.premium)
                 AntivirusStation.setRealTimeActive(true)
        if(isPurchased) {
            MainActivity.setToPremium()
            buyScreenIndex = 2
        }
        else {
            MainActivity.setToBaseVersion()
        }
    }

    fun getSpecialOfferBasePrice(): String {
        val offer = specialOffer ?: return ""
        // The last pricing phase holds the regular price and the first holds the discounted one.
        return offer.pricingPhases?.pricingPhaseList?.lastOrNull()?.formattedPrice ?: ""
    }

    fun getSpecialOfferPrice(): String {
        val offer = specialOffer ?: return ""
        return offer.pricingPhases?.pricingPhaseList?.firstOrNull()?.formattedPrice ?: ""
    }

    fun getSpecialOfferPriceOff(): String {
        val offer = specialOffer ?: return ""
        val price = offer.pricingPhases?.pricingPhaseList?.firstOrNull()?.priceAmountMicros ?: return ""
        // The offer's last phase is the regular price that follows the discounted one.
        val priceBase = offer.pricingPhases?.pricingPhaseList?.lastOrNull()?.priceAmountMicros ?: return ""
        // Avoids division by zero when the regular price is missing or free.
        if (priceBase <= 0L) return ""
        // Example: regular 9,990,000 micros and discounted 4,990,000 give 100 × 5,000,000 /
        // 9,990,000 ≈ 50.05, which format(0) turns into the returned text.
        val priceOff = 100.0 * (priceBase - price) / priceBase
        return priceOff.format(0)
    }

    fun isSpecialOfferAvailable(): Boolean {
        // True only while the countdown is positive and a special offer with both prices is
        // loaded.
        return _uiBillingState.value.timeLeftForInitialOffer.isPositive() && getSpecialOfferPriceOff() != ""
    }

    fun purchase(offerToken: String) {
        // An empty token or a missing product returns before the purchasing flag is touched.
        if(offerToken.isEmpty())
            return
        val basePlanDetails = mainProduct ?: return

        _uiBillingState.update { it.copy(purchasing = true) }

        // launchBillingFlow must be called on the UI thread.
        Run.launchOnMainThread {
            val activity = DemoApp.activity ?: return@launchOnMainThread
            val productDetailsParamsList =
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(basePlanDetails)
                        .setOfferToken(offerToken)
                        .build()
                )
            val billingFlowParams =
                BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build()

            val result = billingClient?.launchBillingFlow(activity, billingFlowParams) ?: return@launchOnMainThread
            // OK means the purchase sheet was shown. restorePurchases then refreshes the owned
            // purchases alongside the listener.
            if(result.responseCode == BillingClient.BillingResponseCode.OK) {
                restorePurchases()
            }
            _uiBillingState.update {
                it.copy(purchasing = false)
            }
        }
    }

    fun queryProducts() {
        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(
                            "com.bellarix.combocleaner"
                        ).setProductType(
                            BillingClient.ProductType.SUBS
                        ).build()
                )
            ).build()
        if(_uiBillingState.value.connected) {
            _uiBillingState.update { it.copy(querying = true) }
            billingClient?.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
                if(billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Collects at most one offer per final billing period for the UI.
                    val offers = arrayListOf<SubscriptionOfferDetails>()
                    // Play lists a free-trial offer (one with an offer id) only to users who have
                    // not used their trial yet.
                    _uiBillingState.update { state ->
                        state.copy(trialUsed = true)
                    }
                    // Each returned product overwrites mainProduct, so the last one wins; only one
                    // product id is requested.
                    for(productDetails in productDetailsList) {
                        //Basic product
                        mainProduct = productDetails
                        //Offers
                        productDetails.subscriptionOfferDetails?.let { offersResp ->
                            for (offer in offersResp) {
                                // An offer without a token cannot be passed to purchase, so it is
                                // skipped.
                                if (offer.offerToken.isNullOrBlank())
                                    continue
                                // Tagged offers never enter the offers list. An "inactive" tag
                                // leaves any earlier specialOffer in place.
                                if (offer.offerTags.contains("discount50")) {
                                    if (!offer.offerTags.contains("inactive"))
                                        specialOffer = offer
                                    continue
                                }
                                // trialUsed was set to true above, so any offer with an id flips
                                // it back to false.
                                if (!offer.offerId.isNullOrBlank()) {
                                    _uiBillingState.update { state ->
                                        state.copy(trialUsed = false,)
                                    }
                                }
                                //Keep one offer per billing period, preferring offers that have an id
                                val lastPeriod = offer.pricingPhases.pricingPhaseList.last().billingPeriod
                                // Example: a P1M offer without an id is added first; a later P1M
                                // offer with an id replaces it. A later P1M offer without an id is
                                // dropped.
                                val lastInList = offers.find { off ->
                                    off.pricingPhases.pricingPhaseList.last().billingPeriod == lastPeriod
                                }
                                if (lastInList == null) {
                                    offers.add(offer)
                                }
                                else if(!offer.offerId.isNullOrBlank()) {
                                    offers.remove(lastInList)
                                    offers.add(offer)
                                }
                            }
                        }
                    }
                    _uiBillingState.update { state ->
                        state.copy(offers = offers)
                    }
                    // Each offer with a best-value phase is selected in turn, so the last one
                    // found stays selected. Nothing is selected if none qualifies.
                    for(offer in _uiBillingState.value.offers) {
                        //selecting best offer for the beginning
                        for(phase in offer.pricingPhases.pricingPhaseList) {
                            if(phase.isBestValue())
                                selectionChanged(offer)
                        }
                    }
                    //after query
                    restorePurchases()
                }
                // The querying flag is cleared whether or not the result was OK.
                _uiBillingState.update { it.copy(querying = false) }
            }
        }
        else {
            // The query is not queued here. A successful connect calls queryProducts again.
            connect()
        }
    }

    fun restorePurchases() {
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS).build()
        billingClient?.queryPurchasesAsync(params) { billingResult, purchasesList ->
            onPurchasesUpdated(billingResult, purchasesList)
        }
    }

    fun selectionChanged(offer: SubscriptionOfferDetails) {
        // purchase takes this token, so the UI passes selectedOfferToken to it.
        val offerId = offer.offerToken
        _uiBillingState.update {
            it.copy(selectedOffer = offer, selectedOfferToken = offerId)
        }
    }

    fun unsubscribe() {
        // Uses the first stored purchase's first product id, or an empty id when no purchase is
        // known.
        val purchase = purchases.firstOrNull()
        val productId = purchase?.products?.firstOrNull() ?: ""
        val payUrl =   "https://play.google.com/store/account/subscriptions?sku=$productId&package=${DemoApp.packageName()}"
        WebClient.openUrlInBrowser(payUrl)
    }
}
