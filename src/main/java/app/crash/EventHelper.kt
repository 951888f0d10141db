/*
 * Turns crash data into the JSON body of a crash report and collects a few device facts for it.
 * toExceptionInfo converts a Throwable and its thread into a Section of stack frames.
 * buildEventJson later serializes that Section together with the envelope's device, app, os, user,
 * sdk, tag and thread data. getAndroidId, isCharging and getVersionName read platform or reflected
 * values, and logLongMessage writes long text to logcat in pieces. The object keeps no state, so
 * its methods can be called in any order.
 */
package app.crash

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import app.model.Envelope
import app.model.Notification
import app.model.NotificationList
import app.model.Section
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object EventHelper {

    @SuppressLint("HardwareIds")
    fun getAndroidId(context: Context): String? {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // Null, empty and one fixed value, compared case-insensitively, are all returned as null,
        // so callers handle a single "no id" case.
        if (androidId == null || androidId.isEmpty() || androidId.lowercase(Locale.ROOT) == "9774d56d682e549c") {
            return null
        }
        return androidId
    }

    /**
     * Builds each nested object (contexts with app, device and os; sdk; user; threads; exception)
     * from the matching envelope part and attaches it to the root object.
     */
    fun buildEventJson(envelope: Envelope?): JSONObject {
        val json = JSONObject()
        val partialContext = JSONObject()
        val device = JSONObject()
        val packageInfo = JSONObject()
        val os = JSONObject()
        val jsonSdk = JSONObject()
        val user = JSONObject()
        val jsonThreadArray = JSONArray()
        val jsonThreads = JSONObject()
        val jsonExceptionsArray = JSONArray()
        val exceptions = JSONObject()
        // With org.json, putting a null value removes the key, so any missing envelope part or
        // field is simply absent from the output rather than written as null.
        val app = envelope?.contexts?.app
        val deviceInfo = envelope?.contexts?.device
        val osInfo = envelope?.contexts?.os
        device.put("battery_level", deviceInfo?.batteryLevel)
        device.put("boot_time", deviceInfo?.bootTime)
        device.put("brand", deviceInfo?.brand)
        device.put("charging", deviceInfo?.charging)
        device.put("connection_type", deviceInfo?.connectionType)
        device.put("free_memory", deviceInfo?.freeMemory)
        device.put("id", deviceInfo?.id)
        device.put("language", deviceInfo?.language)
        device.put("low_memory", deviceInfo?.lowMemory)
        device.put("manufacturer", deviceInfo?.manufacturer)
        device.put("memory_size", deviceInfo?.memorySize)
        device.put("model", deviceInfo?.model)
        device.put("model_id", deviceInfo?.modelId)
        device.put("name", deviceInfo?.name)
        packageInfo.put("app_build", app?.app_build)
        packageInfo.put("app_identifier", app?.app_identifier)
        packageInfo.put("app_version", app?.app_version)
        os.put("build", osInfo?.build)
        os.put("kernel_version", osInfo?.kernel_version)
        os.put("name", osInfo?.name)
        os.put("version", osInfo?.version)
        partialContext.put("app", packageInfo)
        partialContext.put("device", device)
        partialContext.put("os", os)
        user.put("id", envelope?.user?.value)
        json.put("event_id", envelope?.id)
        json.put("timestamp", envelope?.timestamp)
        json.put("release", envelope?.release)
        json.put("level", envelope?.level)
        json.put("platform", envelope?.platform)
        // The sdk pair is split so that its value becomes "version" and its key becomes "name".
        jsonSdk.put("version", envelope?.sdk?.value)
        jsonSdk.put("name", envelope?.sdk?.key)
        json.put("sdk", jsonSdk)
        json.put("user", user)
        json.put("contexts", partialContext)
        // Throws if envelope, tags or entries is null; the same applies below to
        // threads.values, exception.values and each value's stacktrace.frames, so a partly
        // filled envelope fails instead of producing partial JSON.
        json.put("tags", JSONObject(envelope?.tags?.entries!!))
        val threads = envelope?.threads?.values
        for (thread in threads!!) {
            val jsonThread = JSONObject()
            jsonThread.put("crashed", thread.crashed)
            jsonThread.put("current", thread.current)
            jsonThread.put("daemon", thread.daemon)
            jsonThread.put("id", thread.id)
            jsonThread.put("name", thread.name)
            jsonThread.put("priority", thread.priority)
            jsonThread.put("state", thread.state)
            jsonThreadArray.put(jsonThread)
        }
        jsonThreads.put("values", jsonThreadArray)
        json.put("threads", jsonThreads)
        val exArray = envelope?.exception?.values
        for (e in exArray!!) {
            val ex = JSONObject()
            ex.put("module", e.module)
            ex.put("value", e.value)
            ex.put("thread_id", e.threadId)
            ex.put("type", e.type)
            val trace = JSONObject()
            val traceArray = JSONArray()
            // asReversed gives a reversed view of the frames, so the output lists the outermost
            // caller first and the throwing frame, which is index 0 of a Java stack trace, last.
            val notificationList = e.stacktrace?.frames?.asReversed()
            for (item in notificationList!!) {
                val jsonFrame = JSONObject()
                jsonFrame.put("native", item.isNative)
                jsonFrame.put("filename", item.filename)
                jsonFrame.put("function", item.function)
                jsonFrame.put("in_app", item.inApp)
                jsonFrame.put("lineno", item.lineNumber)
                jsonFrame.put("module", item.module)
                traceArray.put(jsonFrame)
            }
            trace.put("frames", traceArray)
            ex.put("stacktrace", trace)
            jsonExceptionsArray.put(ex)
        }
        exceptions.put("values", jsonExceptionsArray)
        json.put("exception", exceptions)
        return json
    }

    /**
     * Splits at each newline and further cuts any line longer than MAX_LEN. For example, 9000
     * characters with no newline are logged as 4000, 4000 and 1000. An empty msg logs nothing.
     */
    fun logLongMessage(msg: String) {
        val MAX_LEN = 4000
        var nextChunk = 0
        var thisChunkLen = 0
        val strLen = msg.length
        var i = 0
        while (i < strLen) {
            nextChunk = msg.indexOf('\n', i)
            // The last line has no trailing newline, so its end is the end of the string.
            if (nextChunk == -1) nextChunk = strLen
            while (true) {
                // An empty line such as the middle of "a\n\nb" yields a zero-length chunk. That
                // empty string is still logged before i steps past the newline.
                thisChunkLen = Math.min(nextChunk, i + MAX_LEN) - i
                // The chunks are computed even when the tag is not loggable at VERBOSE; only the
                // Log.v calls are skipped.
                if (Log.isLoggable("CRASHREPORT", Log.VERBOSE)) Log.v("CRASHREPORT", msg.substring(i, i + thisChunkLen))
                i += thisChunkLen
                // The current line is not finished yet, so the loop keeps emitting MAX_LEN pieces
                // of it.
                if (i < nextChunk) continue
                i++ // skip over \n
                break
            }
        }
    }

    fun getVersionName(className: String): String {
        try {
            val aClass: Class<*>? = CrashReporter::class.java.classLoader?.loadClass(className)
            // The static VERSION_NAME field is read by reflection, so the class named by
            // className must be visible to the CrashReporter class loader.
            logLongMessage("Version Name" + aClass?.getField("VERSION_NAME")?.get(aClass).toString())
            // get is passed the Class object, but for a static field the instance argument is
            // ignored.
            return aClass?.getField("VERSION_NAME")?.get(aClass).toString()
        } catch (e: Exception) {
            logLongMessage(EventHelper::class.java.canonicalName + "Exception " + e.message)
        }
        // An empty string is returned when the class or field cannot be found or read. The
        // exception is logged through logLongMessage.
        return ""
    }

    fun isCharging(context: Context): Boolean {
        val battery_status_filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        // Registering a null receiver for the sticky battery broadcast returns the last battery
        // intent without subscribing to updates.
        val mIntent = context.registerReceiver(null, battery_status_filter)

        //plugged
        val mPluggedStatus = mIntent!!.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
        var charging = mPluggedStatus == BatteryManager.BATTERY_PLUGGED_AC ||
                mPluggedStatus == BatteryManager.BATTERY_PLUGGED_USB

        // Checking for a version above JELLY_BEAN means API 17 or later, where
        // BATTERY_PLUGGED_WIRELESS exists.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            charging = charging || mPluggedStatus == BatteryManager.BATTERY_PLUGGED_WIRELESS;
        }

        return charging
    }


    /**
     * Gets a prefix of a fully qualified class name.
     *
     * @param className Fully qualified class name.
     * @return The first three dot-separated parts of the name, joined by dots.
     */
    fun getPackagePrefix(className: String?): String {
        val split = className?.split(".")
        var key = ""
        // For example, "com.example.app.Main" gives "com.example.app". A name with fewer than
        // three parts throws IndexOutOfBoundsException, and a null name throws
        // NullPointerException.
        for (i in 0..2) {
            key += split!![i]
            if (i != 2) {
                key += "."
            }
        }
        return key
    }

    /**
     * Converts the throwable into a Section with a short type name, a package module, a message
     * and frames in Java order. Fields with no source value keep their Section defaults.
     */
    fun toExceptionInfo(ex: Throwable?, eventTh: Thread?): Section {
        val exceptionPackage = ex?.javaClass?.`package`
        var exceptionType = ex?.javaClass?.name
        val exception = Section()
        val errorMessage = ex?.message

        if (exceptionPackage != null) {
            // Strips the package from the class name, so "java.lang.IllegalStateException" becomes
            // "IllegalStateException" and a nested "a.b.Outer$Inner" becomes "Outer$Inner".
            exceptionType = exceptionType?.replace(
                    exceptionPackage.name + ".", "")
        }
        val exceptionPackageName = exceptionPackage?.name
        var elements: ArrayList<Notification>? = null
        val notificationList = NotificationList()
        val exceptionStack = ex?.stackTrace

        if (exceptionStack != null && exceptionStack.isNotEmpty()) {
            // An empty or missing stack trace leaves frames null, which makes buildEventJson fail
            // on this exception.
            elements = ArrayList()
            for (element in exceptionStack) {
                // Null entries in the stack array are skipped rather than recorded as empty
                // frames.
                if (element != null) {
                    val elementInfo = Notification()
                    // Every frame is marked in-app, whatever package it belongs to.
                    elementInfo.inApp = true
                    elementInfo.module = element.className
                    if (element.className != null) {
                        elementInfo.packagePrefix = getPackagePrefix(element.className)
                    }
                    elementInfo.function = element.methodName
                    // filename holds the class name, not the source file name that
                    // StackTraceElement also offers.
                    elementInfo.filename = element.className
                    // Negative line numbers, meaning unknown or native, leave lineNumber unset.
                    if (element.lineNumber >= 0) {
                        elementInfo.lineNumber = element.lineNumber
                    }
                    elementInfo.isNative = element.isNativeMethod
                    elements.add(elementInfo)
                }
            }
        }

        notificationList.frames = elements
        // Without a thread, threadId keeps its default and is serialized as that value.
        if(eventTh!=null) {
            exception.threadId = eventTh.id
        }
        exception.stacktrace = notificationList
        exception.type = exceptionType
        if (exceptionPackageName != null) {
            exception.module = exceptionPackageName
        }
        if (errorMessage != null) {
            exception.value = errorMessage
        }
        return exception
    }
}
