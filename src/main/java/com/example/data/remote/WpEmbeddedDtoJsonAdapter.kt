/*
 * Converts WpEmbeddedDto to and from JSON, reading the colon-named keys into three nullable list
 * fields. fromJson decodes each list through its own parameterized List adapter, skips unknown
 * keys, and tracks in a bitmask which keys appeared. It then builds the object directly or through
 * a cached reflective defaults constructor.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class WpEmbeddedDtoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<WpEmbeddedDto>() {
  /**
   * The index order here must match the when branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("author", "wp:featuredmedia",
      "wp:term")

  /**
   * Each list adapter is resolved once per adapter instance from a parameterized List type.
   */
  private val nullableListOfWpAuthorDtoAdapter: JsonAdapter<List<WpAuthorDto>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, WpAuthorDto::class.java),
      emptySet(), "author")

  private val nullableListOfWpMediaDtoAdapter: JsonAdapter<List<WpMediaDto>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, WpMediaDto::class.java), emptySet(),
      "featuredMedia")

  /**
   * terms is a list of lists, so the inner List of WpTermDto type is nested inside the outer one.
   */
  private val nullableListOfListOfWpTermDtoAdapter: JsonAdapter<List<List<WpTermDto>>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java,
      Types.newParameterizedType(List::class.java, WpTermDto::class.java)), emptySet(), "terms")

  @Volatile
  private var constructorRef: Constructor<WpEmbeddedDto>? = null

  public override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("WpEmbeddedDto").append(')')
  }

  public override fun fromJson(reader: JsonReader): WpEmbeddedDto {
    var author: List<WpAuthorDto>? = null
    var featuredMedia: List<WpMediaDto>? = null
    var terms: List<List<WpTermDto>>? = null
    // Bits 0, 1 and 2 stand for author, featuredMedia and terms in constructor order.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // A JSON null is accepted and stored, and the bit is still cleared, so an explicit null
          // counts as present.
          author = nullableListOfWpAuthorDtoAdapter.fromJson(reader)
          // $mask is inverted
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          featuredMedia = nullableListOfWpMediaDtoAdapter.fromJson(reader)
          // $mask is inverted
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          terms = nullableListOfListOfWpTermDtoAdapter.fromJson(reader)
          // $mask is inverted
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        else -> {}
      }
    }
    reader.endObject()
    // 0xfffffff8 means all three low bits are cleared. Example: only author present gives
    // 0xfffffffe, so the reflective path fills the other two with their null defaults.
    if (mask0 == 0xfffffff8.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return WpEmbeddedDto(
          author = author,
          featuredMedia = featuredMedia,
          terms = terms)
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      var localConstructor: Constructor<WpEmbeddedDto>? = constructorRef
      if (localConstructor == null) {
        // Three List parameters, then the int mask, then the marker; the order must match the data
        // class.
        localConstructor =
            WpEmbeddedDto::class.java.getDeclaredConstructor(List::class.java, List::class.java,
            List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
        this.constructorRef = localConstructor
      }
      // The null final argument fills the marker parameter.
      return localConstructor.newInstance(
          author,
          featuredMedia,
          terms,
          mask0,
          null
      )
    }
  }

  /**
   * Null lists are passed to the list adapters unchanged, and every key name is always written.
   */
  public override fun toJson(writer: JsonWriter, value_: WpEmbeddedDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("author")
    nullableListOfWpAuthorDtoAdapter.toJson(writer, value_.author)
    writer.name("wp:featuredmedia")
    nullableListOfWpMediaDtoAdapter.toJson(writer, value_.featuredMedia)
    writer.name("wp:term")
    nullableListOfListOfWpTermDtoAdapter.toJson(writer, value_.terms)
    writer.endObject()
  }
}
