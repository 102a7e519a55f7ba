package com.elnora.fslp.data

/** 城市项(code + 展示名)。 */
data class GeoCityItem(val code: String = "", val name: String = "")
