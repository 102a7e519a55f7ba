package com.elnora.fslp.ui

/**
 * Key function that returns null for every item, whatever it holds.
 */
private class NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
