/*
 * Records a level progression within a session as a JSON event with the fixed code "pe" and a
 * timestamp taken at construction. The json getter writes the top-level fields, nests
 * ProgressionParameter under "parameters", then passes spent and earned to addResources. toString
 * lists each resource entry and only the non-null parameters. equals and hashCode ignore
 * timestamp, so two events built at different moments with the same data are equal.
 */
package telemetry.progression

import analytics.json.addResources
import org.json.JSONObject
import app.analytics.event.JsonEvent
import app.analytics.event.Resources

internal class ProgressionEvent(
        val sessionId: Long,
        val level: Int,
        val name: String,
        val parameters: ProgressionParameter,
        val spent: Resources?,
        val earned: Resources?) : JsonEvent {

    override val code: String = "pe"
    /**
     * This is fixed when the object is built, not when json is read, so repeated reads give the
     * same timestamp.
     */
    val timestamp: Long = System.currentTimeMillis()

    override val json: String
        get() {
            val json = JSONObject()

            // The literal matches code, which is itself fixed to "pe".
            json.accumulate("code", "pe")
            json.accumulate("timestamp", timestamp)
            json.accumulate("sessionId", sessionId)
            json.accumulate("level", level)
            json.accumulate("name", name)

            val paramJ = JSONObject()
            paramJ.accumulate("success", parameters.success)
            paramJ.accumulate("source", parameters.source)
            paramJ.accumulate("difficulty", parameters.difficulty)
            // duration is optional. Its key appears only when set.
            if (parameters.duration != null) {
                paramJ.accumulate("duration", parameters.duration)
            }

            json.accumulate("parameters", paramJ)

            addResources("spent", spent, json)
            addResources("earned", earned, json)

            return json.toString()
        }

    override fun toString(): String {
        val strBuff = StringBuffer()
        strBuff.append("\n\t code: $code" + "\n")
        strBuff.append("\t timestamp: " + timestamp + "\n")
        strBuff.append("\t sessionId: " + sessionId + "\n")
        strBuff.append("\t level: " + level + "\n")
        strBuff.append("\t name: " + name + "\n")

        // An empty resource map prints no header, so in the log it looks the same as null.
        if (spent != null && !spent.resource.isEmpty()) {
            strBuff.append("\t spent: \n")
            // Each entry becomes one line, for example "resource: gold amount: 5".
            spent.resource.entries.forEach { (k, v) -> strBuff.append("\t\tresource: $k amount: $v \n") }
        }

        if (earned != null && !earned.resource.isEmpty()) {
            strBuff.append("\t earned: \n")
            earned.resource.entries.forEach { (k, v) -> strBuff.append("\t\tresource: $k amount: $v \n") }
        }

        // The header and success are always printed; the other three parameters are printed only
        // when non-null.
        strBuff.append("\t parameters:\n")
        strBuff.append("\t\tsuccess: ${parameters.success} \n")
        if (parameters.duration != null) {
            strBuff.append("\t\tduration: ${parameters.duration} \n")
        }
        if (parameters.difficulty != null) {
            strBuff.append("\t\tdifficulty: ${parameters.difficulty} \n")
        }
        if (parameters.source != null) {
            strBuff.append("\t\tsource: ${parameters.source} \n")
        }

        return strBuff.toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is ProgressionEvent) return false

        // code and timestamp are left out of the comparison: code never varies, and timestamp
        // differs between otherwise identical events.
        if (sessionId != other.sessionId) return false
        if (level != other.level) return false
        if (name != other.name) return false
        if (parameters != other.parameters) return false
        if (spent != other.spent) return false
        if (earned != other.earned) return false

        return true
    }

    override fun hashCode(): Int {
        var result = sessionId.hashCode()
        result = 31 * result + level.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + parameters.hashCode()
        // A null spent or earned adds 0 to the hash.
        result = 31 * result + (spent?.resource?.hashCode() ?: 0)
        result = 31 * result + (earned?.resource?.hashCode() ?: 0)

        return result
    }
}
