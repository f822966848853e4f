/*
 * Converts WordPress post JSON objects to and from WpPostDto with Moshi, mapping the _embedded key
 * to the embedded property. fromJson reads keys in any order and decodes each value through an
 * adapter fetched once from the Moshi instance. It skips unknown keys and tracks in mask0 which of
 * the nine defaulted fields appeared. A complete object goes to the constructor directly. A
 * partial one goes through the reflective defaults constructor cached in constructorRef, so absent
 * fields take the defaults declared in WpPostDto.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class WpPostDtoJsonAdapter(moshi: Moshi) : JsonAdapter<WpPostDto>() {
  /**
   * Positions here are the indexes selectName returns and the when branches match; _embedded is
   * the only key that differs from its property name.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "date", "modified", "slug",
      "link", "title", "content", "excerpt", "categories", "_embedded")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "date")

  private val wpRenderedTextAdapter: JsonAdapter<WpRenderedText> =
      moshi.adapter(WpRenderedText::class.java, emptySet(), "title")

  /**
   * Built with Types.newParameterizedType because List<Int> erases to List at runtime, so Moshi
   * needs the element type given explicitly.
   */
  private val listOfIntAdapter: JsonAdapter<List<Int>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Int::class.javaObjectType),
      emptySet(), "categories")

  private val nullableWpEmbeddedDtoAdapter: JsonAdapter<WpEmbeddedDto?> =
      moshi.adapter(WpEmbeddedDto::class.java, emptySet(), "embedded")

  /**
   * Volatile so a constructor found on one thread is seen on others; threads racing on first use
   * may each look it up, and the later write replaces the earlier.
   */
  @Volatile
  private var constructorRef: Constructor<WpPostDto>? = null

  override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("WpPostDto").append(')')
  }

  override fun fromJson(reader: JsonReader): WpPostDto {
    var id: Int? = null
    var date: String? = null
    var modified: String? = null
    var slug: String? = null
    var link: String? = null
    var title: WpRenderedText? = null
    var content: WpRenderedText? = null
    var excerpt: WpRenderedText? = null
    var categories: List<Int>? = null
    var embedded: WpEmbeddedDto? = null
    // Bits 1 to 9, values 2 through 512, follow the parameter order from date to embedded; bit 0,
    // for id, is never cleared because id has no default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // id
          id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        }
        1 -> {
          // date
          date = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("date", "date",
              reader)
          mask0 = mask0 and 2.inv()
        }
        2 -> {
          // modified
          modified = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("modified",
              "modified", reader)
          mask0 = mask0 and 4.inv()
        }
        3 -> {
          // slug
          slug = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("slug", "slug",
              reader)
          mask0 = mask0 and 8.inv()
        }
        4 -> {
          // link
          link = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("link", "link",
              reader)
          mask0 = mask0 and 16.inv()
        }
        5 -> {
          // title
          title = wpRenderedTextAdapter.fromJson(reader) ?: throw Util.unexpectedNull("title",
              "title", reader)
          mask0 = mask0 and 32.inv()
        }
        6 -> {
          // content
          content = wpRenderedTextAdapter.fromJson(reader) ?: throw Util.unexpectedNull("content",
              "content", reader)
          mask0 = mask0 and 64.inv()
        }
        7 -> {
          // excerpt
          excerpt = wpRenderedTextAdapter.fromJson(reader) ?: throw Util.unexpectedNull("excerpt",
              "excerpt", reader)
          mask0 = mask0 and 128.inv()
        }
        8 -> {
          // categories
          categories = listOfIntAdapter.fromJson(reader) ?: throw Util.unexpectedNull("categories",
              "categories", reader)
          mask0 = mask0 and 256.inv()
        }
        // Unlike the other fields, a JSON null is accepted here and still clears the 512 bit, so
        // an explicit null counts as present.
        9 -> {
          // embedded
          embedded = nullableWpEmbeddedDtoAdapter.fromJson(reader)
          mask0 = mask0 and 512.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Keys outside options are skipped, name and whole value, so the reader lands on the
          // next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffc01 is -1 with the bits 2 through 512 cleared, reached only when all nine defaulted
    // fields appeared; id is still checked separately by missingProperty.
    if (mask0 == 0xfffffc01.toInt()) {
      // All parameters with defaults are set.
      return WpPostDto(id ?: throw Util.missingProperty("id", "id", reader), date!!, modified!!,
          slug!!, link!!, title!!, content!!, excerpt!!, categories!!, embedded)
    }

    // Reflectively invoke the synthetic defaults constructor, using a cached reflective reference
    val localConstructor: Constructor<WpPostDto> = this.constructorRef ?:
        WpPostDto::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
        String::class.java, String::class.java, String::class.java, String::class.java,
        WpRenderedText::class.java, WpRenderedText::class.java, WpRenderedText::class.java,
        List::class.java, WpEmbeddedDto::class.java, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // Worked: JSON with only id and title leaves mask0 at 0xffffffdf, so every defaulted parameter
    // except title has its bit set and takes its declared default, such as an empty categories
    // list; the trailing null fills the marker parameter.
    return localConstructor.newInstance(
        id ?: throw Util.missingProperty("id", "id", reader),
        date, 
        modified, 
        slug, 
        link, 
        title, 
        content, 
        excerpt, 
        categories, 
        embedded, 
        mask0, 
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: WpPostDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Keys are written in the same fixed order as options, and every non-null field appears even
    // when it holds its default.
    writer.beginObject()
    writer.name("id")
    intAdapter.toJson(writer, value_.id)
    writer.name("date")
    stringAdapter.toJson(writer, value_.date)
    writer.name("modified")
    stringAdapter.toJson(writer, value_.modified)
    writer.name("slug")
    stringAdapter.toJson(writer, value_.slug)
    writer.name("link")
    stringAdapter.toJson(writer, value_.link)
    writer.name("title")
    wpRenderedTextAdapter.toJson(writer, value_.title)
    writer.name("content")
    wpRenderedTextAdapter.toJson(writer, value_.content)
    writer.name("excerpt")
    wpRenderedTextAdapter.toJson(writer, value_.excerpt)
    writer.name("categories")
    listOfIntAdapter.toJson(writer, value_.categories)
    writer.name("_embedded")
    nullableWpEmbeddedDtoAdapter.toJson(writer, value_.embedded)
    writer.endObject()
  }
}
