package com.elnora.fslp.update

/** 一条可用更新的信息。 */
data class UpdateInfo(
    val versionName: String,
    val note: String,
    val apkUrl: String,
)
