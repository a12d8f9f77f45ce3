package com.fenriren.grsync.network.api

import com.github.kittinunf.fuel.core.FoldableRequestInterceptor
import com.github.kittinunf.fuel.core.Headers

/**
 * The camera's address: the system property camera.url, read each time a URL is built, else the
 * camera's own address on its Wi-Fi.
 */
private fun cameraUrl(): String = System.getProperty("camera.url", "http://192.168.0.1")

/**
 * The property is read on every call, so a camera.url set after start, as the tests do, applies to
 * the next request.
 */
fun modelUrl(): String = "${cameraUrl()}/v1/props"

fun albumUrl(): String = "${cameraUrl()}/_gr/objs"

fun photoBaseUrl(): String = "${cameraUrl()}/v1/photos"

/**
 * Asks the camera for JSON answers, then hands the request on.
 */
fun apiInterceptor(): FoldableRequestInterceptor = { next ->
    { request -> next(request.header(Headers.ACCEPT, "application/json")) }
}
