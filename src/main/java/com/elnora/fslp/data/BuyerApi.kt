/*
 * Declares the suspend HTTP calls that Retrofit turns into buyer-side requests: deals and intents,
 * contracts and signing, the deal playbook, tour cancellation, account deletion, privacy,
 * notifications, favorites and reviews. Most calls take the Authorization header value as their
 * first argument and send it unchanged, so the caller must pass the complete header string.
 * Several reads are keyed by a phone query parameter. The playbook read and its three writes (act,
 * portrait, handover) all return PlaybookOut, so a screen can replace its playbook state with
 * whatever any of them returns.
 */
package com.elnora.fslp.data

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface BuyerApi {

    @GET("api/deal/today")
    suspend fun today(@Header("Authorization") bearer: String, @Query("phone") phone: String): TodayListOut

    @POST("api/deal/intent")
    suspend fun createIntent(@Header("Authorization") bearer: String, @Body body: IntentBody): IntentOut

    @POST("api/deal/intent/status")
    suspend fun intentStatus(@Header("Authorization") bearer: String, @Body body: IntentStatusBody): DealStatusResp

    @GET("api/deal/intents")
    suspend fun intents(@Header("Authorization") bearer: String, @Query("phone") phone: String): IntentsResp

    @POST("api/contract/from-intent")
    suspend fun contractFromIntent(@Header("Authorization") bearer: String, @Body body: FromIntentBody): FromIntentResp

    @POST("api/contract/sign")
    suspend fun contractSign(@Header("Authorization") bearer: String, @Body body: SignBody): SignResp

    @GET("api/contract/contracts")
    suspend fun contracts(@Header("Authorization") bearer: String, @Query("phone") phone: String): ContractsResp

    /**
     * The Kotlin defaults only fill in omitted arguments at the call site; Retrofit drops only
     * null query values, so intent_id, contract_id, loan_years and held_two are always sent in the
     * URL.
     */
    @GET("api/deal/playbook")
    suspend fun playbook(@Header("Authorization") bearer: String,
                         @Query("intent_id") intentId: Long = 0,
                         @Query("contract_id") contractId: Long = 0,
                         @Query("loan_years") loanYears: Int = 30,
                         @Query("held_two") heldTwo: String = ""): PlaybookOut

    @POST("api/deal/playbook/act")
    suspend fun playbookAct(@Header("Authorization") bearer: String, @Body body: PlaybookActBody): PlaybookOut

    @PUT("api/deal/portrait")
    suspend fun savePortrait(@Header("Authorization") bearer: String, @Body body: PortraitBody): PlaybookOut

    @PUT("api/deal/handover")
    suspend fun saveHandover(@Header("Authorization") bearer: String, @Body body: HandoverBody): PlaybookOut

    @POST("api/tourmgr/cancel")
    suspend fun cancelTour(@Header("Authorization") bearer: String, @Body body: TourCancelBody): TourCancelResp

    /**
     * Retrofit fills {cid} from the Long, and it URL-encodes path values such as the phone in
     * reviewOf.
     */
    @GET("api/contract/form/{cid}")
    suspend fun officialForm(@Header("Authorization") bearer: String, @Path("cid") cid: Long): OfficialFormOut

    @DELETE("api/account")
    suspend fun deleteAccount(@Header("Authorization") bearer: String): AccountDeleteResp

    /**
     * Sends no Authorization header; privacyConsent and reviewOf are the other calls without one.
     */
    @GET("api/privacy/policy")
    suspend fun privacyPolicy(): PrivacyPolicyResp

    @GET("api/notify/list")
    suspend fun notifyList(@Header("Authorization") bearer: String, @Query("phone") phone: String): NotifyListResp

    @POST("api/notify/read")
    suspend fun notifyRead(@Header("Authorization") bearer: String, @Body body: ReadBody): OkResp

    @POST("api/privacy/consent")
    suspend fun privacyConsent(@Body body: PrivacyConsentBody): OkResp

    @GET("api/me/favorite")
    suspend fun favorites(@Header("Authorization") bearer: String, @Query("phone") phone: String): FavoritesResp

    @POST("api/me/favorite/toggle")
    suspend fun favToggle(@Header("Authorization") bearer: String, @Body body: FavToggleBody): FavToggleResp

    @GET("api/me/favorite/has")
    suspend fun favHas(
        @Header("Authorization") bearer: String,
        @Query("phone") phone: String,
        @Query("line") line: String,
        @Query("listing_id") listingId: String,
    ): FavHasResp

    @GET("api/review/of/{phone}")
    suspend fun reviewOf(@Path("phone") phone: String): ReviewSummary
}
