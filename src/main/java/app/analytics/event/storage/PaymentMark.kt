/*
 * Stores a project's order id as a database row model. modelColumnsTypes names the columns, toList
 * gives the writable values, and updateData copies changed values back onto the fields. idKey is
 * the row key: it appears in the column list and in equals but not in toList, so updateData can
 * never change it.
 */
package app.analytics.event.storage

import app.value.NullType
import app.value.SelectParameter
import app.value.TextType
import app.value.Value
import com.devtodev.analytics.internal.domain.DbModel
import com.devtodev.analytics.internal.storage.EventParam
import com.devtodev.analytics.internal.storage.containsName

internal class PaymentMark(
        override var idKey: Long,
        var projectId: Long,
        var orderId: String
) : DbModel() {

    companion object {}

    override val modelColumnsTypes: List<SelectParameter>
        get() = listOf(
                SelectParameter("_id", TextType.instance),
                SelectParameter("projectId", TextType.instance),
                SelectParameter("orderId", NullType.instance)
        )

    override fun toList(): List<EventParam> {
        return listOf(
                EventParam("projectId", Value.LongValue(projectId)),
                EventParam("orderId", Value.StringValue(orderId))
        )
    }

    /**
     * Works on a fresh copy from toList. For each incoming parameter that matches a name and has a
     * different value, the copy's value is replaced, and then both fields are read back from the
     * copy. For example, orderId "A0" plus EventParam("orderId", StringValue("A1")) gives orderId
     * "A1" and leaves projectId unchanged. Unknown names are ignored, and a value of the wrong
     * Value kind throws ClassCastException at the cast.
     */
    override fun updateData(eventParams: List<EventParam>) {
        val newList = this.toList()
        eventParams.forEach { newEventParam ->
            newList.find { oldEventParam ->
                oldEventParam.name == newEventParam.name && oldEventParam.value != newEventParam.value
            }?.apply {
                this.value = newEventParam.value
            }
        }

        
        newList.containsName("projectId")
                ?.apply {
                    projectId = (this.value as Value.LongValue).value
                }
        newList.containsName("orderId")
                ?.apply {
                    orderId = (this.value as Value.StringValue).value
                }
        
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PaymentMark) return false

        if (idKey != other.idKey) return false
        if (projectId != other.projectId) return false
        if (orderId != other.orderId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = idKey.hashCode()
        result = 31 * result + projectId.hashCode()
        result = 31 * result + orderId.hashCode()
        return result
    }

    override fun toString(): String {
        return "PaymentMark(idKey=$idKey, projectId=$projectId, orderId=$orderId)"
    }

}
