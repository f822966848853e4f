/*
 * Converts WpCategoryDto to and from a JSON object. fromJson matches each key against a fixed name
 * table, decodes values through one shared Int adapter and one shared String adapter, and skips
 * unknown keys. A bitmask records which defaulted fields appeared, which decides between the plain
 * constructor and a cached reflective defaults constructor. toJson always writes all seven keys in
 * declaration order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class WpCategoryDtoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<WpCategoryDto>() {
  /**
   * selectName returns a position in this list, and the when branches in fromJson depend on that
   * order, so reordering names means renumbering the cases.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "count", "description",
      "link", "name", "slug", "parent")

  /**
   * One Int adapter is shared by id, count and parent.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "id")

  /**
   * One String adapter is shared by description, link, name and slug.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "description")

  /**
   * Filled on the first object that lacks a defaulted key; concurrent first calls may each look it
   * up and store it, and later calls reuse whatever was stored.
   */
  @Volatile
  private var constructorRef: Constructor<WpCategoryDto>? = null

  public override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("WpCategoryDto").append(')')
  }

  /**
   * A JSON null for any known key throws, and a missing id throws after the whole object is read.
   */
  public override fun fromJson(reader: JsonReader): WpCategoryDto {
    var id: Int? = null
    var count: Int? = 0
    var description: String? = null
    var link: String? = null
    var name: String? = null
    var slug: String? = null
    var parent: Int? = 0
    // All bits start set; each defaulted field clears its own bit when read, and bit n matches
    // constructor parameter n, so count is bit 1 and parent is bit 6.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // Returns the key's index in options, or -1 when the name is not listed there.
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // The value must be skipped as well as the name, or the next hasNext and selectName
          // would land on the value.
          reader.skipValue()
        }
        0 -> {
          // id has no default and so no mask bit; only its non-null value is recorded here.
          id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        }
        // Clears bit 1 (0xfffffffd). A repeated key clears the same bit again, and the later value
        // wins.
        1 -> {
          count = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("count", "count",
              reader)
          // $mask is inverted
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          description = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("description",
              "description", reader)
          // $mask is inverted
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          link = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("link", "link", reader)
          // $mask is inverted
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name", reader)
          // $mask is inverted
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          slug = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("slug", "slug", reader)
          // $mask is inverted
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          parent = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("parent", "parent",
              reader)
          // $mask is inverted
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        else -> {}
      }
    }
    reader.endObject()
    // Example: with all six defaulted keys present, bits 1 to 6 are cleared, so -1 and not 0x7e
    // equals 0xffffff81; bit 0 stays set because id never clears it. Any missing defaulted key
    // leaves its bit set and takes the else branch.
    if (mask0 == 0xffffff81.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return WpCategoryDto(
          id = id ?: throw Util.missingProperty("id", "id", reader),
          count = count!!,
          description = description!!,
          link = link!!,
          name = name!!,
          slug = slug!!,
          parent = parent!!)
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      var localConstructor: Constructor<WpCategoryDto>? = constructorRef
      if (localConstructor == null) {
        // The parameter list must match the data class order exactly: seven fields, then the int
        // mask, then the marker type.
        localConstructor = WpCategoryDto::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType, String::class.java, String::class.java, String::class.java,
            String::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER)
        this.constructorRef = localConstructor
      }
      // Still-set mask bits make the constructor use the declared default for those parameters, so
      // the placeholder values passed for them are ignored.
      return localConstructor.newInstance(
          id ?: throw Util.missingProperty("id", "id", reader),
          count,
          description,
          link,
          name,
          slug,
          parent,
          mask0,
          null
      )
    }
  }

  /**
   * Every field is written, including those still at their defaults.
   */
  public override fun toJson(writer: JsonWriter, value_: WpCategoryDto?) {
    if (value_ == null) {
      // A null top-level value is rejected here rather than written as JSON null.
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    intAdapter.toJson(writer, value_.id)
    writer.name("count")
    intAdapter.toJson(writer, value_.count)
    writer.name("description")
    stringAdapter.toJson(writer, value_.description)
    writer.name("link")
    stringAdapter.toJson(writer, value_.link)
    writer.name("name")
    stringAdapter.toJson(writer, value_.name)
    writer.name("slug")
    stringAdapter.toJson(writer, value_.slug)
    writer.name("parent")
    intAdapter.toJson(writer, value_.parent)
    writer.endObject()
  }
}
