/*
 * Turns a request's JSON body and identifiers into sendable request content.
 */
package unnamed

import com.devtodev.analytics.internal.backend.Identifiers
import com.devtodev.analytics.internal.network.IRequestContent

interface ContentFactory {

    fun createContent(json: String, ids: Identifiers): IRequestContent
}
