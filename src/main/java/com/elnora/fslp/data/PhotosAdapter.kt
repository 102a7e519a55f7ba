/*
 * Converts a list of strings for Gson: it writes a plain JSON array, and reads an array, a string
 * whose text is an array, or null. read branches on the peeked token. The string branch parses the
 * text with a second reader and passes it to readArray. Any other token is skipped, so the outer
 * reader ends up after the value.
 */
package com.elnora.fslp.data

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.io.StringReader

/**
 * 把 JSON 数组 / 内含 JSON 数组的字符串 / null 都统一成 List<String>，其余情况返回空列表。
 */
class PhotosAdapter : TypeAdapter<List<String>>() {
    override fun write(out: JsonWriter, value: List<String>) {
        out.beginArray(); value.forEach { out.value(it) }; out.endArray()
    }
    override fun read(reader: JsonReader): List<String> {
        return when (reader.peek()) {
            JsonToken.BEGIN_ARRAY -> {
                val list = mutableListOf<String>()
                reader.beginArray()
                while (reader.hasNext()) {
                    // 元素为字符串或数字时都按字符串读取
                    list.add(reader.nextString())
                }
                reader.endArray()
                list
            }
            JsonToken.NULL -> { reader.nextNull(); emptyList() }
            // For example, the string "[\"a.jpg\",\"b.jpg\"]" yields [a.jpg, b.jpg]. Text that is
            // not an array, or that fails to parse, yields an empty list.
            JsonToken.STRING -> {
                val s = reader.nextString()
                try {
                    val inner = JsonReader(StringReader(s))
                    if (inner.peek() == JsonToken.BEGIN_ARRAY) readArray(inner) else emptyList()
                } catch (_: Exception) { emptyList() }
            }
            else -> { reader.skipValue(); emptyList() }
        }
    }
    private fun readArray(r: JsonReader): List<String> {
        val list = mutableListOf<String>()
        r.beginArray()
        while (r.hasNext()) list.add(r.nextString())
        r.endArray()
        return list
    }
}
