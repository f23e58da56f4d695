/*
 * Uploads a local file as the request body through a Retrofit service on an OkHttp client, either
 * blocking with optional retries or asynchronously with retries on one URL or failover across a
 * URL list. The singleton's init builds the client once: 30-second timeouts, an interceptor that
 * stamps Nimbus identity headers on every request, and header logging when verbose logging is on.
 * Both paths turn every outcome into a BdCloudCommResponse. HTTP replies keep their status code
 * and body text, while thrown exceptions map to negative codes with a JSON error body. Async
 * results reach the caller's ResponseCallback once the retry or failover chain ends.
 */
package com.bd.android.shared.cloudcom

import com.bd.android.shared.BDUtils
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.InvalidParameterException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLHandshakeException
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import org.apache.http.conn.ConnectTimeoutException
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

internal class BdUploadFile private constructor() {

    private val builder = OkHttpClient.Builder()
    private var mService: IFileUploadService? = null

    init {
        builder.connectTimeout(30, TimeUnit.SECONDS)
        builder.readTimeout(30, TimeUnit.SECONDS)
        builder.writeTimeout(30, TimeUnit.SECONDS)

        // Runs for every request and reads the client id and UUID at send time, not at client
        // build, so values changed after init still apply.
        builder.addInterceptor { chain ->
            val request = chain
            val okHttpRequest = request.request()

            val bdCloudCommSettings = BdCloudCommSettings.getInstance()
            var newRequest = okHttpRequest.newBuilder()
                    .header("X-Nimbus-ClientId", BdCloudComm.getNimbusClientId())
                    .header("X-Nimbus-UUID", bdCloudCommSettings.getNimbusUUID())
            // User-Agent is replaced only when buildUserAgentHeader returns non-null; otherwise
            // the request's own header, if any, is kept.
            val serverReject = CloudCommUtils.buildUserAgentHeader(bdCloudCommSettings.getContext())
            if (serverReject != null) {
                newRequest = newRequest.header("User-Agent", serverReject)
            }
            if (BDUtils.isVerboseLoggingEnabled()) {
                // Added only under verbose logging and only when the caller did not set it, so an
                // explicit value is never overwritten; header() mutates the builder, so its result
                // need not be reassigned.
                if (okHttpRequest.headers["x-benchmark"] == null) {
                    newRequest.header("x-benchmark", "true")
                }
            }
            newRequest.method(
                okHttpRequest.method,
                okHttpRequest.body
            )

            request.proceed(newRequest.build())
        }

        val httpClient: OkHttpClient.Builder = builder
        // Added after the header interceptor, so the logger sees the stamped headers; HEADERS
        // level keeps file contents out of the log.
        if (BDUtils.isVerboseLoggingEnabled()) {
            val logging = HttpLoggingInterceptor()
            logging.setLevel(HttpLoggingInterceptor.Level.HEADERS)
            httpClient.addInterceptor(logging)
        }

        val retrofitFileUploader = Retrofit.Builder()
                .baseUrl(CloudCommUtils.buildRetrofitBaseURL("https://www.upload-test.example/"))
                .client(httpClient.build())
                .build()

        mService = retrofitFileUploader.create(IFileUploadService::class.java)
    }

