/*
 * Wraps a single phone string as one object with a phone field.
 */
package com.elnora.fslp.data

data class PhoneBody(val phone: String)
