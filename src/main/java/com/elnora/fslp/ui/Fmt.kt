/*
 * Turns raw amounts, areas, image paths and codes into display strings; only img reads outside
 * state (Store.baseUrl).
 */
package com.elnora.fslp.ui

import com.elnora.fslp.data.Store

/** 金额/面积/图片等展示规范化。 */
object Fmt {
    fun wan(yuan: Long): String {
        val v = yuan / 10000.0
        // From 100 万 up the value is truncated: 1,234,567 gives "123 万". Below that it keeps one
        // decimal: 56,000 gives "5.6 万".
        return if (v >= 100) "${v.toInt()} 万" else "%.1f 万".format(v)
    }
    fun money(yuan: Long): String = "%,d".format(yuan) + " 元"
    fun round(area: Double): Int = Math.round(area).toInt()
    fun img(path: String): String =
        if (path.startsWith("http")) path else Store.baseUrl.trimEnd('/') + path
    fun lineName(line: String): String = when (line) {
        "sale" -> "直售"; "rent" -> "直租"; else -> "商业"
    }
    fun bizKind(k: String?): String = when (k) {
        "office" -> "写字楼"; "shop" -> "商铺"; "apart" -> "公寓"
        "farm" -> "宅基地农房"; "yard" -> "民宿整院"
        else -> "商业"
    }
    /**
     * Returns null when rooms ≤ 0; rooms 8, halls 2 gives "7室+2厅".
     */
    fun layout(rooms: Int, halls: Int = 0, baths: Int = 0): String? =
        if (rooms <= 0) null else buildString {
            append(if (rooms >= 7) "7室+" else "${rooms}室")
            if (halls > 0) append("${halls}厅"); if (baths > 0) append("${baths}卫")
        }
}
