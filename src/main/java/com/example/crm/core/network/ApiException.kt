/*
 * The one error type callers of CrmRepository see. toApiException converts any failure: an HTTP
 * error keeps its status and the server's {"message"}, an IOException becomes a network error, and
 * a CancellationException is handed back unchanged so cancellation still works.
 */
package com.example.crm.core.network

import com.example.crm.core.AppGraph
import com.example.crm.core.ui.displayMessage
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import retrofit2.HttpException
import java.io.IOException
import java.util.concurrent.CancellationException

/** status is the HTTP status, or 0 when no answer came. */
class ApiException(val status: Int, message: String, cause: Throwable? = null) : Exception(message, cause)

fun Throwable.toApiException(): Throwable = when (this) {
    is CancellationException, is ApiException -> this
    is HttpException -> {
        val body = response()?.errorBody()?.string().orEmpty()
        val message = runCatching { AppGraph.json.parseToJsonElement(body).jsonObject["message"]?.jsonPrimitive?.content }
            .getOrNull()
        ApiException(code(), message?.takeIf { it.isNotBlank() } ?: "请求失败（${code()}）", this)
    }
    is IOException -> ApiException(0, "网络错误，请检查与服务器的连接", this)
    else -> ApiException(0, displayMessage(), this)
}
