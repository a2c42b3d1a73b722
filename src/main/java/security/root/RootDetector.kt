package security.root

import android.os.Build
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader

class RootDetector {
    companion object {

        // Rooted if the build has test keys, an su binary exists, or "which su" finds one.
        fun isDeviceRooted(): Boolean {
            var isRooted = false
            try {
                val buildTags = Build.TAGS
                // When the tags contain test-keys, both su checks are skipped and the device
                // counts as rooted straight away.
                if (!(buildTags != null && buildTags.contains("test-keys"))) {
                    var hasSuBinary = false
                    try {
                        val paths = arrayOf("/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su")
                        for (path in paths) {
                            if (File(path).exists()) {
                                hasSuBinary = true
                                break
                            }
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    // False is returned only when no listed path exists and canRunWhichSu also
                    // fails. Either check passing falls through to set isRooted.
                    if (!hasSuBinary && !canRunWhichSu()) {
                        return isRooted
                    }
                }
                isRooted = true
            } catch (e: Exception) {
                // Any exception here leaves isRooted false, so a failed check reports the device
                // as not rooted.
                e.printStackTrace()
            }
            return isRooted
        }

        /**
         * Runs which from the fixed /system/xbin path. Returns true only when it prints a path for
         * su; false when it prints nothing or the process cannot be started.
         */
        fun canRunWhichSu(): Boolean {
            val lines: MutableList<String> = ArrayList()
            val process: Process
            try {
                process = Runtime.getRuntime().exec(arrayOf("/system/xbin/which", "su"))
            } catch (e: Exception) {
                return false
            }
            try {
                val inputStream = process.inputStream
                val reader = BufferedReader(InputStreamReader(inputStream))
                var line: String? = ""
                while (reader.readLine().also { line = it } != null) {
                    lines.add(line!!)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Also closes the process's streams, and with them the reader's.
                process.destroy()
            }
            return lines.isNotEmpty()
        }
    }
}
