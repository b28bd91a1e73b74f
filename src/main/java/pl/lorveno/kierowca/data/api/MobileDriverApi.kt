/*
 * Declares the backend's driver endpoints as a Retrofit interface. ApiFactory.mobileDriverApi
 * builds the implementation, resolves each relative path against its base URL, adds the
 * app-version header and converts JSON to and from the model types with Gson. Every method
 * suspends, so callers run them from coroutines, and a non-2xx reply is thrown as an HttpException
 * rather than returned. The two OTP calls are the only ones without an Authorization header. Every
 * other call takes that header's value from the caller on each call, and the interface keeps no
 * session state of its own.
 */
package pl.lorveno.kierowca.data.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import pl.lorveno.kierowca.data.model.AcknowledgeTachographReminderBody
import pl.lorveno.kierowca.data.model.AcknowledgeTachographReminderResponse
import pl.lorveno.kierowca.data.model.BootstrapResponse
import pl.lorveno.kierowca.data.model.BroadcastAuthBody
import pl.lorveno.kierowca.data.model.BroadcastAuthResponse
import pl.lorveno.kierowca.data.model.CancelLeaveRequestBody
import pl.lorveno.kierowca.data.model.CompleteRouteResponse
import pl.lorveno.kierowca.data.model.CreateLeaveRequestBody
import pl.lorveno.kierowca.data.model.DispatchSheetUploadResponse
import pl.lorveno.kierowca.data.model.FinishRouteBody
import pl.lorveno.kierowca.data.model.LeaveCalendarResponse
import pl.lorveno.kierowca.data.model.LeaveDocumentListResponse
import pl.lorveno.kierowca.data.model.LeaveDocumentResponse
import pl.lorveno.kierowca.data.model.LeaveForecastBody
import pl.lorveno.kierowca.data.model.LeaveForecastResponse
import pl.lorveno.kierowca.data.model.LeaveRequestListResponse
import pl.lorveno.kierowca.data.model.LeaveRequestResponse
import pl.lorveno.kierowca.data.model.LeaveRequestTypesResponse
import pl.lorveno.kierowca.data.model.LeaveSummaryResponse
import pl.lorveno.kierowca.data.model.NotificationPreferencesBody
import pl.lorveno.kierowca.data.model.NotificationPreferencesDto
import pl.lorveno.kierowca.data.model.OtpResponse
import pl.lorveno.kierowca.data.model.PhotoUploadResponse
import pl.lorveno.kierowca.data.model.PushTokenBody
import pl.lorveno.kierowca.data.model.RealtimeStatusBody
import pl.lorveno.kierowca.data.model.RequestOtpBody
import pl.lorveno.kierowca.data.model.RouteActionResponse
import pl.lorveno.kierowca.data.model.RoutePointBatchBody
import pl.lorveno.kierowca.data.model.RoutePointsResponse
import pl.lorveno.kierowca.data.model.RouteResponse
import pl.lorveno.kierowca.data.model.StartRouteBody
import pl.lorveno.kierowca.data.model.SyncStateResponse
import pl.lorveno.kierowca.data.model.VerifyOtpBody
import pl.lorveno.kierowca.data.model.VerifyOtpResponse
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Paths have no leading slash, so Retrofit resolves them relative to the base URL and keeps its
 * "/api/" segment. A leading slash would resolve from the host root and drop that segment.
 */
interface MobileDriverApi {
    @POST("mobile/driver/auth/request-otp")
    suspend fun requestOtp(@Body body: RequestOtpBody): OtpResponse

    @POST("mobile/driver/auth/verify-otp")
    suspend fun verifyOtp(@Body body: VerifyOtpBody): VerifyOtpResponse

    @GET("mobile/driver/bootstrap")
    suspend fun bootstrap(
        @Header("Authorization") authorization: String,
        @Query("date") date: String?,
    ): BootstrapResponse

    /**
     * Retrofit URL-encodes routeId before placing it in the path, so an id containing "/" becomes
     * "%2F" and stays one path segment instead of adding segments.
     */
    @GET("mobile/driver/routes/{routeId}")
    suspend fun route(
        @Header("Authorization") authorization: String,
        @Path("routeId") routeId: String,
    ): RouteResponse

