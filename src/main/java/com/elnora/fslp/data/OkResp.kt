/*
 * Carries a single ok flag, which is false unless set.
 */
package com.elnora.fslp.data

data class OkResp(val ok: Boolean = false)
