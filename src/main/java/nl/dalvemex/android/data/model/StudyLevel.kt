package nl.dalvemex.android.data.model

class StudyLevel {
    var id: Int? = null

    var name: String? = null

    companion object {
        /**
         * Cached list of all study levels, empty until loaded.
         */
        var levels: MutableList<StudyLevel> = mutableListOf()
    }
}
