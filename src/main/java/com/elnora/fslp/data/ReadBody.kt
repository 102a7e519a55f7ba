/*
 * Carries one phone string, which has no default and must be given.
 */
package com.elnora.fslp.data

data class ReadBody(val phone: String)
