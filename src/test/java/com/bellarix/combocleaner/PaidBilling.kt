package com.bellarix.combocleaner

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

/**
 * Test-only: hands Billing the answers Play would give, through Billing's own purchases listener.
 * Only tests make Billing answer "paid"; the app itself never does.
 */
object PaidBilling {
    private fun answer(code: Int, purchases: List<Purchase>?) {
        val listener = Billing::class.java.getDeclaredMethod(
            "onPurchasesUpdated", BillingResult::class.java, MutableList::class.java
        ).apply { isAccessible = true }
        listener.invoke(Billing, BillingResult.newBuilder().setResponseCode(code).build(), purchases?.toMutableList())
    }

    fun paid() = answer(
        BillingResponseCode.OK,
        listOf(
            Purchase(
                """{"orderId":"GPA.0000","packageName":"com.bellarix.combocleaner.phonecleaner",""" +
                    """"productId":"com.bellarix.combocleaner","purchaseState":1,"purchaseToken":"t","acknowledged":true}""",
                ""
            )
        )
    )

    fun unpaid() = answer(BillingResponseCode.OK, listOf())

    fun cancelled() = answer(BillingResponseCode.USER_CANCELED, null)
}
