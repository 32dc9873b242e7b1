/*
 * Maps a JSON object to a StoryLoader.Story and back, with four required fields: an id, a name, an
 * order number and a cover string. fromJson fills nullable locals while it scans the keys. It then
 * builds the Story, or throws if any key is absent or null.
 */
package com.mivotor.hiddenobjects.data.repo

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class StoryLoader_StoryJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<StoryLoader.Story>() {
  /**
   * The indices 0 to 3 of these names must match the branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "orderNumber",
      "cover")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "orderNumber")

  public override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("StoryLoader.Story").append(')') }

  public override fun fromJson(reader: JsonReader): StoryLoader.Story {
    var id: Long? = null
    var name: String? = null
    var orderNumber: Int? = null
    var cover: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Unknown keys return -1 and are skipped, and a duplicated key keeps its last value.
      when (reader.selectName(options)) {
        // A literal null such as "id": null is rejected at once instead of being treated as
        // missing.
        0 -> id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        1 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
            reader)
        2 -> orderNumber = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("orderNumber",
            "orderNumber", reader)
        3 -> cover = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("cover", "cover",
            reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The first absent key in argument order determines the error, so JSON containing only "name"
    // reports id as missing.
    return StoryLoader.Story(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        name = name ?: throw Util.missingProperty("name", "name", reader),
        orderNumber = orderNumber ?: throw Util.missingProperty("orderNumber", "orderNumber",
            reader),
        cover = cover ?: throw Util.missingProperty("cover", "cover", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value: StoryLoader.Story?) {
    // Writing null needs the nullSafe() wrapper.
    if (value == null) {
      throw NullPointerException("value was null; wrap this adapter in nullSafe() to write nulls")
    }
    // Emits id, name, orderNumber and cover in that order, which fromJson can read back.
    writer.beginObject()
    writer.name("id")
    longAdapter.toJson(writer, value.id)
    writer.name("name")
    stringAdapter.toJson(writer, value.name)
    writer.name("orderNumber")
    intAdapter.toJson(writer, value.orderNumber)
    writer.name("cover")
    stringAdapter.toJson(writer, value.cover)
    writer.endObject()
  }

}
