package com.bellarix.combocleaner

import android.app.AlertDialog
import android.content.DialogInterface
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.bellarix.combocleaner.enums.AiChatTransactionStatus
import com.bellarix.combocleaner.screens.Screen
import com.bellarix.combocleaner.stations.AiChatStation
import com.bellarix.combocleaner.utils.SharedPreferences
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import server.ServicesServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AiChatTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    companion object {
        private lateinit var server: ServicesServer

        @BeforeClass @JvmStatic
        fun startServer() {
            server = ServicesServer(0, File("stubs/server/settings_android.json"), File("target/test-outbox"))
            System.setProperty("combocleaner.aiChatWebUrl", server.aiChatUrl())
        }

        @AfterClass @JvmStatic
        fun stopServer() {
            server.stop()
            System.clearProperty("combocleaner.aiChatWebUrl")
        }
    }

    private fun openChat() {
        rule.waitUntil(15_000) { rule.activity.getCurrentScreen() == Screen.FirstLaunchScreen.route }
        rule.runOnUiThread { rule.activity.navigate(Screen.AiChatScreen.route) }
        rule.waitUntil(15_000) { rule.activity.getCurrentScreen() == Screen.AiChatScreen.route }
    }

    private fun ask(question: String) {
        rule.onNode(hasSetTextAction()).performTextInput(question)
        rule.onNodeWithContentDescription("Sent").performClick()
    }

    @Test
    fun aQuestionTypedOnTheChatScreenGetsTheStandInsWholeAnswer() {
        SharedPreferences.aiTransactionsQuotaFree = 3
        openChat()
        rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        ask("how are the seven days counted")
        // The stand-in's whole answer has arrived (generating false) through the ask and chunk calls.
        rule.waitUntil(30_000) {
            AiChatStation.active.uiState.value.transactions.lastOrNull()?.status in
                listOf(AiChatTransactionStatus.API_FINISHED, AiChatTransactionStatus.FINISHED)
        }
        assertEquals("how are the seven days counted", AiChatStation.active.uiState.value.transactions.last().question)
    }

    @Test
    fun overTheQuotaTheAlertShowsAndUpgradeOpensBuy() {
        SharedPreferences.aiTransactionsQuotaFree = 0
        rule.waitUntil(15_000) { rule.activity.getCurrentScreen() == Screen.FirstLaunchScreen.route }
        rule.runOnUiThread { AiChatStation.ask("anything", null) }
        rule.waitUntil(20_000) { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        rule.runOnUiThread { dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        rule.waitUntil(15_000) { rule.activity.getCurrentScreen() == Screen.BuyScreen.route }
    }

    private fun string(id: Int) = rule.activity.getString(id)
}
