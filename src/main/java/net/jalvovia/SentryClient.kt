/*
 * Posts a JSON body over HTTPS with a Sentry auth header that carries the given key, and turns the
 * outcome into a JSONObject. Opening the connection and writing the body share one guard. Any
 * exception there drops the connection, so the call returns an empty object. Once a connection
 * exists, the status code decides whether the response body is parsed or the request json is
 * handed back. Each step is logged through EventHelper.
 */
package net.jalvovia

import app.crash.EventHelper
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL
import javax.net.ssl.HttpsURLConnection

object SentryClient {

    /**
     * Returns the parsed body on 200, the request json (an empty object for a null json) on other
     * statuses, or an empty object if setup or writing fails.
     */
    fun post(url: String, json: JSONObject?, timeOut: Int, dsn: String): JSONObject {
        var connection: HttpsURLConnection? = null

        val data: String? = json?.toString()

        try {
            val obj = URL(url)
            connection = obj.openConnection() as HttpsURLConnection

            connection.setDoOutput(true)
            connection.setRequestMethod("POST")

            // Passing -1 keeps the platform's default connect timeout; no read timeout is set
            // either way.
            if (timeOut != -1) {
                connection.setConnectTimeout(timeOut)
            }

            connection.setRequestProperty(
                "Content-Type",
                "application/x-www-form-urlencoded"
            )
            connection.setRequestProperty(
                "X-Sentry-Auth",
                "Sentry sentry_version=7,sentry_client=com.example.crashlogger/1.0.1,sentry_key=$dsn"
            )
            // The length header uses the byte count, so multi-byte characters are measured
            // correctly; with a null json no body is written.
            if (data != null) {
                val bytes = data.toByteArray()
                connection.setRequestProperty("Content-Length", bytes.size.toString())
                val outputStream = connection.outputStream
                outputStream.write(bytes)
            }

        } catch (e: Exception) {
            EventHelper.logLongMessage("Ex ${e.message}")
            connection = null
        }

        if (connection != null) {
            EventHelper.logLongMessage("Http Call to Server")
            val response: JSONObject
            // The status is read outside the guarded block, so an I/O or JSON parse failure from
            // here on propagates to the caller.
            if (connection.responseCode == 200) {

                val isReader = connection.inputStream
                val bufferedReader = BufferedReader(InputStreamReader(BufferedInputStream(isReader)))

                val sb = StringBuilder()

                // Lines are appended without separators before parsing, and forEachLine closes the
                // reader when done.
                bufferedReader.forEachLine {
                    sb.append(it)
                }

                val body = sb.toString()
                response = JSONObject(body)
                EventHelper.logLongMessage("Data $body")
                EventHelper.logLongMessage("response $response")

            } else {
                EventHelper.logLongMessage("Error ")
                return json ?: JSONObject()
            }
            // The status code is cached by the connection, so reading it again sends no new
            // request.
            EventHelper.logLongMessage("Http Response ${connection.responseCode}")

            return response

        } else {
            EventHelper.logLongMessage("Http null")
            return JSONObject()
        }
    }
}
