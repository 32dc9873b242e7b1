/*
 * Converts a single JSON object into a LevelLoader.Level and back, with eight required fields: two
 * longs, one int and five strings. Parsing collects each field into a nullable local, then builds
 * the Level only after the whole object has been read. The three value adapters are resolved once
 * from the supplied Moshi and shared by every call. The longAdapter handles both ids and the
 * stringAdapter handles all five strings.
 */
package com.mivotor.hiddenobjects.data.repo

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class LevelLoader_LevelJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<LevelLoader.Level>() {
  /**
   * The position of each name here is the index that selectName returns, so reordering this list
   * would send values to the wrong branch in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "storyId", "name",
      "orderNumber", "hiddenImage", "answerImage", "hiddenObjects", "headerHiddenObjects")

  /**
   * The "id" argument only labels this adapter; the same instance also reads and writes storyId.
   */
  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "orderNumber")

  public override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("LevelLoader.Level").append(')') }

  public override fun fromJson(reader: JsonReader): LevelLoader.Level {
    // Each local stays null until its key is read, which lets an absent key be told apart from one
    // that was parsed.
    var id: Long? = null
    var storyId: Long? = null
    var name: String? = null
    var orderNumber: Int? = null
    var hiddenImage: String? = null
    var answerImage: String? = null
    var hiddenObjects: String? = null
    var headerHiddenObjects: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the index of a known name or -1 for any other name; a repeated key
      // simply overwrites the earlier value.
      when (reader.selectName(options)) {
        // An explicit JSON null fails here with unexpectedNull, while a key that never appears
        // fails later with missingProperty.
        0 -> id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        1 -> storyId = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("storyId",
            "storyId", reader)
        2 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
            reader)
        3 -> orderNumber = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("orderNumber",
            "orderNumber", reader)
        4 -> hiddenImage = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("hiddenImage",
            "hiddenImage", reader)
        5 -> answerImage = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("answerImage",
            "answerImage", reader)
        6 -> hiddenObjects = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("hiddenObjects",
            "hiddenObjects", reader)
        7 -> headerHiddenObjects = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("headerHiddenObjects", "headerHiddenObjects", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue consumes a whole nested object or array too, so extra fields of any shape
          // are ignored.
          reader.skipValue()
        }
      }
    }
    // The object is closed before construction, so the reader sits past the closing brace even
    // when a missing-field error follows.
    reader.endObject()
    // Required fields are checked in argument order, so if both name and hiddenImage are absent
    // the error names only name.
    return LevelLoader.Level(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        storyId = storyId ?: throw Util.missingProperty("storyId", "storyId", reader),
        name = name ?: throw Util.missingProperty("name", "name", reader),
        orderNumber = orderNumber ?: throw Util.missingProperty("orderNumber", "orderNumber",
            reader),
        hiddenImage = hiddenImage ?: throw Util.missingProperty("hiddenImage", "hiddenImage",
            reader),
        answerImage = answerImage ?: throw Util.missingProperty("answerImage", "answerImage",
            reader),
        hiddenObjects = hiddenObjects ?: throw Util.missingProperty("hiddenObjects",
            "hiddenObjects", reader),
        headerHiddenObjects = headerHiddenObjects ?: throw
            Util.missingProperty("headerHiddenObjects", "headerHiddenObjects", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value: LevelLoader.Level?) {
    // Nulls are refused here and must be handled by a nullSafe() wrapper.
    if (value == null) {
      throw NullPointerException("value was null; wrap this adapter in nullSafe() to write nulls")
    }
    // Writes all eight keys in a fixed order; fromJson accepts them in any order.
    writer.beginObject()
    writer.name("id")
    longAdapter.toJson(writer, value.id)
    writer.name("storyId")
    longAdapter.toJson(writer, value.storyId)
    writer.name("name")
    stringAdapter.toJson(writer, value.name)
    writer.name("orderNumber")
    intAdapter.toJson(writer, value.orderNumber)
    writer.name("hiddenImage")
    stringAdapter.toJson(writer, value.hiddenImage)
    writer.name("answerImage")
    stringAdapter.toJson(writer, value.answerImage)
    writer.name("hiddenObjects")
    stringAdapter.toJson(writer, value.hiddenObjects)
    writer.name("headerHiddenObjects")
    stringAdapter.toJson(writer, value.headerHiddenObjects)
    writer.endObject()
  }

}
