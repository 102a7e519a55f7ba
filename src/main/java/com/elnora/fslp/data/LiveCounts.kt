/*
 * Three integer counts, sale, rent and biz, each defaulting to zero.
 */
package com.elnora.fslp.data

data class LiveCounts(val sale: Int = 0, val rent: Int = 0, val biz: Int = 0)