    /**
     * storePushToken here and deletePushToken below share one path and differ only by HTTP method.
     * Like the other calls that return Map<String, Boolean>, it yields whatever flags the JSON
     * object holds, keyed by the server's names.
     */
    @PUT("mobile/driver/push-token")
    suspend fun storePushToken(
        @Header("Authorization") authorization: String,
        @Body body: PushTokenBody,
    ): Map<String, Boolean>

    @POST("mobile/driver/auth/logout")
    suspend fun logout(
        @Header("Authorization") authorization: String,
    ): Map<String, Boolean>

    /**
     * The DELETE carries no body, so on this call the Authorization header is the only
     * caller-specific data sent.
     */
    @DELETE("mobile/driver/push-token")
    suspend fun deletePushToken(
        @Header("Authorization") authorization: String,
    ): Map<String, Boolean>

    @POST("mobile/driver/broadcasting/auth")
    suspend fun broadcastAuth(
        @Header("Authorization") authorization: String,
        @Body body: BroadcastAuthBody,
    ): BroadcastAuthResponse

    /**
     * Unlike bootstrap, date is required here. A null routeId drops only the routeId parameter
     * from the query string.
     */
    @GET("mobile/driver/sync-state")
    suspend fun syncState(
        @Header("Authorization") authorization: String,
        @Query("date") date: String,
        @Query("routeId") routeId: String?,
    ): SyncStateResponse

    /**
     * startRoute and finishRoute post a typed body to sibling paths under the same route and share
     * the RouteActionResponse reply type.
     */
    @POST("mobile/driver/routes/{routeId}/start")
    suspend fun startRoute(
        @Header("Authorization") authorization: String,
        @Path("routeId") routeId: String,
        @Body body: StartRouteBody,
    ): RouteActionResponse

    @POST("mobile/driver/routes/{routeId}/finish")
    suspend fun finishRoute(
        @Header("Authorization") authorization: String,
        @Path("routeId") routeId: String,
        @Body body: FinishRouteBody,
    ): RouteActionResponse

    @Multipart
    @POST("mobile/driver/routes/{routeId}/photos")
    suspend fun uploadPhoto(
        @Header("Authorization") authorization: String,
        @Header("Idempotency-Key") idempotencyKey: String,
        @Path("routeId") routeId: String,
        @Part photo: MultipartBody.Part,
        @Part("clientRequestId") clientRequestId: RequestBody,
        @Part("contentSha256") contentSha256: RequestBody?,
        @Part("source") source: RequestBody,
        @Part("stage") stage: RequestBody,
        @Part("workflowVersion") workflowVersion: RequestBody?,
        @Part("workflowStepId") workflowStepId: RequestBody?,
        @Part("workflowDocumentId") workflowDocumentId: RequestBody?,
        @Part("takenAt") takenAt: RequestBody?,
        @Part("latitude") latitude: RequestBody?,
        @Part("longitude") longitude: RequestBody?,
        @Part("locationAccuracyMeters") locationAccuracyMeters: RequestBody?,
    ): PhotoUploadResponse

    @GET("mobile/driver/leave-requests")
    suspend fun leaveRequests(
        @Header("Authorization") authorization: String,
    ): LeaveRequestListResponse

    /**
     * from and to are sent as the caller formats them. No date parsing or range check happens at
     * this layer.
     */
    @GET("mobile/driver/leave-requests/calendar")
    suspend fun leaveCalendar(
        @Header("Authorization") authorization: String,
        @Query("from") from: String,
        @Query("to") to: String,
    ): LeaveCalendarResponse

    @GET("mobile/driver/leave-request-types")
    suspend fun leaveRequestTypes(
        @Header("Authorization") authorization: String,
    ): LeaveRequestTypesResponse

    @GET("mobile/driver/leave-summary")
    suspend fun leaveSummary(
        @Header("Authorization") authorization: String,
    ): LeaveSummaryResponse

    @POST("mobile/driver/leave-forecast")
    suspend fun leaveForecast(
        @Header("Authorization") authorization: String,
        @Body body: LeaveForecastBody,
    ): LeaveForecastResponse

    /**
     * leaveRequest, leaveDocuments and cancelLeaveRequest all address one request by the same
     * URL-encoded id path segment.
     */
    @GET("mobile/driver/leave-requests/{id}")
    suspend fun leaveRequest(
        @Header("Authorization") authorization: String,
        @Path("id") id: String,
    ): LeaveRequestResponse

