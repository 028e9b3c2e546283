/*
 * Supplies the download destination: each call creates a new temporary png file and ignores the
 * request and the response.
 */
package com.pelvirix.pelvirix.utilities

import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response

import java.io.File

internal object WebUtilitiesGetImageFromUrlClosure : (Response, Request) -> File {
    override fun invoke(response: Response, request: Request): File {
        return File.createTempFile("profileImage", ".png")
    }
}
