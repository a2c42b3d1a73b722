/*
 * Holds one stored people record: a user id, a property map, a list of changed keys and two flags,
 * mapped to and from column values through DbModel. toList turns the current state into named
 * column values, modelColumnsTypes names the columns to select, and updateData merges incoming
 * column values back into the fields. The json column is built from properties, not from the json
 * field. All fields are mutable and all take part in equals and hashCode, so a card's hash changes
 * whenever any field is edited.
 */
package app.people

import com.devtodev.analytics.internal.domain.DbModel
import com.devtodev.analytics.internal.storage.EventParam
import com.devtodev.analytics.internal.storage.containsName
import app.mapper.toJson
import app.value.IntegerType
import app.value.NullType
import app.value.SelectParameter
import app.value.TextType
import app.value.Value
import org.json.JSONArray

class PeopleCard(
    /**
     * Primary key (_id column)
     */
    override var idKey: Long = -1,

    /**
     * current userId
     */
    var userId: Long = -1,

    /**
     * last json
     */
    var json: String = "",

    /**
     * People properties
     */
    var properties: MutableMap<String, PeopleValue> = mutableMapOf(),

    /**
     * People changed keys
     */
    var changedKeys: MutableList<String> = mutableListOf(),

    /**
     * People updated flag
     */
    var updated: Boolean = false,

    /**
     * People cleared flag
     */
    var cleared: Boolean = false,
) : DbModel() {

    companion object {}

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PeopleCard) return false

        if (idKey != other.idKey) return false
        if (userId != other.userId) return false
        if (json != other.json) return false
        if (properties != other.properties) return false
        if (changedKeys != other.changedKeys) return false
        if (updated != other.updated) return false
        if (cleared != other.cleared) return false

        return true
    }

    override fun hashCode(): Int {
        var result = idKey.hashCode()
        result = 31 * result + userId.hashCode()
        result = 31 * result + json.hashCode()
        result = 31 * result + properties.hashCode()
        result = 31 * result + changedKeys.hashCode()
        result = 31 * result + (if (updated) 1 else 0)
        result = 31 * result + (if (cleared) 1 else 0)
        return result
    }

    /**
     * idKey is not written here; changedKeys is stored as a JSON array string, for example
     * ["age","name"].
     */
    override fun toList(): List<EventParam> {
        return listOf(
            EventParam("userId", Value.LongValue(userId)),
            EventParam("json", Value.StringValue(properties.toJson())),
            EventParam("changedKeys", Value.StringValue(JSONArray().apply {
                changedKeys.forEach {
                    put(it)
                }
            }.toString())),
            EventParam("updated", Value.BooleanValue(updated)),
            EventParam("cleared", Value.BooleanValue(cleared)),
        )
    }

    override fun toString(): String {
        return "PeopleCard(idKey=$idKey, userId=$userId, json=$json, properties=$properties, changedKeys=$changedKeys, updated=$updated, cleared=$cleared)"
    }

    /**
     * Lists _id first, then the five columns that toList writes, in the same order.
     */
    override val modelColumnsTypes: List<SelectParameter> get() {
        return listOf(
            SelectParameter("_id", TextType.instance),
            SelectParameter("userId", TextType.instance),
            SelectParameter("json", NullType.instance),
            SelectParameter("changedKeys", NullType.instance),
            SelectParameter("updated", IntegerType.instance),
            SelectParameter("cleared", IntegerType.instance),
        )
    }

    /**
     * Starts from toList and overwrites each entry whose name matches an incoming param and whose
     * value differs. It then copies userId, json, updated and cleared back into the fields;
     * changedKeys and properties are never read back. The json entry comes from
     * properties.toJson(), so json is reset to the serialized properties unless a differing json
     * param arrives. Example: with updated=false, an incoming updated=true sets updated to true. A
     * matching entry holding a different Value subtype makes the casts below throw
     * ClassCastException.
     */
    override fun updateData(eventParams: List<EventParam>) {
        val list = toList()
        eventParams.forEach {
            val found = list.find { i -> i.name == it.name && i.value != it.value }
            if (found != null) {
                found.value = it.value
            }
        }
        list.containsName("userId")?.also {
            userId = (it.value as Value.LongValue).value
        }
        list.containsName("json")?.also {
            json = (it.value as Value.StringValue).value
        }
        list.containsName("updated")?.also {
            updated = (it.value as Value.BooleanValue).value
        }
        list.containsName("cleared")?.also {
            cleared = (it.value as Value.BooleanValue).value
        }
    }

}
