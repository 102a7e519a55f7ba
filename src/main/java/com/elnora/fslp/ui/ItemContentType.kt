package com.elnora.fslp.ui

public class ItemContentType(
	private val contentType: Function1<Any, Any?>,
	private val items: List<Any>
) : Function1<Int, Any?> {
	public override operator fun invoke(i: Int): Any? {
		// Looks up the item at i and returns its content type.
		return contentType(items[i])
	}
}
