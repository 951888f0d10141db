/*
 * Stores a JSON array of logs as one string in private shared preferences, through a single lazily
 * created instance. saveLogs overwrites the stored string, and drainLogs reads it back and then
 * blanks it. Both methods lock the instance, so a drain cannot interleave with a save.
 */
package app.logstore

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

class CrashStore private constructor(context: Context?) {

    private val prefs: SharedPreferences? =
        context?.getSharedPreferences("PAYU_CRASHLYTICS_APP_PREF", Context.MODE_PRIVATE)
    /**
     * One editor is taken at construction and reused by both methods; construction throws if no
     * preferences were obtained.
     */
    private val editor  = prefs?.edit()!!


    // Returns the stored logs and clears them from the preferences.
    @Synchronized
    fun drainLogs(): JSONArray {
        var logs = JSONArray()
        val value = prefs!!.getString("KEY_PAYU_LOGS", "")!!
        // An empty string means nothing is stored, so an empty array is returned without parsing.
        if (value.isNotEmpty()) logs = JSONArray(value)
        editor.putString("KEY_PAYU_LOGS", "").commit()
        return logs
    }

    @Synchronized
    fun saveLogs(logs: JSONArray) {
        val logString = logs.toString()
        editor.putString("KEY_PAYU_LOGS", logString).commit()
    }

    companion object {
        @Volatile
        private var instance: CrashStore? = null

        fun getInstance(context: Context): CrashStore {
            instance?.let { return it }
            return synchronized(this) {
                // Rechecking inside the lock ensures that threads racing past the unlocked check
                // still create only one instance.
                instance ?: CrashStore(context).also { instance = it }
            }
        }
    }
}
