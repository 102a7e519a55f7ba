/*
 * Keeps settings and session data in one private SharedPreferences file and builds Retrofit
 * clients from the stored base URL. init must run before anything else, because every read and
 * write goes through the context it stores. Changing baseUrl drops the cached clients. api
 * rebuilds FslpApi and BuyerApi from one shared Retrofit whenever the stored base differs from the
 * cached one, and buyerApi calls api first so that its client exists.
 */
package com.elnora.fslp.data

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** 把地址、token 存本地；并提供 Retrofit 接口客户端。 */
object Store {
    const val DEFAULT_BASE = "https://api.example/"
    private const val PREFS = "fslp"
    private const val K_BASE = "base_url"
    private const val K_TOKEN = "token"
    private const val K_PHONE = "phone"
    private const val K_CITY = "city"
    private const val K_CITY_NAME = "city_name"
    private const val K_PRIVACY = "privacy_agreed"
    private const val K_PUB_DRAFT = "publish_draft"

    @SuppressLint("StaticFieldLeak")
    private lateinit var appCtx: Context
    /**
     * Stores the application context, not the caller's, so this object holds no reference to a
     * shorter-lived context.
     */
    fun init(ctx: Context) { appCtx = ctx.applicationContext }
    /**
     * Fetched on each call; if init has not run, the lateinit access throws.
     */
    private fun prefs() = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    var baseUrl: String
        get() = prefs().getString(K_BASE, null) ?: DEFAULT_BASE
        set(v) {
            var s = v.trim(); if (!s.endsWith("/")) s += "/"
            if (!s.startsWith("http")) s = "https://$s"
            prefs().edit().putString(K_BASE, s).apply()
            // api also compares cachedBase, so clearing here only forces the rebuild to happen
            // sooner.
            cachedApi = null  // 换地址后重建客户端
            cachedBuyerApi = null
        }

    var token: String?
        get() = prefs().getString(K_TOKEN, null)
        set(v) { prefs().edit().putString(K_TOKEN, v).apply() }

    var phone: String?
        get() = prefs().getString(K_PHONE, null)
        set(v) { prefs().edit().putString(K_PHONE, v).apply() }

    /**
     * putString with null removes each key, so afterwards bearer() returns "".
     */
    fun logout() { token = null; phone = null }

    var city: String
        get() = prefs().getString(K_CITY, "") ?: ""
        set(v) { prefs().edit().putString(K_CITY, v).apply() }

    var cityName: String
        get() = prefs().getString(K_CITY_NAME, "") ?: ""
        set(v) { prefs().edit().putString(K_CITY_NAME, v).apply() }

    /** 已同意的隐私版本号。 */
    var privacyAgreedVersion: String?
        get() = prefs().getString(K_PRIVACY, null)
        set(v) { prefs().edit().putString(K_PRIVACY, v).apply() }

    /**
     * Empty when there is no token; otherwise e.g. "Bearer abc".
     */
    fun bearer(): String = token?.let { "Bearer $it" } ?: ""

    /** 发布草稿 JSON；null=无草稿，空白则清除。 */
    var publishDraftJson: String?
        get() = prefs().getString(K_PUB_DRAFT, null)
        set(v) {
            // Whitespace-only text counts as blank and removes the key rather than being stored.
            prefs().edit().apply { if (v.isNullOrBlank()) remove(K_PUB_DRAFT) else putString(K_PUB_DRAFT, v) }.apply()
        }

    /** 内置兜底目录（geo-catalog.json）；读取或解析失败时返回空目录。 */
    fun catalogFallback(): GeoCatalog = try {
        val json = appCtx.assets.open("geo-catalog.json").bufferedReader().use { it.readText() }
        // Gson returns null for an empty file; !! turns that into an exception, so the caller gets
        // an empty GeoCatalog.
        Gson().fromJson(json, GeoCatalog::class.java)!!
    } catch (e: Exception) {
        GeoCatalog()
    }

    private var cachedApi: FslpApi? = null
    private var cachedBuyerApi: BuyerApi? = null
    /**
     * The base both cached clients were built for, checked against baseUrl on each api access.
     */
    private var cachedBase: String? = null

    /** 按当前地址缓存的接口客户端；地址变了就重建。 */
    val api: FslpApi
        get() {
            // Read from preferences each time, so a value set elsewhere takes effect on the next
            // access.
            val base = baseUrl
            if (cachedApi != null && cachedBase == base) return cachedApi!!
            val r = buildRetrofit(base)
            // Replacing both clients together keeps them on the same base.
            cachedApi = r.create(FslpApi::class.java); cachedBuyerApi = r.create(BuyerApi::class.java); cachedBase = base
            return cachedApi!!
        }

    /** 买家接口客户端（与 api 同一次构建）。 */
    val buyerApi: BuyerApi
        get() { api; return cachedBuyerApi!! }

    /** 构建 Retrofit，供 FslpApi 与 BuyerApi 共用。 */
    private fun buildRetrofit(base: String): Retrofit {
        // The short connect timeout fails fast on an unreachable host; the longer read and write
        // timeouts give slow transfers time.
        val client = OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .writeTimeout(45, TimeUnit.SECONDS)
            .build()
        return Retrofit.Builder().baseUrl(base).client(client)
            .addConverterFactory(GsonConverterFactory.create()).build()
    }
}
