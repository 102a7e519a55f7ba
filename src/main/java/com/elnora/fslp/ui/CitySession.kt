/*
 * Holds the app-wide selected city, open-city list, catalog groups and district/street lists as
 * Compose state, and mirrors each selection into Store so it persists. boot restores the cached
 * city, or else asks the API for one and falls back to a fixed default. It then applies the
 * bundled catalog and then the live catalog, marks ready, and loads districts. Streets load per
 * district on demand, and switching to a different city clears both lists.
 */
package com.elnora.fslp.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.elnora.fslp.data.GeoGroup
import com.elnora.fslp.data.Store

/** 全局城市选会话：持久化选择 + 开放城市 + 区街缓存。 */
object CitySession {
    /**
     * Setters are private, so outside code changes the city only through set.
     */
    var code by mutableStateOf(""); private set
    var name by mutableStateOf("选择城市"); private set
    var ready by mutableStateOf(false); private set
    var open by mutableStateOf(listOf("cd", "sz", "zz")); private set
    var groups by mutableStateOf(listOf<GeoGroup>()); private set
    var districts by mutableStateOf(listOf<String>()); private set
    var streets by mutableStateOf(listOf<String>()); private set

    /**
     * A city counts as opened only when it appears in open; with the default list, "sz" is opened
     * and "beijing" is not.
     */
    val opened: Boolean get() = code.isNotBlank() && open.contains(code)

    fun set(c: String, n: String) {
        if (c.isBlank()) return
        // Computed before code is overwritten, so reselecting the same city keeps the loaded
        // districts and streets.
        val changed = c != code
        code = c
        name = n.ifBlank { c }
        Store.city = code; Store.cityName = name
        if (changed) { districts = emptyList(); streets = emptyList() }
    }

    /** 启动：缓存城市 + 接口定位兜底 + 目录。 */
    suspend fun boot() {
        // Once boot has finished with a city, later calls return at once.
        if (ready && code.isNotBlank()) return
        val cached = Store.city
        if (cached.isNotBlank()) { code = cached; name = Store.cityName.ifBlank { cached } }
        else {
            try {
                val city = Store.api.geoCity()
                set(city.city, city.name.ifBlank { city.city })
            } catch (e: Exception) {
                set("beijing", "北京")
            }
        }
        // Apply the bundled catalog before the live one.
        Store.catalogFallback().let { fallback ->
            if (fallback.groups.isNotEmpty()) {
                groups = fallback.groups
                if (fallback.open.isNotEmpty()) open = fallback.open
                // The bundled catalog's name for the current city replaces the stored name.
                val named = fallback.cities.firstOrNull { it.code == code }
                if (named != null) { name = named.name; Store.cityName = named.name }
            }
        }
        try {
            val catalog = Store.api.geoCatalog()
            // Empty lists in the live catalog keep the current values.
            if (catalog.groups.isNotEmpty()) groups = catalog.groups
            if (catalog.open.isNotEmpty()) open = catalog.open
            // Applied after the bundled catalog, so the live name wins when both list the city.
            catalog.cities.firstOrNull { c -> c.code == code }?.let { c -> name = c.name; Store.cityName = c.name }
        } catch (e: Exception) {
        }
        // Set even when the live catalog call fails, since the bundled values are already applied.
        ready = true
        loadDistricts()
    }

    suspend fun loadDistricts() {
        if (code.isBlank()) return
        try {
            // Whether the fetch is empty or throws, only city "cd" gets a built-in district list;
            // other cities end up empty.
            districts = Store.api.geoDistricts(code).items.ifEmpty { cdFallback() }
        } catch (e: Exception) {
            districts = cdFallback()
        }
    }

    suspend fun loadStreets(district: String) {
        if (code.isBlank() || district.isBlank()) { streets = emptyList(); return }
        try {
            // The same endpoint, given a district, returns that district's streets.
            streets = Store.api.geoDistricts(code, district).items
        } catch (e: Exception) {
            streets = emptyList()
        }
    }

    private fun cdFallback(): List<String> = if (code == "cd") CD_DISTRICTS else emptyList()
}
