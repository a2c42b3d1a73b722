/*
 * Keeps, per project, a flag saying whether the restore event has already been sent, as a database
 * row model keyed by idKey. updateData applies incoming parameters that match a column by name and
 * differ in value to a fresh toList copy. It then reads projectId and the flag back from that
 * copy. There is no equals or hashCode override, so marks compare by reference.
 */
package app.analytics.event.storage

import app.value.IntegerType
import app.value.SelectParameter
import app.value.TextType
import app.value.Value
import com.devtodev.analytics.internal.domain.DbModel
import com.devtodev.analytics.internal.storage.EventParam
import com.devtodev.analytics.internal.storage.containsName

internal class RestoreMark(
        override var idKey: Long,
        var projectId: Long,
        var alreadySendRestoreEvent: Boolean
) : DbModel() {

    companion object {}

    override val modelColumnsTypes: List<SelectParameter>
        get() = listOf(
                SelectParameter("_id", TextType.instance),
                SelectParameter("projectId", TextType.instance),
                SelectParameter("alreadySendRestoreEvent", IntegerType.instance)
        )

    override fun toList(): List<EventParam> {
        return listOf(
                EventParam("projectId", Value.LongValue(projectId)),
                EventParam("alreadySendRestoreEvent", Value.BooleanValue(alreadySendRestoreEvent))
        )
    }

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
        newList.containsName("alreadySendRestoreEvent")
                ?.apply {
                    // A parameter for this name must hold a Value.BooleanValue, or this cast
                    // throws ClassCastException.
                    alreadySendRestoreEvent = (this.value as Value.BooleanValue).value
                }

    }

}
