/*
 * Uploads a camera bitmap in two steps. First it encodes the bitmap as PNG, hashes it with MD5 and
 * sends an "add" request with that hash and file metadata to katastif/manager through BdCloudComm.
 * If that returns HTTP 200 with a non-empty uri in its result, the PNG bytes are POSTed to that
 * uri over HttpsURLConnection. That upload's JSON reply counts as success only if it carries an
 * md5, and it then gets the add result's id. In every other case the add response, or an error
 * response with a negative code, is returned.
 */
package com.bd.android.shared.cloudcom

import android.graphics.Bitmap
import com.bd.android.shared.BDUtils
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import org.json.JSONException
import org.json.JSONObject

object KatastifImageUploader {
    private const val TAG = "KatastifImageUploader"

    private const val SERVICE_KATASTIF = "katastif/manager"
    private const val METHOD_ADD = "add"

    private const val CAMERA_PHOTO_FILENAME = "android_photo_filename.jpeg"

    private const val JKEY_METADATA = "metadata"
    private const val JKEY_SERVICE = "service"
    private const val JKEY_MD5 = "md5"

    private const val JKEY_M_FILE_NAME = "file_name"
    private const val JKEY_M_CONTENT_TYPE = "content_type"
    const val VAL_CONTENT_TYPE_IMAGE = "image/png"

    private const val JKEY_URI = "uri"
    private const val JKEY_URI_ID = "id"

    @Throws(NoSuchAlgorithmException::class)
    private fun getMd5(image: ByteArray): String {
        val md = MessageDigest.getInstance("MD5")
        val digest = md.digest(image)
        val biginteger = BigInteger(1, digest)

        var imageMd5 = biginteger.toString(16)
        imageMd5 = imageMd5.padStart(32,'0').uppercase()
        return imageMd5
    }

    private fun bitmapToByteArray(bitmap: Bitmap): ByteArray {
        val stream = ByteArrayOutputStream()
        // PNG is lossless, so the quality value 100 has no effect; these same bytes feed both the
        // MD5 and the upload, so the hash matches what is sent.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        return stream.toByteArray()
    }

    /**
     * Sends the raw bytes as application/octet-stream. Any status other than 200 returns that
     * status with a text message, an upload reply without an md5 gives -101, unparsable JSON gives
     * -108, and an IOException gives -101. connection is kept outside the try so the outer finally
     * can disconnect even when setup fails.
     */
    private fun uploadImage(imageData: ByteArray, uploadUrl: String, id: String): BdCloudCommResponse {
        lateinit var bdCloudCommResponse: BdCloudCommResponse
        var connection: HttpsURLConnection? = null
        try {
            val conn = URL(uploadUrl).openConnection() as HttpsURLConnection
            connection = conn
            conn.apply {
                doInput = true
                doOutput = true
                useCaches = false
                requestMethod = "POST"
                setRequestProperty("Content-type", "application/octet-stream")
                connectTimeout = TimeUnit.SECONDS.toMillis(30).toInt()
            }
            val dos = DataOutputStream(conn.outputStream).apply {
                write(imageData)
                close()
            }
            val responseCode = conn.responseCode
            if (responseCode != HttpURLConnection.HTTP_OK) {
                BDUtils.logDebugError(TAG, "Image upload response code error:$responseCode")
                return BdCloudCommResponse(responseCode, "Response code error:$responseCode")
            }

            BufferedInputStream(conn.inputStream).use{
                val resultJsonStr = BufferedReader(InputStreamReader(it, StandardCharsets.UTF_8)).readText()

                try {
                    val jsonRes = JSONObject(resultJsonStr)
                    val md5 = jsonRes.optString(JKEY_MD5)
                    if (!md5.isNullOrEmpty()) {
                        BDUtils.logDebugDebug(TAG, "Image upload success:$jsonRes")
                        // Put the id into the result json.
                        jsonRes.put(JKEY_URI_ID, id)
                        bdCloudCommResponse = BdCloudCommResponse(responseCode, jsonRes.toString())
                    } else
                        bdCloudCommResponse =  BdCloudCommResponse(-101, "Upload failed. md5 is null or empty")
                } catch (e: JSONException) {
                    BDUtils.logDebugError(TAG, "Error reading result json for result:$resultJsonStr")
                    bdCloudCommResponse = BdCloudCommResponse(-108, "Error reading json:$resultJsonStr")
                } finally {
                    conn.disconnect()
                }
            }


        } catch (ex: IOException) {
            BDUtils.logDebugError(TAG, "Upload failed, reason=" + ex.message)
            bdCloudCommResponse = BdCloudCommResponse(-101, "Upload failed")
        } finally {
            connection?.disconnect()
        }
        return bdCloudCommResponse
    }

    /**
     * Upload user selected image from camera to Katastif storage.
     *
     * @param service       Service for which we are storing this answer. Should be the service for which this question
     *                      is configured.
     * @param image         Image shot from camera.
     * @param connectSource Connect source passed on to the cloud request.
     * @return  The upload response with the image id added if everything was ok. Otherwise the add request's
     *          response or an error response.
     */
    @Throws(NoSuchAlgorithmException::class, JSONException::class)
    fun upload(service: String, image: Bitmap, connectSource: JSONObject): BdCloudCommResponse {

        val byteArrayImg = bitmapToByteArray(image)

        val md5 = getMd5(byteArrayImg)


        // Construct metadata object and add it to the data object
        val metadataObj = JSONObject().apply {
            put(JKEY_M_CONTENT_TYPE, VAL_CONTENT_TYPE_IMAGE)
            put(JKEY_M_FILE_NAME, CAMERA_PHOTO_FILENAME)
        }

        // Construct data object needed for add query
        val dataObj = JSONObject().apply {
            put(JKEY_METADATA, metadataObj)
            put(JKEY_SERVICE, service)
            put(JKEY_MD5, md5)
        }

        val cloudComm = BdCloudComm()

        // A null reply from request becomes -107 rather than flowing on.
        var bdCloudCommResponse: BdCloudCommResponse = cloudComm.request(SERVICE_KATASTIF, METHOD_ADD, dataObj, connectSource)
            ?: return BdCloudCommResponse(-107, "Response is null")

        // Only a 200 add reply leads to the upload. optString returns "" for a missing key, so a
        // result without uri skips the upload and the add response is returned unchanged.
        if (bdCloudCommResponse.getHttpResponseCode() == HttpURLConnection.HTTP_OK) {
            val getResult = bdCloudCommResponse.getResultResponse()
            getResult?.let {
                val id = it.optString(JKEY_URI_ID)
                val url = it.optString(JKEY_URI)
                if (!url.isNullOrEmpty()) {
                    val uploadResponse = uploadImage(byteArrayImg, url, id)
                    bdCloudCommResponse = uploadResponse
                }
            }
        }
        return bdCloudCommResponse
    }
}
