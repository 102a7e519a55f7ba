package com.elnora.fslp.ui

private class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<@ParameterName(name = "index") Int, Any> {
    /**
     * The index must be within items, or get throws before the key runs.
     */
    override fun invoke(index: Int): Any = key.invoke(items.get(index))
}
