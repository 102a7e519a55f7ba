package com.elnora.fslp.ui

/** 媒资类型：照片 / 环境图 / VR。 */
enum class ListingMediaKind { PHOTO, ENV, VR }
