/*
 * Gson type adapters that send church and hobby lists to the server as bare ids and accept either
 * full objects or ids back. Each subclass passes its class, a getter for the id and a constructor
 * that builds an item from an id.
 */
package nl.dalvemex.android.data.http

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import nl.dalvemex.android.data.model.Church
import nl.dalvemex.android.data.model.Hobby

/**
 * Writes a list as the ids of its items, e.g. [1, 4]; reads a list of objects or of bare ids.
 */
abstract class IdListAdapter<T>(
    private val type: Class<T>,
    private val idOf: (T) -> Int?,
    private val fromId: (Int) -> T
) : TypeAdapter<MutableList<T>>() {
    /**
     * A plain Gson without this adapter reads whole items, so objects inside the list are parsed
     * field by field. It is created only when the first object, not a bare id, is read.
     */
    private val itemAdapter by lazy { Gson().getAdapter(type) }

    override fun write(out: JsonWriter, value: MutableList<T>?) {
        if (value == null) {
            out.nullValue()
            return
        }
        out.beginArray()
        // An item whose id is null is written as JSON null, e.g. [1, null].
        value.forEach { out.value(idOf(it)) }
        out.endArray()
    }

    override fun read(reader: JsonReader): MutableList<T>? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        val items = mutableListOf<T>()
        reader.beginArray()
        while (reader.hasNext()) {
            // A number becomes a stub with only its id set, e.g. 4 gives Church(4) with a null
            // name. Any other token is parsed as a whole object.
            items.add(if (reader.peek() == JsonToken.NUMBER) fromId(reader.nextInt()) else itemAdapter.read(reader))
        }
        reader.endArray()
        return items
    }
}

class ChurchListAdapter : IdListAdapter<Church>(Church::class.java, { it.id }, { Church(it) })

class HobbyListAdapter : IdListAdapter<Hobby>(Hobby::class.java, { it.id }, { Hobby(it) })
