/*
 * Tests the AI chat, both from the chat screen and through AiChatStation directly. It covers typed
 * and IME-sent questions, the count shown after reopening, the free quota and its alert leading to
 * the buy screen, premium asking past that quota, a picked picture sent with a question, history
 * grouped by day, and an unreachable server. AiChatStation and the database handler are static and
 * outlive a test, so the @Before step resets the conversation, fetches settings and reloads
 * conversations. Tests that change a system property or premium state restore it in finally.
 */
package com.bellarix.combocleaner

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import android.content.DialogInterface
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import com.bellarix.combocleaner.database.DbHandler
import com.bellarix.combocleaner.entities.aiChat.AiChatConversation
import com.bellarix.combocleaner.entities.aiChat.AiChatTransaction
import com.bellarix.combocleaner.enums.AiChatTransactionStatus
import com.bellarix.combocleaner.screens.Screen
import com.bellarix.combocleaner.stations.AiChatStation
import com.bellarix.combocleaner.utils.SharedPreferences
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AiChatTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** Each test is a fresh install (the database handler and the chat outlive a test in this JVM) that fetches its settings. */
    @Before
    fun freshInstall() {
        // Robolectric gives each test a new application, so a handler kept from an earlier test
        // can point at another file; comparing the paths detects that.
        if (DemoApp.dbHandler()!!.readableDatabase.path != FakeDevice.app.getDatabasePath("ComboCleanerDatabase").path)
            ReflectionHelpers.setStaticField(DbHandler::class.java, "instance", null) // opens this test's own database
        // A new conversation becomes both the live and the active one, so no transactions from
        // earlier tests remain in uiState.
        AiChatConversation(false).let { AiChatStation.live = it; AiChatStation.setActiveConversation(it) }
        ServicesStandIn.fetchSettings()
        AiChatStation.getConversations()
    }

    private fun openChat() {
        rule.waitUntil(15_000) { rule.activity.getCurrentScreen() == Screen.FirstLaunchScreen.route }
        rule.runOnUiThread { rule.activity.navigate(Screen.AiChatScreen.route) }
        rule.waitUntil(15_000) { rule.activity.getCurrentScreen() == Screen.AiChatScreen.route }
    }

    /** Waits while the main looper's clock runs on: answers are fed word by word on it. */
    private fun idleUntil(timeoutMs: Long = 30_000, condition: () -> Boolean) = rule.waitUntil(timeoutMs) {
        // idleFor moves the paused looper's clock forward 200 ms and runs whatever comes due, so
        // delayed word-by-word posts progress between checks.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
        condition()
    }

    /** The answers asked for are shown, as a user waits before asking again. */
    private fun waitForAnswers() = idleUntil {
        // all is true for an empty list, so with no transaction this returns at once.
        AiChatStation.active.uiState.value.transactions.all { it.status == AiChatTransactionStatus.FINISHED }
    }

    /** A free user asks as many questions as the free quota allows, each answered. */
    private fun useTheFreeQuota() =
        repeat(SharedPreferences.aiTransactionsQuotaFree) { AiChatStation.ask("free question $it", null); waitForAnswers() }

    private fun ask(question: String) {
        rule.onNode(hasSetTextAction()).performTextInput(question)
        rule.onNodeWithContentDescription("Sent").performClick()
    }

    @Test
    fun aQuestionTypedOnTheChatScreenGetsTheStandInsWholeAnswerAndCountsOnceAfterReopening() {
        openChat()
        // The input field exists only after the screen composes, so the test waits for a node with
        // a set-text action before typing.
        rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        ask("how are the seven days counted")
        // The stand-in's whole answer has arrived (generating false) through the ask and chunk calls.
        rule.waitUntil(30_000) {
            // Either status is accepted, so the check does not depend on whether the displayed
            // answer has caught up.
            AiChatStation.active.uiState.value.transactions.lastOrNull()?.status in
                listOf(AiChatTransactionStatus.API_FINISHED, AiChatTransactionStatus.FINISHED)
        }
        assertEquals("how are the seven days counted", AiChatStation.active.uiState.value.transactions.last().question)
        // The keyboard's Done sends too.
        rule.onNode(hasSetTextAction()).performTextInput("and the hours")
        rule.onNode(hasSetTextAction()).performImeAction()
        rule.waitUntil(10_000) { AiChatStation.active.uiState.value.transactions.lastOrNull()?.question == "and the hours" }
        // Both answers are shown and the chat is saved.
        idleUntil { DemoApp.dbHandler()!!.getAiChatConversations().any { it.transCountInLast24H() == 2 } }
        // Leaving and reopening the chat reloads the saved chats; the two questions of the day count once.
        rule.runOnUiThread { rule.activity.navigateBack(Screen.Dashboard.route) }
        rule.waitUntil(15_000) { rule.activity.getCurrentScreen() == Screen.Dashboard.route }
        rule.runOnUiThread { rule.activity.navigate(Screen.AiChatScreen.route) }
        rule.waitUntil(15_000) { rule.activity.getCurrentScreen() == Screen.AiChatScreen.route }
        rule.waitForIdle()
        // The counter shows the two questions asked earlier in this test, against the free quota.
        rule.onNodeWithText("2/${SharedPreferences.aiTransactionsQuotaFree}").assertExists()
        // A question asked after reopening counts once more.
        ask("and the minutes")
        waitForAnswers()
        // Three after one more question, so reloading did not count the saved two twice.
        rule.onNodeWithText("3/${SharedPreferences.aiTransactionsQuotaFree}").assertExists()
    }

    @Test
    fun aPremiumUserAsksUnderThePremiumQuota() {
        rule.waitUntil(15_000) { rule.activity.getCurrentScreen() == Screen.FirstLaunchScreen.route }
        useTheFreeQuota()
        assertTrue(AiChatStation.uiState.value.quotaExceeded)
        PaidBilling.paid()
        rule.waitUntil(5_000) { MainActivity.mainActivityUiState.value.premium }
        try {
            AiChatStation.ask("premium question", null)
            assertEquals("premium question", AiChatStation.active.uiState.value.transactions.last().question)
            // No alert appears for the premium user, even though the free quota is used up.
            assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
            waitForAnswers()
        } finally {
            PaidBilling.unpaid()
        }
    }

    /** The gallery the picker hands back: one picture, served as its thumbnail. */
    class Pictures : ContentProvider() {
        override fun onCreate() = true
        /**
         * Writes a 64 by 48 ARGB_8888 bitmap as PNG at quality 100 to a temp file and returns a
         * read-only descriptor over the whole file, starting at offset 0.
         */
        override fun openTypedAssetFile(uri: Uri, mimeType: String, opts: Bundle?): AssetFileDescriptor {
            val file = File.createTempFile("picture", ".png")
            file.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            return AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length())
        }
        /**
         * The other provider methods do nothing: query and insert return null, delete and update
         * report zero rows, and every URI has type image/png.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri) = "image/png"
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun anAttachedPictureGoesWithTheTypedQuestion() {
        Robolectric.setupContentProvider(Pictures::class.java, "pictures")
        openChat()
        rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasSetTextAction()).performTextInput("what is this")
        // The counter shows 12 after typing "what is this", whose twelve characters include the
        // two spaces.
        rule.onNodeWithText("12/500").assertExists()
        rule.onNodeWithContentDescription("Attach image").performClick()
        rule.waitForIdle()
        val activity = shadowOf(rule.activity)
        // Robolectric records the pick started for a result, and receiveResult then hands back the
        // picture URI as if it had been chosen.
        val pick = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        activity.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://pictures/1")))
        idleUntil(60_000) {
            AiChatStation.active.uiState.value.transactions.lastOrNull()?.answer?.contains("picture") == true
        }
        val trans = AiChatStation.active.uiState.value.transactions.last()
        assertEquals("what is this", trans.question)
        // The transaction keeps the picked image alongside the question.
        assertTrue(trans.image != null)
        // The answer renders as markdown: the bold question shows without its asterisks.
        rule.waitForIdle()
        // Collects the text of every TextView under a view, depth first; other views add nothing.
        fun texts(view: android.view.View): List<String> = when (view) {
            is android.widget.TextView -> listOf(view.text.toString())
            is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
        // The answer is looked for in TextViews rather than in semantics nodes, so the window's
        // whole view tree is searched.
        assertTrue(texts(rule.activity.window.decorView).any { it.startsWith("You asked: what is this That is") })
    }

    @Test
    fun overTheQuotaTheAlertShowsAndUpgradeOpensBuy() {
        rule.waitUntil(15_000) { rule.activity.getCurrentScreen() == Screen.FirstLaunchScreen.route }
        useTheFreeQuota()
        // Using up the quota shows no alert by itself; only the next question does.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
        rule.runOnUiThread { AiChatStation.ask("anything", null) }
        rule.waitUntil(20_000) { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        rule.runOnUiThread { dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        rule.waitUntil(15_000) { rule.activity.getCurrentScreen() == Screen.BuyScreen.route }
    }

    @Test
    fun historyDropsWeekOldChatsAndGroupsTheRestByDay() {
        rule.waitUntil(15_000) { rule.activity.getCurrentScreen() == Screen.FirstLaunchScreen.route }
        val now = System.currentTimeMillis() / 1000
        fun chat(question: String, secondsAgo: Long) = AiChatConversation(false).apply {
            addTransaction(AiChatTransaction(question, null).apply { date = now - secondsAgo })
            DemoApp.dbHandler()!!.save(this)
        }
        // Eight days ago, which is past a week, so this chat is expected in neither the history
        // nor the database.
        chat("a week ago", 8 * 86400)
        val yesterday = chat("yesterday's question", 30 * 3600)
        chat("today's question", 60)
        AiChatStation.getConversations()
        val history = AiChatStation.uiState.value.history
        // Only Today and Yesterday groups appear, in that order, with none for the week-old chat.
        assertEquals(listOf(string(R.string.Today), string(R.string.Yesterday)), history.map { it.title })
        // Two chats remain in the database, so loading the conversations removed the week-old one
        // rather than only hiding it.
        assertEquals(2, DemoApp.dbHandler()!!.getAiChatConversations().size)
        // history[1] is the Yesterday group, and its single item is the chat saved 30 hours ago.
        AiChatStation.switchOnChat(history[1].items.single())
        assertEquals(yesterday.id, AiChatStation.active.id)
    }

    @Test
    fun withTheServerUnreachableTheAnswerSaysSomethingWentWrong() {
        // Port 1 on the loopback address, so the request fails to connect.
        System.setProperty("combocleaner.aiChatWebUrl", "http://127.0.0.1:1/")
        try {
            rule.waitUntil(15_000) { rule.activity.getCurrentScreen() == Screen.FirstLaunchScreen.route }
            AiChatStation.ask("hello", null)
            idleUntil {
                AiChatStation.active.uiState.value.transactions.lastOrNull()?.answer
                ?.contains(string(R.string.AiChatSomeThingWentWrong).split(" ").first()) == true }
        } finally {
            // Points the chat URL back at ServicesStandIn's server for later tests.
            System.setProperty("combocleaner.aiChatWebUrl", ServicesStandIn.server.aiChatUrl())
        }
    }

    private fun string(id: Int) = rule.activity.getString(id)
}
