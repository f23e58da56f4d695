/*
 * Tests the support form and the settings download against ServicesStandIn under Robolectric.
 * QueuedWork is installed before the activity, so the app's scheduled background work stays
 * queued. The form tests go from first launch to Support and fill the four text fields by index.
 * They attach a file through the PickedFiles provider and an answered document-picker result, then
 * check the send button's enabled state and the outbox folder the services server writes. The
 * settings tests call BackgroundWorker.runSettingsUpdate directly and check what it stores in
 * SharedPreferences, including when the reply's token has been altered.
 */
package com.bellarix.combocleaner

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import com.bellarix.combocleaner.screens.Screen
import com.bellarix.combocleaner.stations.SupportStation
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import com.bellarix.combocleaner.utils.SharedPreferences
import com.bellarix.combocleaner.utils.DeviceInfo
import com.bellarix.combocleaner.utils.RequestHandler
import com.bellarix.combocleaner.workers.BackgroundWorker
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SupportAndSettingsTest {
    /** The settings update that the app's background work runs stays queued: the offline step before the fetch holds. */
    @get:Rule(order = 0)
    val queuedWork = QueuedWork()

    /**
     * Order 1, so the activity starts only after QueuedWork has installed its WorkManager.
     */
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /** What the document picker hands back: one file with its name and size. */
    class PickedFiles : ContentProvider() {
        override fun onCreate() = true
        // Answers any query with one row: the URI's last segment as the display name and the size
        // of the same-named file in the temp directory. A URI ending in big.bin gives big.bin and
        // 11000000.
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
                .apply { addRow(arrayOf<Any>(uri.lastPathSegment!!, file(uri).length())) }
        override fun getType(uri: Uri) = "application/octet-stream"
        // Insert, delete and update change nothing.
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
        // A URI with no path segment fails the non-null assertion.
        private fun file(uri: Uri) = File(System.getProperty("java.io.tmpdir"), uri.lastPathSegment!!)
    }

    private fun string(id: Int) = rule.activity.getString(id)

    /** The station outlives each test of this class: every test begins with an empty form. */
    @org.junit.Before
    fun emptyForm() = SupportStation.clear()

    @Test
    fun aSentMessageLandsInTheOutboxWithItsAttachment() {
        // Registers PickedFiles under the authority picked, so content URIs with that authority
        // resolve to it for name and size.
        Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
        val picked = File(System.getProperty("java.io.tmpdir"), "log.txt").apply { writeText("attached log") }
        val uri = Uri.parse("content://picked/log.txt")
        // The bytes read through the content resolver come from this registered stream of the temp
        // file; PickedFiles itself serves no file contents.
        shadowOf(rule.activity.contentResolver).registerInputStream(uri, picked.inputStream())
        // Cleared so that the single folder checked later belongs to this test's message.
        ServicesStandIn.outbox.deleteRecursively()
        rule.waitUntil(15_000) { rule.activity.getCurrentScreen() == Screen.FirstLaunchScreen.route }
        rule.runOnUiThread { rule.activity.navigate(Screen.SupportScreen.route) }
        rule.waitUntil(15_000) { rule.activity.getCurrentScreen() == Screen.SupportScreen.route }
        // Rereads the internet state before any settings exist, so the button shows
        // NoInternetConnection and is disabled.
        DeviceInfo.updateInternetAvailable()
        // Before it has fetched its settings the app counts itself offline.
        rule.onNodeWithText(string(R.string.NoInternetConnection)).assertIsNotEnabled()
        ServicesStandIn.fetchSettings()
        val send = rule.onNodeWithText(string(R.string.SendMessage))
        send.assertIsNotEnabled()
        // The fields are addressed by index in screen order, receiving name, email, subject and
        // message.
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("Ann")
        // The email is typed in two parts. After the first part the EmailIsNotValid text must
        // show, and the second part appends to the same field to complete a valid address.
        fields[1].performTextInput("ann@")
        rule.onNodeWithText(string(R.string.EmailIsNotValid)).assertExists()
        fields[1].performTextInput("mail.example")
        fields[2].performTextInput("Slow phone")
        fields[3].performTextInput("It is slow.")
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(string(R.string.AttachFiles)))
        rule.onNodeWithText(string(R.string.AttachFiles)).performClick()
        rule.waitForIdle()
        val activity = shadowOf(rule.activity)
        // The picker launch is read from the activity shadow and answered with RESULT_OK and the
        // URI as data.
        val pick = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        activity.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        rule.onNodeWithText("log.txt").assertExists()
        send.assertIsEnabled().performClick()
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(string(R.string.SupportMessageSent))).fetchSemanticsNodes().isNotEmpty() }
        // Waits on the attachment file itself, not only on the success text, before the outbox is
        // read.
        rule.waitUntil(15_000) { ServicesStandIn.outbox.listFiles()?.singleOrNull()?.let { File(it, "log.txt").exists() } == true }
        val sent = ServicesStandIn.outbox.listFiles()!!.single()
        assertTrue(File(sent, "message.txt").readText().contains("Subject: Slow phone"))
        // The attachment must arrive byte for byte as the temp file was written.
        assertArrayEquals(picked.readBytes(), File(sent, "log.txt").readBytes())
        rule.onNodeWithText(string(R.string.BackToDashBoard)).performClick()
        // Going back to the dashboard must empty the form, which shows up as an empty name in the
        // station's state.
        rule.waitUntil(5_000) { SupportStation.supportUiState.value.name.isEmpty() }
    }

    @Test
    fun emptyFieldsShowTheirTextsAndATooBigAttachmentBlocksSendingUntilRemoved() {
        Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
        // Sets the temp file's length to 11,000,000 bytes without writing content; PickedFiles
        // reports that size when the file is picked.
        java.io.RandomAccessFile(File(System.getProperty("java.io.tmpdir"), "big.bin"), "rw").use { it.setLength(11_000_000) }
        rule.waitUntil(15_000) { rule.activity.getCurrentScreen() == Screen.FirstLaunchScreen.route }
        rule.runOnUiThread { rule.activity.navigate(Screen.SupportScreen.route) }
        rule.waitUntil(15_000) { rule.activity.getCurrentScreen() == Screen.SupportScreen.route }
        ServicesStandIn.fetchSettings()
        // With every field empty, each of these prompts shows at once.
        for (text in listOf(R.string.PleaseEnterYourName, R.string.PleaseEnterSubject, R.string.PleaseEnterMessage))
            rule.onNodeWithText(string(text)).assertExists()
        val fields = rule.onAllNodes(hasSetTextAction())
        listOf("Ann", "ann@mail.example", "Slow phone", "It is slow.").forEachIndexed { i, text -> fields[i].performTextInput(text) }
        rule.onNodeWithText(string(R.string.PleaseEnterYourName)).assertDoesNotExist()
        val send = rule.onNodeWithText(string(R.string.SendMessage)).assertIsEnabled()
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(string(R.string.AttachFiles)))
        rule.onNodeWithText(string(R.string.AttachFiles)).performClick()
        rule.waitForIdle()
        val activity = shadowOf(rule.activity)
        // Answers the picker launch with RESULT_OK and the big file's URI.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://picked/big.bin")))
        rule.onNodeWithText(string(R.string.AttachmentsTooBig)).assertExists()
        send.assertIsNotEnabled()
        // The delete button is found by its Delete click label; once it runs, the too-big text
        // must be gone.
        rule.onNode(SemanticsMatcher("delete") {
            it.config.getOrNull(SemanticsActions.OnClick)?.label == string(R.string.Delete)
        }).performClick()
        rule.onNodeWithText(string(R.string.AttachmentsTooBig)).assertDoesNotExist()
    }

    @Test
    fun settingsFromTheServerAreStored() {
        rule.waitUntil(15_000) { rule.activity.getCurrentScreen() == Screen.FirstLaunchScreen.route }
        ServicesStandIn.fetchSettings()
        // These are the values expected from the settings file ServicesServer was built with. A
        // lastSettingsDate above zero shows that the fetch time was stored.
        assertEquals(50, SharedPreferences.showAdAfterPhotosCleanedSetting)
        assertEquals(10_000_000L, SharedPreferences.showAdAfterCleanerCleanedSetting)
        assertEquals(3, SharedPreferences.showAdAfterUninstallerCleanedSetting)
        assertEquals(20, SharedPreferences.aiTransactionsQuotaPremium)
        assertTrue(SharedPreferences.lastSettingsDate > 0)
    }

    @Test
    fun theWeeklyUpdateAsksAgainOnlyAWeekAfterTheLastSettings() {
        rule.waitUntil(15_000) { rule.activity.getCurrentScreen() == Screen.FirstLaunchScreen.route }
        // Touching server starts it and points the URL properties at it, without fetching
        // anything.
        ServicesStandIn.server
        // 3 × 86,400,000 ms is three days since the last settings, so the non-forced update must
        // leave the photos setting at 10. At eight days it must fetch and store 50.
        SharedPreferences.lastSettingsDate = System.currentTimeMillis() - 3 * 86_400_000L
        BackgroundWorker.runSettingsUpdate()
        assertEquals(10, SharedPreferences.showAdAfterPhotosCleanedSetting)
        SharedPreferences.lastSettingsDate = System.currentTimeMillis() - 8 * 86_400_000L
        BackgroundWorker.runSettingsUpdate()
        assertEquals(50, SharedPreferences.showAdAfterPhotosCleanedSetting)
    }

    @Test
    fun aReplyWhoseSignatureDoesNotMatchStoresNothing() {
        rule.waitUntil(15_000) { rule.activity.getCurrentScreen() == Screen.FirstLaunchScreen.route }
        // Passes requests on to the stand-in and hands back its reply with the signed token altered.
        val forger = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Strips the /services prefix from the request path, appends the rest to the real services
        // URL and posts the same body there.
        forger.createContext("/") { ex ->
            val reply = Gson().fromJson(RequestHandler.requestPOST(ServicesStandIn.server.servicesUrl() +
                ex.requestURI.path.removePrefix("/services"), String(ex.requestBody.readBytes())), JsonObject::class.java)
            // Appending one character to Token changes the signed value while the rest of the
            // reply stays as the server sent it.
            reply.addProperty("Token", reply["Token"].asString + "0")
            val bytes = reply.toString().toByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        forger.start()
        // Points the app's services URL at the forger for this one update; the finally block
        // restores it even if the update throws.
        System.setProperty("combocleaner.servicesWebUrl", "http://127.0.0.1:${forger.address.port}/services")
        try {
            BackgroundWorker.runSettingsUpdate(force = true)
        } finally {
            forger.stop(0)
            System.setProperty("combocleaner.servicesWebUrl", ServicesStandIn.server.servicesUrl())
        }
        // Nothing was stored: the photos setting keeps 10 and lastSettingsDate is -1.
        assertEquals(10, SharedPreferences.showAdAfterPhotosCleanedSetting)
        assertEquals(-1L, SharedPreferences.lastSettingsDate)
    }
}
