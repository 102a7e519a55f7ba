package com.elnora.fslp.data

/** 城市目录:
 * groups = [{province, cities:[{code,name}]}] 按省分组,城市在内;
 * open = 已开放的城市 code 列表;
 * cities = 扁平城市列表(code,name);
 * default = code。 */
data class GeoCatalog(
    val open: List<String> = emptyList(),
    val default: String = "beijing",
    val groups: List<GeoGroup> = emptyList(),
    val cities: List<GeoCityItem> = emptyList(),
)
