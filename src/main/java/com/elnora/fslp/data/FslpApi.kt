/*
 * Declares the HTTP endpoints the app calls as a Retrofit interface whose suspend functions must
 * run inside a coroutine. Each call returns a converted response object or list. Endpoints that
 * need a session take the Authorization header value as a parameter, so callers pass it on every
 * call. Several paths take the listing line as a {line} segment, so one endpoint shape serves
 * different lines. Three multipart uploads send file parts, with line, id and phone as query
 * parameters.
 */
package com.elnora.fslp.data

import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Paths are relative and resolve against the Retrofit base URL; appLatest reads a JSON file
 * outside the api/ prefix.
 */
interface FslpApi {
    /**
     * Retrofit leaves null query parameters out of the URL, so only city is always sent; for
     * example, rentListings(c, rooms = 2) sends just city and rooms.
     */
    @GET("api/rent/listings")
    suspend fun rentListings(
        @Query("city") city: String,
        @Query("district") district: String? = null,
        @Query("street") street: String? = null,
        @Query("rent_low") rentLow: Long? = null,
        @Query("rent_high") rentHigh: Long? = null,
        @Query("rooms") rooms: Int? = null,
        @Query("sort") sort: String? = null,
    ): List<Listing>

    /**
     * Same filter pattern as rentListings, bounded by budget_low and budget_high instead of rent;
     * null bounds are dropped from the URL.
     */
    @GET("api/sale/listings")
    suspend fun saleListings(
        @Query("city") city: String,
        @Query("district") district: String? = null,
        @Query("street") street: String? = null,
        @Query("budget_low") budgetLow: Long? = null,
        @Query("budget_high") budgetHigh: Long? = null,
        @Query("rooms") rooms: Int? = null,
        @Query("sort") sort: String? = null,
    ): List<Listing>

    @GET("api/geo/catalog")
    suspend fun geoCatalog(): GeoCatalog

    @GET("api/geo/city")
    suspend fun geoCity(): GeoCity

    /**
     * With district left null, only city goes into the query string.
     */
    @GET("api/geo/districts")
    suspend fun geoDistricts(
        @Query("city") city: String,
        @Query("district") district: String? = null,
    ): GeoDistricts

    /**
     * Returns a BizPage rather than a list; kind, mode, district and street are each dropped from
     * the query when null.
     */
    @GET("api/biz/listings")
    suspend fun bizListings(
        @Query("city") city: String, @Query("kind") kind: String? = null,
        @Query("mode") mode: String? = null, @Query("district") district: String? = null,
        @Query("street") street: String? = null,
    ): BizPage

    /**
     * bearer is sent verbatim as the Authorization header; nothing is added to it here.
     */
    @POST("api/biz/publish")
    suspend fun bizPublish(@Header("Authorization") bearer: String,
                           @Body body: BizPublishBody): BizPublishResp

    /**
     * line fills the first path segment and lid the second; Retrofit URL-encodes both, so a slash
     * inside lid does not add a path level.
     */
    @GET("api/{line}/listings/{lid}")
    suspend fun listingDetail(@Path("line") line: String, @Path("lid") lid: String): ListingDetail

    // ── 带看 ─────────────────────────────────────────────────────────
    @GET("api/{line}/tours/slots")
    suspend fun tourSlots(@Path("line") line: String): SlotsResp

    /**
     * Needs all three of a path segment, an Authorization header and a JSON body.
     */
    @POST("api/{line}/tours")
    suspend fun bookTour(
        @Path("line") line: String,
        @Header("Authorization") bearer: String,
        @Body body: TourBody,
    ): TourOut

    /**
     * Takes no Authorization header, unlike most POST endpoints in this interface.
     */
    @POST("api/ai/copy")
    suspend fun aiCopy(@Body body: AiCopyBody): AiCopyResp

    // ── 城市：站点信息 / 需求 / 就近 ─────────────────────────────────────
    @GET("api/site/info")
    suspend fun siteInfo(): SiteInfo

    @GET("api/city/demand")
    suspend fun cityDemand(@Query("city") city: String): CityDemand

    @GET("api/city/nearby")
    suspend fun cityNearby(@Query("city") city: String): CityNearby

    /**
     * Authenticated, and returns a CityDemand, the same type cityDemand reads.
     */
    @POST("api/city/notify")
    suspend fun cityNotify(@Header("Authorization") bearer: String,
                           @Body body: CityNotifyBody): CityDemand

