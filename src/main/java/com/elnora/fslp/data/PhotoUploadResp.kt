package com.elnora.fslp.data

import com.google.gson.annotations.JsonAdapter

/** 照片上传返回。 */
data class PhotoUploadResp(
    val ok: Boolean = false,
    val added: Int = 0,
    @JsonAdapter(PhotosAdapter::class, nullSafe = false) val photos: List<String> = emptyList(),
    val error: String? = null,
)
