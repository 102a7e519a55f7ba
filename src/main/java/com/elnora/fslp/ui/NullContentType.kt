package com.elnora.fslp.ui

// Default content type for lazy list items: every item gets null.
public object NullContentType : Function1<Any?, Void?> {
	/**
	 * The value is ignored, so every item shares one content type.
	 */
	public override operator fun invoke(value: Any?): Void? {
		return null
	}
}
