/*
 * Wraps a list of Listing values that defaults to empty, so callers always get a non-null list.
 */
package com.elnora.fslp.data

data class BizPage(val list: List<Listing> = emptyList())
