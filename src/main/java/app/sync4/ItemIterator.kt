/*
 * Walks a list forward once; calling next past the end throws.
 */
package app.sync4

class ItemIterator(private val items: List<Any>,private var cursorPosition:Int=0) {
    fun hasNext(): Boolean {
        return cursorPosition < items.size
    }
    fun next():Any{
        return items.get(cursorPosition++)
    }

}
