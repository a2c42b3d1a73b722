/*
 * Builds an Android selection string with ? placeholders and the matching argument list, one
 * parameter per call. Each call joins to earlier clauses with " and ", so the caller keeps one
 * StringBuilder and one list across calls, and the order of the clauses follows the order of the
 * arguments. For example, IntValue 5 for a and then BooleanValue true for b, both with JEST_ONE,
 * give "a=? and b=?" with the arguments ["5", "1"].
 */
package app.value

import com.devtodev.analytics.internal.storage.EventParam

class SelectionBuilder {

    companion object ParamWriter {

        /**
         * Writes the operator clause and adds the value's text form; it is only called with Int,
         * Long and Double values, so its else branch never runs here.
         */
        private fun appendParam(
            param: EventParam,
            selectionBuilder: StringBuilder,
            selectionArgsList: MutableList<String?>,
            matchOperator: MatchOperator
        ) {
            if (selectionBuilder.isNotEmpty()) {
                selectionBuilder.append(" and ")
            }
            selectionBuilder.append(param.name + matchOperator.pattern)

            when (val value = param.value) {
                is Value.IntValue -> {
                    selectionArgsList.add(value.value.toString())
                }
                is Value.LongValue -> {
                    selectionArgsList.add(value.value.toString())
                }
                is Value.DoubleValue -> {
                    selectionArgsList.add(value.value.toString())
                }
                else -> {}
            }
        }

        fun appendSelection(
            param: EventParam,
            selectionBuilder: StringBuilder,
            selectionArgsList: MutableList<String?>,
            matchOperator: MatchOperator
        ) {
            // Any Value kind not matched below adds neither a clause nor an argument, so the
            // builder and the list stay unchanged.
            when (val value = param.value) {
                is Value.IntValue -> {
                    appendParam(param, selectionBuilder, selectionArgsList, matchOperator)
                }
                is Value.LongValue -> {
                    appendParam(param, selectionBuilder, selectionArgsList, matchOperator)
                }
                is Value.DoubleValue -> {
                    appendParam(param, selectionBuilder, selectionArgsList, matchOperator)
                }
                is Value.BooleanValue -> {
                    if (selectionBuilder.isNotEmpty()) {
                        selectionBuilder.append(" and ")
                    }
                    selectionBuilder.append(param.name + matchOperator.pattern)
                    // A Boolean is bound as the text "1" or "0".
                    val args = if (value.value) {
                        "1"
                    } else "0"

                    selectionArgsList.add(args)
                }
                is Value.StringOrNullValue -> {
                    if (selectionBuilder.isNotEmpty()) {
                        selectionBuilder.append(" and ")
                    }
                    // Only the first string parameter gets LIKE: once the selection contains
                    // "LIKE", each later string uses the operator pattern. Without wildcards in
                    // the argument, LIKE matches the whole value, ignoring ASCII case.
                    if ("LIKE" !in selectionBuilder) {
                        selectionBuilder.append(param.name + " LIKE ?")
                    } else {
                        selectionBuilder.append(param.name + matchOperator.pattern)
                    }
                    // The argument list is declared with String? entries, so a null can be added
                    // here.
                    selectionArgsList.add(value.value)
                }
                is Value.StringValue -> {
                    if (selectionBuilder.isNotEmpty()) {
                        selectionBuilder.append(" and ")
                    }
                    if ("LIKE" !in selectionBuilder) {
                        selectionBuilder.append(param.name + " LIKE ?")
                    } else {
                        selectionBuilder.append(param.name + matchOperator.pattern)
                    }
                    selectionArgsList.add(value.value)
                }
                else -> {}
            }
        }
    }
}
