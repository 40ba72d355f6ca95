package nl.dalvemex.android.data.model

/**
 * Equal by value, so churches from the user's profile match those in the picker list.
 */
data class Church(var id: Int? = null, var name: String? = null) {
    companion object {
        /**
         * Cached list of all churches, empty until loaded.
         */
        var churches: MutableList<Church> = mutableListOf()
    }
}
