/*
 * Captures the generic Map type at runtime so Gson can deserialize JSON into a map.
 */
package com.pelvirix.pelvirix.utilities

import com.google.gson.reflect.TypeToken

class WebUtilitiesImpersonateStandardUserObjTokenClosure1x1 internal constructor() : TypeToken<Map<*, *>>()
