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
import org.junit.Assert.assertTrue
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
        // On entry the conversations load and the live chat id is asked for.
        rule.waitUntil(20_000) { AiChatStation.uiState.value.quotaStr != "-" && AiChatStation.lastIdUpdate > 0 }
    }

    private fun ask(question: String) {
        rule.onNode(hasSetTextAction()).performTextInput(question)
        rule.onNodeWithContentDescription("Sent").performClick()
    }

    @Test
    fun aQuestionIsAnsweredInChunksSavedAndCounted() {
        SharedPreferences.aiTransactionsQuotaFree = 3
        openChat()
        rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        ask("how are the seven days counted")
        runCatching { rule.waitUntil(30_000) {
            AiChatStation.active.uiState.value.transactions.lastOrNull()?.status == AiChatTransactionStatus.FINISHED
        } }
        val answer = AiChatStation.active.uiState.value.transactions.last().answer
        assertEquals(answer, AiChatTransactionStatus.FINISHED, AiChatStation.active.uiState.value.transactions.last().status)
        assertTrue(answer, answer.startsWith("You asked: **how are the seven days counted** That is 6 words"))
        assertTrue(answer, answer.trim().endsWith("*counted days seven the are how*"))
        // The finished chat is saved and comes back in today's history, counted against the quota.
        rule.waitUntil(10_000) { DemoApp.dbHandler()!!.getAiChatConversations().isNotEmpty() }
        rule.runOnUiThread { AiChatStation.getConversations() }
        assertEquals("1/3", AiChatStation.uiState.value.quotaStr)
        assertEquals(string(R.string.Today), AiChatStation.uiState.value.history.first().title)
    }

    @Test
    fun overTheQuotaTheAlertShowsAndUpgradeOpensBuy() {
        SharedPreferences.aiTransactionsQuotaFree = 0
        openChat()
        rule.waitUntil(20_000) { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        rule.runOnUiThread { dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        rule.waitUntil(15_000) { rule.activity.getCurrentScreen() == Screen.BuyScreen.route }
    }

    private fun string(id: Int) = rule.activity.getString(id)
}
