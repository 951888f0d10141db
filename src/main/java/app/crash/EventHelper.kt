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
        // A null, empty or known fixed ANDROID_ID is reported as null, so callers never treat that
        // fixed value as a device identity.
        if (androidId == null || androidId.isEmpty() || androidId.lowercase(Locale.ROOT) == "9774d56d682e549c") {
            return null
        }
        return androidId
    }

    fun buildEventJson(envelope: Envelope?): JSONObject {
        val json = JSONObject()
        val partialContext = JSONObject()
        val device = JSONObject()
        val packageInfo = JSONObject()
        val os = JSONObject()
        val jsonKernel = JSONObject()
        val user = JSONObject()
        val jsonThreadArray = JSONArray()
        val jsonThreads = JSONObject()
        val jsonExceptionsArray = JSONArray()
        val exceptions = JSONObject()
        val app = envelope?.contexts?.app
        val d = envelope?.contexts?.device
        val osb = envelope?.contexts?.os
        device.put("battery_level", d?.batteryLevel)
        device.put("boot_time", d?.bootTime)
        device.put("brand", d?.brand)
        device.put("charging", d?.charging)
        device.put("connection_type", d?.connectionType)
        device.put("free_memory", d?.freeMemory)
        device.put("id", d?.id)
        device.put("language", d?.language)
        device.put("low_memory", d?.lowMemory)
        device.put("manufacturer", d?.manufacturer)
        device.put("memory_size", d?.memorySize)
        device.put("model", d?.model)
        device.put("model_id", d?.modelId)
        device.put("name", d?.name)
        packageInfo.put("app_build", app?.app_build)
        packageInfo.put("app_identifier", app?.app_identifier)
        packageInfo.put("app_version", app?.app_version)
        os.put("build", osb?.build)
        os.put("kernel_version", osb?.kernel_version)
        os.put("name", osb?.name)
        os.put("version", osb?.version)
        partialContext.put("app", packageInfo)
        partialContext.put("device", device)
        partialContext.put("os", os)
        user.put("id", envelope?.user?.value)
        json.put("event_id", envelope?.id)
        json.put("timestamp", envelope?.timestamp)
        json.put("release", envelope?.release)
        json.put("level", envelope?.level)
        json.put("platform", envelope?.platform)
        jsonKernel.put("version", envelope?.sdk?.value)
        jsonKernel.put("name", envelope?.sdk?.key)
        json.put("sdk", jsonKernel)
        json.put("user", user)
        json.put("contexts", partialContext)
        // Throws if envelope, tags or entries is null; the same applies below to
        // threads.values, exception.values and each value's stacktrace.frames, so a partly
        // filled envelope fails instead of producing partial JSON.
        json.put("tags", JSONObject(envelope?.tags?.entries!!))
        val threads = envelope?.threads?.values
        for (info in threads!!) {
            val activeThread = JSONObject()
            activeThread.put("crashed", info.crashed)
            activeThread.put("current", info.current)
            activeThread.put("daemon", info.daemon)
            activeThread.put("id", info.id)
            activeThread.put("name", info.name)
            activeThread.put("priority", info.priority)
            activeThread.put("state", info.state)
            jsonThreadArray.put(activeThread)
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
            // Frames are reversed, so the outermost call comes first and the throwing frame comes
            // last; toExceptionInfo stores them in Throwable order, innermost first.
            val notificationList = e.stacktrace?.frames?.asReversed()
            for (item in notificationList!!) {
                val line = JSONObject()
                line.put("native", item.isNative)
                line.put("filename", item.filename)
                line.put("function", item.function)
                line.put("in_app", item.inApp)
                line.put("lineno", item.lineNumber)
                line.put("module", item.module)
                traceArray.put(line)
            }
            trace.put("frames", traceArray)
            ex.put("stacktrace", trace)
            jsonExceptionsArray.put(ex)
        }
        exceptions.put("values", jsonExceptionsArray)
        json.put("exception", exceptions)
        return json
    }

    fun logLongMessage(msg: String) {
        // Keeps each Log.v call under the logcat per-entry size limit.
        val MAX_LEN = 4000
        var nextChunk = 0
        var thisChunkLen = 0
        val strLen = msg.length
        var i = 0
        while (i < strLen) {
            // Empty lines produce a zero-length chunk and are still logged, so the line structure
            // is kept.
            nextChunk = msg.indexOf('\n', i)
            if (nextChunk == -1) nextChunk = strLen
            while (true) {
                // A chunk ends at the next newline or after MAX_LEN characters, whichever comes
                // first. For example, a 9000-character line with no newline logs chunks of 4000,
                // 4000 and 1000.
                thisChunkLen = Math.min(nextChunk, i + MAX_LEN) - i
                if (Log.isLoggable("CRASHREPORT", Log.VERBOSE)) Log.v("CRASHREPORT", msg.substring(i, i + thisChunkLen))
                i += thisChunkLen
                // If the MAX_LEN limit split the line before its newline, keep logging the same
                // line; otherwise step past the newline.
                if (i < nextChunk) continue
                i++ // skip over \n
                break
            }
        }
    }

    fun getVersionName(packageName: String): String {
        try {
            val aClass: Class<*>? = CrashReporter::class.java.classLoader?.loadClass(packageName)
            // The static VERSION_NAME field is read by reflection, so the class named by
            // packageName must be visible to the CrashReporter class loader.
            logLongMessage("Version Name" + aClass?.getField("VERSION_NAME")?.get(aClass).toString())
            return aClass?.getField("VERSION_NAME")?.get(aClass).toString()
        } catch (e: Exception) {
            logLongMessage(EventHelper::class::java.get().canonicalName + "Exception " + e.message)
        }
        // On any failure the result is an empty string rather than null.
        return ""
    }

    fun isCharging(context: Context): Boolean {
        val battery_status_filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        // Registering with a null receiver only returns the sticky ACTION_BATTERY_CHANGED intent;
        // nothing stays registered.
        val mIntent = context.registerReceiver(null, battery_status_filter)

        //plugged
        val mPluggedStatus = mIntent!!.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
        var isCharing = mPluggedStatus == BatteryManager.BATTERY_PLUGGED_AC ||
                mPluggedStatus == BatteryManager.BATTERY_PLUGGED_USB

        // BATTERY_PLUGGED_WIRELESS only counts on API levels above JELLY_BEAN.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            isCharing = isCharing || mPluggedStatus == BatteryManager.BATTERY_PLUGGED_WIRELESS;
        }

        return isCharing
    }


    /**
     * Gets a prefix of a fully qualified class name.
     *
     * @param packageName Fully qualified class name.
     * @return The first three dot-separated parts of the name, joined by dots.
     */
    fun getPackagePrefix(packageName: String?): String {
        // Needs at least three dot-separated parts; a shorter or null name makes the loop throw.
        // For example, "com.example.app.Main" gives "com.example.app".
        val split = packageName?.split(".")
        var key = ""
        for (i in 0..2) {
            key += split!![i]
            if (i != 2) {
                key += "."
            }
        }
        return key
    }

    fun toExceptionInfo(ex: Throwable?, eventTh: Thread?): Section {
        val exceptionPackage = ex?.javaClass?.`package`
        var exceptionType = ex?.javaClass?.name
        val exception = Section()
        val errorMessage = ex?.message

        if (exceptionPackage != null) {
            // Strips the package so that only the simple name is left, including any outer-class
            // "$" part, e.g. "java.lang.IllegalStateException" becomes "IllegalStateException".
            exceptionType = exceptionType?.replace(
                    exceptionPackage.name + ".", "")
        }
        val exceptionName = exceptionPackage?.name
        var elements: ArrayList<Notification>? = null
        val notificationList = NotificationList()
        val exceptionStack = ex?.stackTrace

        if (exceptionStack != null && exceptionStack.isNotEmpty()) {
            // An empty or missing stack trace leaves frames null, which makes buildEventJson fail
            // on this exception.
            elements = ArrayList()
            for (element in exceptionStack) {
                if (element != null) {
                    val elementInfo = Notification()
                    // Every frame is marked as in-app, whatever its package is.
                    elementInfo.inApp = true
                    elementInfo.module = element.className
                    if (element.className != null) {
                        elementInfo.packagePrefix = getPackagePrefix(element.className)
                    }
                    elementInfo.function = element.methodName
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
        if(eventTh!=null) {
            // The thread id becomes the exception's thread_id in the event JSON.
            exception.threadId = eventTh.id
        }
        exception.stacktrace = notificationList
        exception.type = exceptionType
        if (exceptionName != null) {
            exception.module = exceptionName
        }
        if (errorMessage != null) {
            exception.value = errorMessage
        }
        return exception
    }
}
