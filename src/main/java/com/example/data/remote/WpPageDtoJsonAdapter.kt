/*
 * Converts WordPress page JSON objects to and from WpPageDto with Moshi. fromJson maps each key to
 * an index through options and decodes each value with an adapter fetched once from the Moshi
 * instance. It records in mask0 which of slug, link, title and content arrived. If all four
 * arrived it calls the constructor directly; otherwise it hands the mask to a defaults constructor
 * found by reflection and kept in constructorRef.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class WpPageDtoJsonAdapter(moshi: Moshi) : JsonAdapter<WpPageDto>() {
  /**
   * selectName returns a key's position in this list, and the when branches in fromJson match on
   * that position, so keys and branches must change together.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "slug", "link", "title",
      "content")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "slug")

  private val wpRenderedTextAdapter: JsonAdapter<WpRenderedText> =
      moshi.adapter(WpRenderedText::class.java, emptySet(), "title")

  @Volatile
  private var constructorRef: Constructor<WpPageDto>? = null

  override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("WpPageDto").append(')')
  }

  override fun fromJson(reader: JsonReader): WpPageDto {
    var id: Int? = null
    var slug: String? = null
    var link: String? = null
    var title: WpRenderedText? = null
    var content: WpRenderedText? = null
    // Bit 0 stands for id and bits 1 to 4 for slug, link, title and content; starting at -1 all
    // bits are set, and each branch clears the bit of the field it read.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null for id throws unexpectedNull, an absent id throws missingProperty later, and
        // a repeated key overwrites the earlier value.
        0 -> {
          // id
          id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        }
        1 -> {
          // slug
          slug = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("slug", "slug",
              reader)
          mask0 = mask0 and 2.inv()
        }
        2 -> {
          // link
          link = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("link", "link",
              reader)
          mask0 = mask0 and 4.inv()
        }
        3 -> {
          // title
          title = wpRenderedTextAdapter.fromJson(reader) ?: throw Util.unexpectedNull("title",
              "title", reader)
          mask0 = mask0 and 8.inv()
        }
        4 -> {
          // content
          content = wpRenderedTextAdapter.fromJson(reader) ?: throw Util.unexpectedNull("content",
              "content", reader)
          mask0 = mask0 and 16.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Worked: 0xffffffff with the 2, 4, 8 and 16 bits cleared is 0xffffffe1, so this holds only
    // when all four fields appeared and the !! calls cannot fail.
    if (mask0 == 0xffffffe1.toInt()) {
      // All parameters with defaults are set.
      return WpPageDto(id ?: throw Util.missingProperty("id", "id", reader), slug!!, link!!, title!!,
          content!!)
    }

    // Reflectively invoke the synthetic defaults constructor, using a cached reflective reference
    val localConstructor: Constructor<WpPageDto> = this.constructorRef ?:
        WpPageDto::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
        String::class.java, String::class.java, WpRenderedText::class.java,
        WpRenderedText::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
            .also { this.constructorRef = it }
    // If only content was absent, mask0 is 0xfffffff1 with the 16 bit still set, which by Kotlin's
    // default-argument convention makes this constructor use content's default; the final null
    // fills the marker parameter.
    return localConstructor.newInstance(
        id ?: throw Util.missingProperty("id", "id", reader),
        slug, 
        link, 
        title, 
        content, 
        mask0, 
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: WpPageDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Every field is written, defaults included, so reading this output back takes the direct
    // constructor path.
    writer.beginObject()
    writer.name("id")
    intAdapter.toJson(writer, value_.id)
    writer.name("slug")
    stringAdapter.toJson(writer, value_.slug)
    writer.name("link")
    stringAdapter.toJson(writer, value_.link)
    writer.name("title")
    wpRenderedTextAdapter.toJson(writer, value_.title)
    writer.name("content")
    wpRenderedTextAdapter.toJson(writer, value_.content)
    writer.endObject()
  }
}
