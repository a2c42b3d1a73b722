/*
 * IRequest.send returns one subclass per outcome. Only ResponseResult carries a body, and
 * ResponseError also carries the package that failed.
 */
package com.devtodev.analytics.internal.network

/**
 * What a sent request came back with.
 */
sealed class Response {
    class ResponseResult(val result: String) : Response()
    class ResponseError(val responseCode: Int, val responseMessage: String?, val failedPackage: String) : Response()
    class ResponseDataReadError(val message: String?) : Response()
    object ResponseConnectionNull : Response()
    object ResponseInputNull : Response()
    class DoNotRetryIdentification(val code: Int) : Response()
}
