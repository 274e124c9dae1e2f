/*
 * Checks that the Retrofit client's response-body converter turns an empty body into null and
 * still parses a JSON object body normally.
 */
package com.galrito

import com.galrito.network.ApiClient
import com.galrito.network.ApiInterface
import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The Retrofit client reads an empty body as null through NullOnEmptyConverterFactory. */
class ApiClientTest {

    @Test
    fun emptyBodyReadsAsNullAndOthersPassOn() {
        val retrofit = ApiClient.getClient()
        retrofit.create(ApiInterface::class.java)
        // Asking for a Map converter with no annotations runs the lookup over the client's
        // registered converter factories.
        val converter = retrofit.responseBodyConverter<Map<String, String>>(Map::class.java, arrayOf())
        val json = MediaType.parse("application/json")
        // An empty string body gives null instead of a parse error.
        assertNull(converter.convert(ResponseBody.create(json, "")))
        assertEquals("b", converter.convert(ResponseBody.create(json, "{\"a\":\"b\"}"))!!["a"])
    }
}
