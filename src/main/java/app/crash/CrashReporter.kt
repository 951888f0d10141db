/*
 * Builds crash reports from a throwable and posts stored reports to a Sentry endpoint. init must
 * run first: it keeps the Context, records module versions found by reflection, launches one IO
 * coroutine per report drained from CrashStore, and then installs CrashHandler in front of the
 * previous default handler. buildReport walks the throwable's cause chain into sections and
 * returns null unless some frame's module matches the filter. Otherwise it fills an Envelope with
 * thread, device, memory, network and release data, using the shared versions map as the tags.
 */
package app.crash

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.ActivityManager.MemoryInfo
import android.content.Context
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import app.logstore.CrashStore
import app.model.App
import app.model.Contexts
import app.model.Envelope
import app.model.Exception as ExceptionList
import app.model.Identifier
import app.model.KeyValue
import app.model.Notification
import app.model.OptionList
import app.model.Os
import app.model.Product
import app.model.Section
import app.model.Settings
import app.model.StringMap
import app.model.Token
import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Deque
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.jalvovia.SentryClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * The lint warning about keeping a Context in a static field is silenced because context lives in
 * this singleton until it is replaced.
 */
@SuppressLint("StaticFieldLeak")
object CrashReporter {

    /**
     * Both init and buildReport dereference this, so calling buildReport before init throws
     * NullPointerException.
     */
    var context: Context? = null
    /**
     * Each buildReport call overwrites this with the Contexts it attaches to its Envelope.
     */
    var report :Contexts? = null
    val lock = ReentrantLock()

       /**
        * This is added to scope, so an exception thrown inside a launched send lands here and not
        * in the thread's uncaught handler.
        */
       val exceptionHandler: CoroutineExceptionHandler = object :AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler{

        override fun handleException(
            context: CoroutineContext,
            exception: Throwable
        ) {
            // Only the message is logged; a null message is logged as "null".
            EventHelper.logLongMessage(exception.message.toString())
        }
    }

    /**
     * Posts run on the IO dispatcher, so init returns without waiting for any network call.
     */
    val scope  = CoroutineScope(Dispatchers.IO+exceptionHandler)

    /**
     * Keys are the fixed module names set in init or package prefixes added by buildReport. The
     * same map object becomes the tags of every report, so later additions also show in Envelopes
     * already built.
     */
    var versions = HashMap<String, String>()

    var savedReports = JSONArray()

    // Set by the app before init: the Sentry store endpoint that saved reports are posted to, and
    // the key they are posted with.
    var sentryUrl = ""
    var sentryDsn = ""

    /**
     * Collects the versions first, then starts sending saved reports, and installs the
     * uncaught-exception handler last.
     */
    fun init(context: Context){

        this.context = context


        // get all modules version
        var cb_version = ""
        // Any failure, such as a missing class, a missing field or a non-String value, leaves
        // cb_version empty, so no "cb" key is added.
        try {
            val bankClass =
                CrashReporter::class.java.classLoader?.loadClass("com.payu.custombrowser.Bank")
            val versionField = bankClass?.getField("Version")
            cb_version = versionField?.get(null) as String
        } catch (e: Exception) {
            cb_version = ""
        }
        if (!TextUtils.isEmpty(cb_version)) {
            versions["cb"] = cb_version
        }
        // Each lookup adds its key only when the result is non-empty, so absent modules add no
        // tag.
        var upi_version = EventHelper.getVersionName("com.payu.upisdk.BuildConfig")
        if(!TextUtils.isEmpty(upi_version))
            versions["upisdk"] = upi_version

        var pgsdk = EventHelper.getVersionName("com.payu.india.BuildConfig")
        if(!TextUtils.isEmpty(pgsdk))
            versions["pgsdk"] = pgsdk

        var gpay_version = EventHelper.getVersionName("com.payu.gpay.BuildConfig")
        if(!TextUtils.isEmpty(gpay_version))
            versions["gpay"] = gpay_version

        var phonepe_version = EventHelper.getVersionName("com.payu.phonepe.BuildConfig")
        if(!TextUtils.isEmpty(phonepe_version))
            versions["phonepe"] = phonepe_version

        var olamoney_version = EventHelper.getVersionName("com.payu.olamoney.BuildConfig")
        if(!TextUtils.isEmpty(olamoney_version))
            versions["olamoney"] = olamoney_version

        var core_version = EventHelper.getVersionName("com.payu.socketverification.BuildConfig")
        if(!TextUtils.isEmpty(core_version))
            versions["core-network"] = core_version

        // The !! relies on the context assigned at the top of init.
        var crashstore :CrashStore = CrashStore.getInstance(this.context!!)

        var array = crashstore.drainLogs()
        EventHelper.logLongMessage("SharedPreference Saved!!!   Size" + array.length())

        if (array.toString().isNotEmpty()) {
            // A cast of an entry that is not a JSONObject throws here, inside init, before the
            // handler is installed.
            for (i in 0 until array.length()) {
                val sendReport = array.get(i) as JSONObject
                // The loop only launches; it does not wait for or check the posts.
                scope.launch {
                    sendSavedReport(sendReport)
                }
            }
        }


        // The previous handler is read before the replacement. Reading it afterwards would return
        // the CrashHandler itself, so nothing else would be delegated to.
        val delegateHandler = Thread.getDefaultUncaughtExceptionHandler()
        val handler = CrashHandler(delegateHandler)

        Thread.setDefaultUncaughtExceptionHandler(handler)
    }


