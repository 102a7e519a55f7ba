package com.elnora.fslp.data

/* ---- VR ---- */
data class VrScanBody(val line: String, val id: String, val phone: String)
