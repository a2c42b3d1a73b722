/*
 * Mutable holder for an optional identifiers request and listener, both initially null.
 */
package analytics.identifiers

import com.devtodev.analytics.external.analytics.DTDIdentifiersListener

class IdentifiersHolder {
    var request: IdentifiersRequest? = null
    var listener: DTDIdentifiersListener? = null
}