    /**
     * Uses whatever sentryUrl and sentryDsn hold when the coroutine runs, so they must be set
     * before init launches the sends.
     */
    fun sendSavedReport(report: JSONObject) {
        SentryClient.post(sentryUrl, report, -1, sentryDsn)
    }

     /**
      * Returns null when no frame passes the module filter, and the caller sends nothing.
      * Otherwise it returns a fully filled Envelope and also updates versions and report.
      */
     fun buildReport(throwable: Throwable?): Envelope? {

        val sections: Deque<Section> = ArrayDeque<Section>()
        // A throwable seen twice ends the walk, so a cycle in the cause chain cannot loop forever.
        val visited: MutableSet<Throwable> = HashSet()
        var thrown: Throwable? = throwable
        while (null != thrown && visited.add(thrown)) {
            val thread: Thread
            // A ThreadException supplies the thread, and its cause is the one recorded, so the
            // wrapper itself gets no section. For example, wrapper(T1, IOException) yields one
            // section for the IOException on thread T1.
            thread = if (thrown is ThreadException) {
                val e = thrown
                thrown = e.cause
                e.thread ?: throw NullPointerException()
            } else {
                Thread.currentThread()
            }

            sections.add(EventHelper.toExceptionInfo(thrown, thread))
            thrown = thrown?.cause
        }

        // Sections stay in walk order, with the outermost exception first.
        val exceptionList = ExceptionList(ArrayList(sections))

        // Only crashes with a frame from a com.payu package are reported
        var recordReport = false
        // A report is kept only if some frame's module contains "com.payu"; otherwise buildReport
        // returns null.
        run {
            var index = 0
            val length: Int = exceptionList.values.size
            // The scan does not stop at the first match, so every matching frame's package prefix
            // gets a version lookup.
            while (index < length) {
                val section: Section = exceptionList.values[index] ?: throw NullPointerException()
                val notifications: List<Notification> =
                    section.stacktrace?.frames ?: throw NullPointerException()

                val notificationListLength = notifications.size
                for (j in 0 until notificationListLength) {
                    val notification: Notification = notifications[j] ?: throw NullPointerException()
                    if (notification.module!!.contains("com.payu")) {
                        val versionPackage = notification.packagePrefix

                        if (versionPackage !== null) {
                            run {
                                // Versions are looked up once per package prefix and cached in
                                // versions; an empty lookup is not cached, so it is retried on the
                                // next crash.
                                if (!versions.containsKey(versionPackage)) {
                                    val versionName =
                                        EventHelper.getVersionName("$versionPackage.BuildConfig")
                                    EventHelper
                                        .logLongMessage("package " + notification.packagePrefix + versionName)
                                    if (!TextUtils.isEmpty(versionName)) {
                                        versions[versionPackage] = versionName
                                    }
                                }
                            }
                        }

                        recordReport = true
                    }
                }
                ++index
            }
        }

        if (!recordReport) return null


        val platform = "Java"
        // The pattern uses the default timezone and prints its offset in a form such as +0530.
        val timestamp: String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(
            Timestamp(System.currentTimeMillis())
        )

        val token = Token()
        var androidId = android.provider.Settings.Secure.getString(context!!.contentResolver, android.provider.Settings.Secure.ANDROID_ID)
        // The id shared by many emulators counts as missing
        if (null == androidId || androidId.isEmpty() ||
            androidId.lowercase(Locale.ROOT) == "9774d56d682e549c"
        ) androidId = null

        token.value = androidId
        val optionList = OptionList()
        // An empty map leaves options null, so threads gets a null values list.
        val threadMap = Thread.getAllStackTraces()
        var options: ArrayList<Settings>? = null
        val thread: Thread = Thread.currentThread()
        if (!threadMap.isEmpty()) {
            options = ArrayList<Settings>()
            // The current thread is added if getAllStackTraces left it out, so exactly one entry
            // has crashed set to true.
            if (!threadMap.containsKey(thread)) {
                threadMap[thread] = thread.stackTrace
            }
            for ((thr, stackTrace) in threadMap.entries) {
                val settings = Settings()
                settings.name = thr.name
                settings.priority = thr.priority
                settings.id = thr.id
                settings.daemon = thr.isDaemon
                settings.state = thr.state.name
                // Identity comparison marks only the thread that is running buildReport as
                // crashed.
                settings.crashed = thr === thread
                // Threads are compared by id against the main looper's thread, so current marks
                // the main thread.
                settings.current = Looper.getMainLooper().thread.id == thr.id
                options.add(settings)
            }
        }
        optionList.values = options
        val report = Envelope()
        val osVersion = Build.VERSION.SDK_INT.toString()
        // If os.version is missing, buildReport throws instead of returning a report.
        val osInfo = Os(
            Build.FINGERPRINT,
            (System.getProperty("os.version")
                ?: throw NullPointerException()),
            "Android",
            osVersion
        )

        val context = context ?: throw NullPointerException()
        var runtime = ArrayList<String>()

        var runtimeArch = System.getProperty("os.arch")
        if (null === runtimeArch) throw NullPointerException()

        runtime.add(runtimeArch)


        val product = Product()

        // The boot time is derived as wall clock minus time since boot. For example, 1,000,000 ms
        // now minus 400,000 ms elapsed gives 600,000 as the boot instant in epoch milliseconds.
        product.bootTime = System.currentTimeMillis().minus(SystemClock.elapsedRealtime()).toString()
        product.brand = Build.BRAND
        product.charging = EventHelper.isCharging(context)
        var connectionType = ""
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // On API 23 and up, having no active network leaves the connection type empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val activeNetwork = connectivityManager.activeNetwork
            val capabilities = if (activeNetwork == null) null else connectivityManager.getNetworkCapabilities(
                activeNetwork
            )
            if (capabilities != null) {
                // Cellular is checked first, so a network that has both the cellular and wifi
                // transports is reported as "mobile".
                connectionType = if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                    "mobile"
                else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                    "wifi"
                else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                    "ethernet"
                else
                    ""
            }
        } else {
            val activeNetwork = connectivityManager.activeNetworkInfo
            // The type is read but not reported on older versions
            activeNetwork?.type
        }
        product.connectionType = connectionType


