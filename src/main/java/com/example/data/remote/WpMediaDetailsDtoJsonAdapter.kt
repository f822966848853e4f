/*
 * Converts between JSON and WpMediaDetailsDto, reading only the "sizes" key and skipping every
 * other name. The map value goes through a Moshi map adapter whose entries are read with the
 * adapter Moshi supplies for WpMediaSizeDto. fromJson records in a bit mask whether "sizes"
 * appeared. It then calls the constructor directly if the key was there, or otherwise a
 * default-argument constructor that is looked up by reflection once and cached in constructorRef.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class WpMediaDetailsDtoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<WpMediaDetailsDto>() {
  private val options: JsonReader.Options = JsonReader.Options.of("sizes")

  private val nullableMapOfStringWpMediaSizeDtoAdapter:
      JsonAdapter<Map<String, WpMediaSizeDto>?> =
      moshi.adapter(Types.newParameterizedType(MutableMap::class.java, String::class.java,
      WpMediaSizeDto::class.java), emptySet(), "sizes")

  @Volatile
  private var constructorRef: Constructor<WpMediaDetailsDto>? = null

  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("WpMediaDetailsDto").append(')') }

  override fun fromJson(reader: JsonReader): WpMediaDetailsDto {
    var sizes: Map<String, WpMediaSizeDto>? = null
    // Bit 0 stays set while "sizes" is absent; reading the key, even as a JSON null, clears it and
    // turns -1 into -2.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          sizes = nullableMapOfStringWpMediaSizeDtoAdapter.fromJson(reader)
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
    if (mask0 == -2) {
      return WpMediaDetailsDto(
        sizes = sizes
      )
    }
    // Reached only when "sizes" was absent: mask -1 keeps bit 0 set, so the constructor uses the
    // declared default instead of the null passed here, and the trailing null fills the marker
    // parameter.
    val localConstructor: Constructor<WpMediaDetailsDto> = this.constructorRef ?:
        WpMediaDetailsDto::class.java.getDeclaredConstructor(MutableMap::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    return localConstructor.newInstance(
      sizes,
      mask0,
      null
    )
  }

  override fun toJson(writer: JsonWriter, value_: WpMediaDetailsDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("sizes")
    nullableMapOfStringWpMediaSizeDtoAdapter.toJson(writer, value_.sizes)
    writer.endObject()
  }
}
