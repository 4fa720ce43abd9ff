package iinterface

/**
 * Gives access to the tags of one call's request.
 */
interface ITagProvider {
    /**
     * The class is both the tag's key and its result type; null is possible.
     */
    fun <T> getTag(type: Class<out T>): T?
}
