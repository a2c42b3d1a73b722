/*
 * post gives an IRequestBuilder and its setters fill it. build then makes the IRequest, and send
 * returns the Response. JsonRequestContent and Network's builder implement these interfaces.
 */
package com.devtodev.analytics.internal.network

/**
 * Starts a request to a URL.
 */
interface INetwork {
    fun post(url: String): IRequestBuilder
}

interface IRequestBuilder {
    fun setQueryParam(key: String, value: String)
    fun setContent(content: IRequestContent)
    fun setRequestIdentifier(identifier: String)
    fun build(): IRequest
}

interface IRequest {
    fun send(): Response
}

/**
 * A request's body and headers; base64Headers are the headers as they are sent.
 */
interface IRequestContent {
    val header: Map<String, String>
    val base64Headers: Map<String, String>
    val content: ByteArray
    fun isEmpty(): Boolean
}
