package com.elnora.fslp.data

// 文案辅写响应
data class AiCopyResp(val title: String? = null, val body: String? = null, val tags: List<String> = emptyList(), val wechat: String? = null, val model: String? = null, val error: String? = null, val hint: String? = null)