    /**
     * With one URL, it retries by re-enqueuing a clone with this same instance, so retry_ct counts
     * across attempts. With several URLs, each URL gets one try and a fresh callback for the next
     * index.
     */
    inner class RetrofitCallback(
            private val mUrls: List<String>,
            private val mIndex: Int,
            private val mFile: File,
            private val mContentType: String?,
            private val mBMSCallback: BdCloudComm.ResponseCallback,
            private val mUseRetries: Boolean)
        : Callback<ResponseBody> {

        /**
         * With useRetries, failures at counts 0, 1 and 2 re-enqueue and the failure at count 3 is
         * reported, so at most 4 attempts in all; without it the first failure is reported.
         */
        private var retry_ct = 0

        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            if (mUrls.size == 1) {
                // Companion field shared by all callbacks, written just before each comparison so
                // it matches this callback's useRetries.
                NUM_OF_RETRIES = if (mUseRetries) 3 else 0
                // clone is needed because a Call that has already run cannot be enqueued again.
                if (retry_ct < NUM_OF_RETRIES) { call.clone().enqueue(this) }
                else mBMSCallback.onResponseCallback(handleNetworkExceptions(t))
                retry_ct++
            } else {
                // Moves to the next URL if one remains; only after the last URL fails is the
                // exception mapped and reported.
                val newIndex = mIndex + 1
                if (newIndex < mUrls.size) {
                    BDUtils.logDebugDebug(
                        "DISPATCH",
                        " RetrofitCallback, Dispatch server, trying - ${mUrls[newIndex]}"
                    )
                    getBuiltCall(mUrls[newIndex], mFile, mContentType)
                            .enqueue(RetrofitCallback(
                                    mUrls,
                                    newIndex,
                                    mFile,
                                    mContentType,
                                    mBMSCallback,
                                    mUseRetries
                            ))
                }
                else mBMSCallback.onResponseCallback(handleNetworkExceptions(t))
            }
        }

        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            // Any 2xx is reported at once; other statuses follow the same retry or failover rules
            // as onFailure and report the last error body.
            if (response.isSuccessful) {
                mBMSCallback.onResponseCallback(handleNimbusResponse(response))
            } else {
                if (mUrls.size == 1) {
                    NUM_OF_RETRIES = if (mUseRetries) 3 else 0
                    if (retry_ct < NUM_OF_RETRIES) { call.clone().enqueue(this) }
                    else mBMSCallback.onResponseCallback(handleNimbusResponse(response))
                    retry_ct++
                } else {
                    val newIndex = mIndex + 1
                    if (newIndex < mUrls.size) {
                        BDUtils.logDebugDebug(
                            "DISPATCH",
                            " RetrofitCallback, Dispatch server, trying - ${mUrls[newIndex]}"
                        )
                        getBuiltCall(mUrls[newIndex], mFile, mContentType)
                                .enqueue(RetrofitCallback(
                                        mUrls,
                                        newIndex,
                                        mFile,
                                        mContentType,
                                        mBMSCallback,
                                        mUseRetries
                                ))
                    } else mBMSCallback.onResponseCallback(handleNimbusResponse(response))
                }
            }
        }

    }


    /**
     * Sync attempts: useRetries true gives numOfRetries 3, so the loop runs 3 times at most;
     * false gives 0, and do-while still runs once.
     */
    private fun executeRequest(call: Call<ResponseBody>, useRetries: Boolean): BdCloudCommResponse {
        var currentCall = call
        // reqIndex only labels log lines so the attempts of one request can be grouped.
        val index = reqIndex++
        var nrAttempt = 0
        var queryResponse: BdCloudCommResponse
        val numOfRetries = if (useRetries) 3 else 0
        do {
            BdCloudCommLogger.logToFileInPrivateZone(
                3,
                TAG,
                "attempt #" + ++nrAttempt + " for query(" + index + ")"
            )

            queryResponse = try {
                val nimbusResponse = currentCall.execute()
                val handledResponse = handleNimbusResponse(nimbusResponse)
                if (nimbusResponse.isSuccessful) {
                    return handledResponse
                }
                handledResponse
            } catch (t: Exception) {
                handleNetworkExceptions(t)
            }

            if (queryResponse.getErrorResponse() != null) {
                // An executed Call cannot run twice, so the next attempt needs a fresh clone.
                currentCall = currentCall.clone()
            }

        } while (numOfRetries > nrAttempt)
        return queryResponse
    }

    private fun executeRequestAsync(
        call: Call<ResponseBody>, urls: List<String>, index: Int, file: File,
        contentType: String?, callback: BdCloudComm.ResponseCallback, useRetries: Boolean
    ) {
        call.enqueue(
            RetrofitCallback(
                urls,
                index,
                file,
                contentType,
                callback,
                useRetries
            )
        )
    }

    private fun getBuiltCall(url: String, file: File, contentType: String?): Call<ResponseBody> {
        // A null content type falls back to application/octet-stream; mService is set in init, so
        // the !! holds for any constructed instance.
        val contentTypeOk = contentType ?: "application/octet-stream"
        return mService!!.uploadFile(url, createPartFromFile(file, contentTypeOk))
    }

    /**
     * The file is read from disk when the body is written, so it must still exist through every
     * retry. A content type that toMediaType cannot parse, such as "image", makes it throw, and
     * the body is sent with no media type.
     */
    private fun createPartFromFile(file: File, contentType: String): RequestBody {
        val requestBody: MediaType?

        requestBody = try {
            contentType.toMediaType()
        }
        catch (e: IllegalArgumentException) {
            null
        }

        return file.asRequestBody(requestBody)
    }

    /**
     * Yields {"error":{"message":...}} with the exception's toString(); a null throwable gives
     * "UNKNOWN ERROR".
     */
    private fun getErrorBodyString(e: Throwable?): String {
        val errorStr = JSONObject()
        val errBodyObj = JSONObject()
        val exMessage = e?.toString() ?: "UNKNOWN ERROR"
        try {
            errBodyObj.put("message", exMessage)
            errorStr.put("error", errBodyObj)
        } catch (e1: JSONException) {
            BDUtils.logDebugError(TAG, "JSONException: " + android.util.Log.getStackTraceString(e1))
        }
        return errorStr.toString()
    }

    /**
     * Order matters because UnknownHostException, SocketTimeoutException, ConnectTimeoutException
     * and SSLHandshakeException are all IOExceptions and must be tested before the -101 branch.
     * InvalidParameterException is a RuntimeException, so both give -106; anything else falls to
     * -101.
     */
    private fun handleNetworkExceptions(e: Throwable): BdCloudCommResponse {
        val bdCloudCommResponse: BdCloudCommResponse =
            if (e is UnknownHostException) BdCloudCommResponse(
                -102,
                getErrorBodyString(e)
            )
            else if (e is SocketTimeoutException) BdCloudCommResponse(
                -103,
                getErrorBodyString(e)
            )
            else if (e is ConnectTimeoutException) BdCloudCommResponse(
                -104,
                getErrorBodyString(e)
            )
            else if (e is SSLHandshakeException) BdCloudCommResponse(
                -105,
                getErrorBodyString(e)
            )
            else if (e is IOException) BdCloudCommResponse(
                -101,
                getErrorBodyString(e)
            )
            else if (e is InvalidParameterException) BdCloudCommResponse(
                -106,
                getErrorBodyString(e)
            )
            else if (e is RuntimeException) BdCloudCommResponse(
                -106,
                getErrorBodyString(e)
            )
            else BdCloudCommResponse(-101, getErrorBodyString(e))
        return bdCloudCommResponse
    }

    /**
     * A 2xx reply keeps its status and body text, "" for a null body; other statuses keep the
     * error body text. An IOException while reading gives -107.
     */
    private fun handleNimbusResponse(response: Response<ResponseBody>): BdCloudCommResponse {
        try {
            return if (response.isSuccessful)
                BdCloudCommResponse(response.code(), response.body()?.string() ?: "")
            else
                BdCloudCommResponse(response.code(), response.errorBody()!!.string())

        } catch (e: IOException) {
            return BdCloudCommResponse(-107, getErrorBodyString(e))
        }
    }


    fun uploadFile(
        baseUrl: String,
        file: File,
        contentType: String?,
        useRetries: Boolean
    ): BdCloudCommResponse {
        return executeRequest(getBuiltCall(baseUrl, file, contentType), useRetries)
    }

    fun uploadFileAsync(
        urls: List<String>,
        file: File,
        contentType: String?,
        BMSCallback: BdCloudComm.ResponseCallback?,
        useRetries: Boolean
    ) {
        // With a null callback nothing is sent. Upload starts at urls[0], so an empty list throws
        // IndexOutOfBoundsException.
        if (BMSCallback != null) {
            var index = 0
            executeRequestAsync(
                getBuiltCall(urls[index], file, contentType),
                urls, index,
                file, contentType, BMSCallback, useRetries
            )
        }
    }

    /**
     * A one-element list selects the retry branch in RetrofitCallback rather than failover.
     */
    fun uploadFileAsync(url: String, file: File, contentType: String?,
                        callback: BdCloudComm.ResponseCallback?, useRetries: Boolean) {
        val urlList = ArrayList<String>()
        urlList.add(url)
        uploadFileAsync(urlList, file, contentType, callback, useRetries)
    }

    companion object {

        private val TAG = "BdUploadFile"
        private var mInstance: BdUploadFile? = null

        private var reqIndex = 0

        private var NUM_OF_RETRIES = 0

        /**
         * Returns the shared instance, creating it on first use.
         */
        @JvmStatic
        fun getInstance(): BdUploadFile {
            if (mInstance == null) mInstance = BdUploadFile()
            return mInstance!!
        }
    }

}
