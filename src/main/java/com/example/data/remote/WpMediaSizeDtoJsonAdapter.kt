/*
 * Reads and writes WpMediaSizeDto, whose only JSON key is "source_url"; any other key is skipped.
 * When the key is present, fromJson calls the constructor directly with the value read, which may
 * be null. When the key is absent, it calls the default-argument constructor instead, so sourceUrl
 * takes its declared default. That constructor is looked up once and kept in constructorRef.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class WpMediaSizeDtoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<WpMediaSizeDto>() {
  private val options: JsonReader.Options = JsonReader.Options.of("source_url")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "sourceUrl")

  @Volatile
  private var constructorRef: Constructor<WpMediaSizeDto>? = null

  /**
   * Capacity 36 is the exact length: 21 characters of prefix, 14 of class name and the closing
   * parenthesis.
   */
  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("WpMediaSizeDto").append(')') }

  override fun fromJson(reader: JsonReader): WpMediaSizeDto {
    var sourceUrl: String? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          sourceUrl = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1.inv())
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // -2 means bit 0 was cleared, so "source_url" was present, even if its value was null.
    if (mask0 == -2) {
      return WpMediaSizeDto(
        sourceUrl = sourceUrl
      )
    }
    val localConstructor: Constructor<WpMediaSizeDto> = this.constructorRef ?:
        WpMediaSizeDto::class.java.getDeclaredConstructor(String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    return localConstructor.newInstance(
      sourceUrl,
      mask0,
      null
    )
  }

  override fun toJson(writer: JsonWriter, value_: WpMediaSizeDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("source_url")
    nullableStringAdapter.toJson(writer, value_.sourceUrl)
    writer.endObject()
  }
}