    @GET("mobile/driver/leave-requests/{id}/documents")
    suspend fun leaveDocuments(
        @Header("Authorization") authorization: String,
        @Path("id") id: String,
    ): LeaveDocumentListResponse

    @POST("mobile/driver/leave-requests")
    suspend fun createLeaveRequest(
        @Header("Authorization") authorization: String,
        @Body body: CreateLeaveRequestBody,
    ): LeaveRequestResponse

    /**
     * Cancelling is a POST with a body, not a DELETE, and it returns the request as a
     * LeaveRequestResponse.
     */
    @POST("mobile/driver/leave-requests/{id}/cancel")
    suspend fun cancelLeaveRequest(
        @Header("Authorization") authorization: String,
        @Path("id") id: String,
        @Body body: CancelLeaveRequestBody,
    ): LeaveRequestResponse

    /**
     * This call takes no Idempotency-Key, unlike the photo uploads. documentType is a required
     * form field next to the caller-built file part.
     */
    @Multipart
    @POST("mobile/driver/leave-requests/{id}/documents")
    suspend fun uploadLeaveDocument(
        @Header("Authorization") authorization: String,
        @Path("id") id: String,
        @Part file: MultipartBody.Part,
        @Part("documentType") documentType: RequestBody,
    ): LeaveDocumentResponse

    @DELETE("mobile/driver/photos/{photoId}")
    suspend fun deletePhoto(
        @Header("Authorization") authorization: String,
        @Path("photoId") photoId: String,
    ): Map<String, Boolean>

    @GET("mobile/driver/notification-preferences")
    suspend fun notificationPreferences(
        @Header("Authorization") authorization: String,
    ): NotificationPreferencesDto

    /**
     * The PUT returns the preferences as a NotificationPreferencesDto, the same type the GET above
     * yields.
     */
    @PUT("mobile/driver/notification-preferences")
    suspend fun updateNotificationPreferences(
        @Header("Authorization") authorization: String,
        @Body body: NotificationPreferencesBody,
    ): NotificationPreferencesDto

    @POST("mobile/driver/tachograph-reminder/acknowledge")
    suspend fun acknowledgeTachographReminder(
        @Header("Authorization") authorization: String,
        @Body body: AcknowledgeTachographReminderBody,
    ): AcknowledgeTachographReminderResponse

    /**
     * The realtime status is sent with PUT on a fixed path with no route or id, and the reply is a
     * plain flag map.
     */
    @PUT("mobile/driver/realtime-status")
    suspend fun storeRealtimeStatus(
        @Header("Authorization") authorization: String,
        @Body body: RealtimeStatusBody,
    ): Map<String, Boolean>

    /**
     * Points go up as one RoutePointBatchBody per call, not one request per point. Batching them
     * is left to the caller.
     */
    @POST("mobile/driver/routes/{routeId}/points")
    suspend fun storeRoutePoints(
        @Header("Authorization") authorization: String,
        @Path("routeId") routeId: String,
        @Body body: RoutePointBatchBody,
    ): RoutePointsResponse

    /**
     * Unlike finishRoute, completeRoute sends no body, only the route id in the path and the
     * Authorization header.
     */
    @POST("mobile/driver/routes/{routeId}/complete")
    suspend fun completeRoute(
        @Header("Authorization") authorization: String,
        @Path("routeId") routeId: String,
    ): CompleteRouteResponse

    /**
     * Dispatch sheet photos are not tied to a route path, and workflow fields are absent.
     * replacePhotoId is the one extra optional field, and a null value leaves it out of the form.
     */
    @Multipart
    @POST("mobile/driver/dispatch-sheet-photos")
    suspend fun uploadDispatchSheetPhoto(
        @Header("Authorization") authorization: String,
        @Header("Idempotency-Key") idempotencyKey: String,
        @Part photo: MultipartBody.Part,
        @Part("clientRequestId") clientRequestId: RequestBody,
        @Part("contentSha256") contentSha256: RequestBody?,
        @Part("source") source: RequestBody,
        @Part("takenAt") takenAt: RequestBody?,
        @Part("latitude") latitude: RequestBody?,
        @Part("longitude") longitude: RequestBody?,
        @Part("locationAccuracyMeters") locationAccuracyMeters: RequestBody?,
        @Part("replacePhotoId") replacePhotoId: RequestBody?,
    ): DispatchSheetUploadResponse
}
