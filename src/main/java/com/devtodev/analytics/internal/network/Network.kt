/*
 * post returns a new Builder for each request, and the setters store values in it. build hands the
 * URL builder, method, content and identifier to HttpRequest. Content left unset defaults to
 * EmptyContent, and an unset identifier defaults to "".
 */
package com.devtodev.analytics.internal.network

import network.HttpMethod
import network.request.HostUrlBuilder
import network.request.HttpRequest

/**
 * Builds HttpRequest requests: the URL through a HostUrlBuilder, the content and identifier as set.
 */
class Network : INetwork {
    override fun post(url: String): IRequestBuilder = Builder(url, HttpMethod.POST)

    private class Builder(url: String, private val method: HttpMethod) : IRequestBuilder {
        private val urlBuilder = HostUrlBuilder(url)
        private var content: IRequestContent = EmptyContent
        private var identifier = ""

        // Query parameters go straight into the HostUrlBuilder that build later passes on.
        override fun setQueryParam(key: String, value: String) = urlBuilder.setQueryParam(key, value)

        override fun setContent(content: IRequestContent) {
            this.content = content
        }

        override fun setRequestIdentifier(identifier: String) {
            this.identifier = identifier
        }

        // Each build makes a new HttpRequest over the same urlBuilder instance.
        override fun build(): IRequest = HttpRequest(urlBuilder, method, content, identifier)
    }

    /**
     * The default content shared by all builders: no headers, zero bytes, and isEmpty true.
     */
    private object EmptyContent : IRequestContent {
        override val header: Map<String, String> = emptyMap()
        override val base64Headers: Map<String, String> = emptyMap()
        override val content = ByteArray(0)
        override fun isEmpty() = true
    }
}
