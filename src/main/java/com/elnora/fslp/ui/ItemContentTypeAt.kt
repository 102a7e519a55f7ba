package com.elnora.fslp.ui

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<@ParameterName(name = "index") Int, Any?> {
    /**
     * The index must be within items, or get throws before contentType runs.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items.get(index))
}
