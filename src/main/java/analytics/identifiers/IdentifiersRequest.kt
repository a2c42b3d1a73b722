package analytics.identifiers

/**
 * A pending request for the identifiers, held by IdentifiersHolder.
 */
class IdentifiersRequest
