/*
 * Reusable callback that adds one to refreshKey on each call, for example 0 to 1.
 */
package com.elnora.fslp.ui

import androidx.compose.runtime.MutableState

internal class RefreshAction(private val refreshKey: MutableState<Int>) : Function0<Unit> {
	public override operator fun invoke(): Unit {
		refreshKey.value = refreshKey.value + 1
	}
}
