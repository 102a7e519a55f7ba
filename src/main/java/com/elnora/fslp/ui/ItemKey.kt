package com.elnora.fslp.ui

public class ItemKey(private val key: Function1<Any, Any>, private val items: List<Any>) : Function1<Int, Any> {
	public override operator fun invoke(i: Int): Any {
		// i must be a valid index of items, otherwise get throws.
		return key(items[i])
	}
}
