package app.base

object TextHelper {
    fun isEmpty(text: CharSequence?): Boolean {
        return text == null || text.isEmpty()
    }
}