    // ── 发布页参考价 ───────────────────────────────────────────────────
    @GET("api/publish/ref-price")
    suspend fun refPrice(
        @Query("line") line: String,
        @Query("city") city: String,
        @Query("community") community: String = "",
        @Query("district") district: String = "",
    ): RefPrice

    // ── 环境图上传 ─────────────────────────────────────────────────────
    @Multipart
    @POST("api/env/upload")
    suspend fun uploadEnv(@Header("Authorization") bearer: String,
                          @Query("line") line: String, @Query("id") id: String,
                          @Query("phone") phone: String,
                          @Part files: List<MultipartBody.Part>): PhotoUploadResp

    // ── VR 全景 ────────────────────────────────────────────────────────
    @GET("api/vr/status")
    suspend fun vrStatus(@Query("line") line: String, @Query("id") id: String): VrStatus

    /**
     * Each element of files becomes one part of the multipart body, while line, id and phone
     * travel in the query string; the reply is a VrStatus, as with vrStatus.
     */
    @Multipart
    @POST("api/vr/upload")
    suspend fun uploadVr(@Header("Authorization") bearer: String,
                         @Query("line") line: String, @Query("id") id: String,
                         @Query("phone") phone: String,
                         @Part files: List<MultipartBody.Part>): VrStatus

    // ── 站点实时计数 ───────────────────────────────────────────────────
    @GET("api/stats/live")
    suspend fun liveStats(@Query("city") city: String): LiveStats

    // ── 业主房源：列表 / 状态 / 价格 / bump ─────────────────────────────
    @GET("api/owner/listings")
    suspend fun ownerListings(@Header("Authorization") bearer: String,
                              @Query("phone") phone: String): OwnerListingsResp

    /**
     * ownerStatus, ownerPrice and bump all return OwnerActionResp, so one handler can read any of
     * their results.
     */
    @POST("api/owner/status")
    suspend fun ownerStatus(@Header("Authorization") bearer: String,
                            @Body body: OwnerStatusBody): OwnerActionResp

    @POST("api/owner/price")
    suspend fun ownerPrice(@Header("Authorization") bearer: String,
                           @Body body: OwnerPriceBody): OwnerActionResp

    /**
     * Authenticated like the owner calls, with a BumpBody as the JSON body.
     */
    @POST("api/bump")
    suspend fun bump(@Header("Authorization") bearer: String,
                     @Body body: BumpBody): OwnerActionResp

    // ── 主页编辑 ───────────────────────────────────────────────────────
    @GET("api/profile")
    suspend fun profile(@Header("Authorization") bearer: String): PartyProfile

    /**
     * PUT to the same path that profile reads, returning a PartyProfile of the same type.
     */
    @PUT("api/profile")
    suspend fun saveProfile(@Header("Authorization") bearer: String,
                            @Body body: PartyProfileBody): PartyProfile

    // ── 发布 ───────────────────────────────────────────────────────────
    @POST("api/publish")
    suspend fun publish(@Header("Authorization") bearer: String,
                        @Body body: PublishBody): PublishResp

    /**
     * Same shape as uploadEnv under a different path; files may hold several parts in one request.
     */
    @Multipart
    @POST("api/photo/upload")
    suspend fun uploadPhotos(@Header("Authorization") bearer: String,
                             @Query("line") line: String, @Query("id") id: String,
                             @Query("phone") phone: String,
                             @Part files: List<MultipartBody.Part>): PhotoUploadResp

    // ── 最新版本（检查更新用）──────────────────────────────────────────
    @GET("downloads/app-latest.json")
    suspend fun appLatest(): AppLatest

    // ── 鉴权（手机验证码登录）──────────────────────────────────────────
    @POST("api/auth/code")
    suspend fun sendCode(@Body body: PhoneBody): CodeResp

    /**
     * Takes no Authorization header, like sendCode.
     */
    @POST("api/auth/verify")
    suspend fun verify(@Body body: VerifyBody): VerifyResp

    /**
     * logout and me both need the bearer header plus phone as a query parameter.
     */
    @POST("api/auth/logout")
    suspend fun logout(@Header("Authorization") bearer: String,
                       @Query("phone") phone: String): OkResp

    @GET("api/me")
    suspend fun me(@Header("Authorization") bearer: String,
                   @Query("phone") phone: String): MeResp

    /**
     * Takes a VrScanBody instead of file parts and answers with VrStatus, like the other two VR
     * calls.
     */
    @POST("api/vr/scan")
    suspend fun vrScan(@Header("Authorization") bearer: String,
                       @Body body: VrScanBody): VrStatus
}