        var info: MemoryInfo? = null
        try {
            var activityManager: ActivityManager? = context.getSystemService(
                Context.ACTIVITY_SERVICE
            ) as ActivityManager?
            info = MemoryInfo()
            // Without an ActivityManager, or if the call throws, info stays null and the
            // memorySize, freeMemory and lowMemory fields are left unset.
            if (null != activityManager) activityManager.getMemoryInfo(info) else info = null
        } catch (ignored: Throwable) {
            info = null
        }

        if (info != null) {
            product.memorySize = info.totalMem
            product.freeMemory = info.availMem
            product.lowMemory = info.lowMemory

        }
        // This id comes from EventHelper and is separate from the filtered ANDROID_ID that is
        // stored in the user token.
        product.id = EventHelper.getAndroidId(context)


        val locale = Locale.getDefault()

        // The language name is given in the default locale's own language, for example "English"
        // for an English locale.
        product.language = locale.displayLanguage

        product.manufacturer = Build.MANUFACTURER
        product.model = Build.MODEL
        product.modelId = Build.ID

        // The value is null on devices that do not set the device_name global setting.
        product.name = android.provider.Settings.Global.getString(context.contentResolver, "device_name")

        // The same Contexts object is kept in the field and attached to this Envelope.
        this.report = Contexts(App("3", context.packageName, "1.0.1"), product, osInfo)


        report.exception = exceptionList
        report.contexts = this.report

        val tags = StringMap()
        tags.entries = versions
        report.tags = tags
        report.threads = optionList

        report.timestamp = timestamp
        report.user = token
        report.id = Identifier().toString()


        run {
            var packageManager = context.packageManager
            // getPackageInfo throws if the package is not found; it is asked only for this app's
            // own package.
            val packageInfo: PackageInfo? = packageManager?.getPackageInfo(context.packageName, 0)

        
           report.release =
                if (packageInfo == null) null
                else  {
                    var codeVersion: String =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    packageInfo.longVersionCode.toString()
                else
                    ("" + packageInfo.versionCode)

                    packageInfo.packageName + "@" + packageInfo.versionName + "+" + codeVersion
                }

        }

        report.platform = platform
        // Every report is marked fatal, whatever the throwable was.
        report.level = "fatal"

            var config = KeyValue()

        try {
            config.value = "1.0.1"
            config.key = "com.payu.crashlogger"

        } catch (e: Exception) {
            e.printStackTrace()
        }

             // sdk always names the crash logger and its version, even if setting them threw.
             report.sdk = config


        return report

    }



}
