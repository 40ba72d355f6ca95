/*
 * Declares an empty model class with no properties or methods.
 */
package nl.dalvemex.android.data.model

class HobbyCandidate
