/*
 * Stores a user's package list as a database row and as a JSON event. json wraps each
 * PackageInfo's toJson in a "packages" array, while the row holds userId, packagesJson text and
 * uuid; packagesJson is not derived from packages here. modelColumnsTypes lists four columns
 * including _id, toList gives the written values without _id, and updateData copies incoming
 * values back into the fields.
 */
package app.storage.packages

import com.devtodev.analytics.internal.backend.Identifiers
import com.devtodev.analytics.internal.domain.DbModel
import com.devtodev.analytics.internal.storage.EventParam
import com.devtodev.analytics.internal.storage.containsName
import app.mapper.toJson
import app.event.JsonEvent
import app.value.IntegerType
import app.value.SelectParameter
import app.value.TextType
import app.value.Value
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class PackagesRecord(
    override var idKey: Long = -1,
    var userId: Long = -1,
    var packagesJson: String? = null,
    val packages: List<PackageInfo>,
    var uuid: String = UUID.randomUUID().toString()
) : DbModel(), JsonEvent {

    override val json: String
        get() {
            val list = JSONArray()
            for (i in packages) {
                list.put(i.toJson())
            }

            return JSONObject().apply {
                accumulate("packages", list)
            }.toString()
        }

    var appKey: String? = null
    var identifiers: Identifiers? = null

    override val code: String
        get() = ""

    override val modelColumnsTypes: List<SelectParameter>
        get() = listOf(
            SelectParameter("_id", IntegerType.instance),
            SelectParameter("userId", IntegerType.instance),
            SelectParameter("packagesJson", TextType.instance),
            SelectParameter("uuid", TextType.instance)
        )

    override fun toList() =
        listOf(
            EventParam("userId", Value.LongValue(userId)),
            EventParam("packagesJson", Value.StringOrNullValue(packagesJson)),
            EventParam("uuid", Value.StringValue(uuid))
        )

    /**
     * Params whose name and value already equal an entry from toList are skipped. Each other param
     * overwrites the value of the same-named entry, and names absent from toList are ignored. The
     * three fields are then read back, so with userId at -1 and a param userId=5, the field
     * becomes 5.
     */
    override fun updateData(eventParams: List<EventParam>) {
        val currentList = this.toList()
        eventParams.filter { updated ->
            updated.name != currentList.firstOrNull { it.name == updated.name && it.value == updated.value }?.name
        }.forEach { neededUpdated ->
            currentList.firstOrNull { item -> item.name == neededUpdated.name }?.let {
                it.value = neededUpdated.value
            }
        }
        currentList.containsName("userId")?.apply {
            // Each cast requires the matching Value subtype; any other subtype throws
            // ClassCastException.
            userId = (value as Value.LongValue).value
        }
        currentList.containsName("packagesJson")?.apply {
            packagesJson = (value as Value.StringOrNullValue).value
        }
        currentList.containsName("uuid")?.apply {
            uuid = (value as Value.StringValue).value
        }
    }

    companion object
}
