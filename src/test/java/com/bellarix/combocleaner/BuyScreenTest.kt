package com.bellarix.combocleaner

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.bellarix.combocleaner.screens.Screen
import com.bellarix.combocleaner.utils.SharedPreferences
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Buy pages with the offers Play lists (a test-only Play, see PaidBilling). */
@RunWith(RobolectricTestRunner::class)
class BuyScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun string(id: Int, vararg args: Any) = ApplicationProvider.getApplicationContext<DemoApp>().getString(id, *args)

    private fun waitForRoute(route: String) =
        rule.waitUntil(15_000) { rule.activity.getCurrentScreen() == route }

    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun clickLabel(label: String) = SemanticsMatcher("click label $label") {
        it.config.getOrElseNullable(SemanticsActions.OnClick) { null }?.label == label
    }

    private val offerTitle get() = string(R.string.BuySpecialOfferTitle, "75")

    /** Installed just now and online, Play lists the offers; "Unlock Premium" opens Buy on the special offer. */
    private fun buyWithOffers(steps: (PaidBilling.FakePlay) -> Unit) {
        waitForRoute(Screen.FirstLaunchScreen.route)
        // Each test has fresh preferences, but Billing (and its countdown) stays from the first one.
        SharedPreferences.installationDate = System.currentTimeMillis() / 1000
        Billing.updateTimeLeftForInitOffer()
        // Settings fetched once: the app counts as online.
        ServicesStandIn.fetchSettings()
        val play = PaidBilling.offering(
            PaidBilling.offer("yearly", "discount50", 250 to "P1Y", 1000 to "P1Y"),
            PaidBilling.offer("yearly", "", 1000 to "P1Y"),
            PaidBilling.offer("monthly", "", 199 to "P1M"),
        )
        try {
            rule.activity.navigateBack(Screen.Dashboard.route)
            waitForRoute(Screen.Dashboard.route)
            rule.onNodeWithText(string(R.string.UnlockPremium)).performClick()
            waitForRoute(Screen.BuyScreen.route)
            // The countdown runs; 2.50 instead of 10.00 is 75 % off.
            waitForText(offerTitle)
            steps(play)
            rule.waitUntil(10_000) { MainActivity.mainActivityUiState.value.premium }
            assertEquals(true, play.billingFlowOnMainThread)
            waitForText(string(R.string.ThankYou))
            // Back on the Thanks page leaves Buy.
            rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
            waitForRoute(Screen.Dashboard.route)
        } finally {
            play.purchases = listOf()
            PaidBilling.unpaid()
        }
    }

    @Test
    fun startSubscriptionBuysTheSpecialOffer() = buyWithOffers {
        rule.onNodeWithText(string(R.string.StartSubscription)).performClick()
    }

    @Test
    fun otherPlansBackToTheOfferThenAChosenPlanIsBought() = buyWithOffers {
        rule.onNodeWithText(string(R.string.SeeOtherPlans)).performClick()
        waitForText(string(R.string.PremiumFeaturesYouGet))
        // Back from the plans steps to the special offer.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        waitForText(offerTitle)
        rule.onNodeWithText(string(R.string.SeeOtherPlans)).performClick()
        // The yearly plan is preselected as the best value; the monthly one is chosen.
        assertEquals("token-yearly-", Billing.billingUiState.value.selectedOfferToken)
        rule.onNode(clickLabel(string(R.string.SelectOffer)) and hasText("€1.99", substring = true)).performClick()
        rule.waitUntil(5_000) { Billing.billingUiState.value.selectedOfferToken == "token-monthly-" }
        rule.onNodeWithText(string(R.string.Continue)).performClick()
    }
}
