/*
 * Reads and writes WpMediaDto as a JSON object with the keys "id", "source_url" and
 * "media_details", and hands the nested object to the WpMediaDetailsDto adapter from Moshi.
 * fromJson clears one mask bit for each key it reads. It calls the constructor directly only when
 * all three keys were seen; otherwise a cached default-argument constructor fills the absent
 * fields with their defaults.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class WpMediaDtoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<WpMediaDto>() {
  private val options: JsonReader.Options = JsonReader.Options.of("id", "source_url", "media_details")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "id")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "sourceUrl")

  private val nullableWpMediaDetailsDtoAdapter: JsonAdapter<WpMediaDetailsDto?> =
      moshi.adapter(WpMediaDetailsDto::class.java, emptySet(), "mediaDetails")

  @Volatile
  private var constructorRef: Constructor<WpMediaDto>? = null

  override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("WpMediaDto").append(')') }

  override fun fromJson(reader: JsonReader): WpMediaDto {
    var id: Int? = 0
    var sourceUrl: String? = null
    var mediaDetails: WpMediaDetailsDto? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null for "id" is rejected with an error naming the field, while an absent "id"
          // falls back to 0.
          id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
          mask0 = mask0 and (1.inv())
        }
        1 -> {
          sourceUrl = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (2.inv())
        }
        2 -> {
          mediaDetails = nullableWpMediaDetailsDtoAdapter.fromJson(reader)
          mask0 = mask0 and (4.inv())
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // -8 is -1 with bits 0, 1 and 2 cleared, meaning all three keys were read and no default is
    // needed.
    if (mask0 == -8) {
      return WpMediaDto(
        id = id!!,
        sourceUrl = sourceUrl,
        mediaDetails = mediaDetails
      )
    }
    // Example: {"id": 5} leaves mask0 at -2, so bits 1 and 2 stay set and the constructor takes
    // the defaults for sourceUrl and mediaDetails, while id is 5.
    val localConstructor: Constructor<WpMediaDto> = this.constructorRef ?:
        WpMediaDto::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType, String::class.java, WpMediaDetailsDto::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    return localConstructor.newInstance(
      id,
      sourceUrl,
      mediaDetails,
      mask0,
      null
    )
  }

  override fun toJson(writer: JsonWriter, value_: WpMediaDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    intAdapter.toJson(writer, value_.id)
    writer.name("source_url")
    nullableStringAdapter.toJson(writer, value_.sourceUrl)
    writer.name("media_details")
    nullableWpMediaDetailsDtoAdapter.toJson(writer, value_.mediaDetails)
    writer.endObject()
  }
}
