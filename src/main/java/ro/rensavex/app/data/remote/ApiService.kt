/*
 * Declares the backend's endpoints as Retrofit suspend functions, whose implementation
 * RetrofitClient.create builds, so every call passes through AuthInterceptor and is parsed by
 * Gson. A non-2xx status is thrown as HttpException, which toApiException can turn into an
 * ApiException. Functions with no declared return type discard any response body. Observation
 * submission spans several calls: createObservation, uploadEvidence against an observation id in
 * its path, and getSubmissionStatus keyed by a client-side submission id.
 */
package ro.rensavex.app.data.remote

import ro.rensavex.app.data.remote.dto.AnswerRequest
import ro.rensavex.app.data.remote.dto.AppLatestDto
import ro.rensavex.app.data.remote.dto.ContactRequest
import ro.rensavex.app.data.remote.dto.ContactResponse
import ro.rensavex.app.data.remote.dto.DeleteAccountRequest
import ro.rensavex.app.data.remote.dto.EmailChangeRequest
import ro.rensavex.app.data.remote.dto.EmailChangeResponse
import ro.rensavex.app.data.remote.dto.EmailVerifyResponse
import ro.rensavex.app.data.remote.dto.EvidenceUploadResponse
import ro.rensavex.app.data.remote.dto.LoginRequest
import ro.rensavex.app.data.remote.dto.LoginResponse
import ro.rensavex.app.data.remote.dto.MyObservationsResponse
import ro.rensavex.app.data.remote.dto.ObservationCreateRequest
import ro.rensavex.app.data.remote.dto.ObservationCreateResponse
import ro.rensavex.app.data.remote.dto.PhoneCodeRequest
import ro.rensavex.app.data.remote.dto.PreferencesDto
import ro.rensavex.app.data.remote.dto.ProfileDto
import ro.rensavex.app.data.remote.dto.RegisterRequest
import ro.rensavex.app.data.remote.dto.RegisterResponse
import ro.rensavex.app.data.remote.dto.ResearchRequest
import ro.rensavex.app.data.remote.dto.ResearchResponse
import ro.rensavex.app.data.remote.dto.SubmissionStatusResponse
import ro.rensavex.app.data.remote.dto.TaxonomyResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path

interface ApiService {

    // Autentificare
    @POST("api/v1/auth/register")
    suspend fun register(@Body body: RegisterRequest): RegisterResponse

    /**
     * Goes through the same client, so a Bearer header is added only if a token is already stored.
     */
    @POST("api/v1/auth/login")
    suspend fun login(@Body body: LoginRequest): LoginResponse

    // Stare aplicație
    @GET("api/v1/app/latest")
    suspend fun getAppLatest(): AppLatestDto

    // Profil și preferințe
    @GET("api/v1/me/profile")
    suspend fun getProfile(): ProfileDto

    @GET("api/v1/me/preferences")
    suspend fun getPreferences(): PreferencesDto

    /**
     * Returns a PreferencesDto from the server's reply rather than echoing the request body.
     */
    @PUT("api/v1/me/preferences")
    suspend fun putPreferences(@Body body: PreferencesDto): PreferencesDto

    // Contact
    @PUT("api/v1/me/contact")
    suspend fun putContact(@Body body: ContactRequest): ContactResponse

    /**
     * Takes no arguments, so the target is whatever account the bearer token identifies.
     */
    @POST("api/v1/me/contact/phone/send-code")
    suspend fun sendPhoneCode()

    @POST("api/v1/me/contact/phone/verify")
    suspend fun verifyPhoneCode(@Body body: PhoneCodeRequest)

    @POST("api/v1/me/contact/email/resend")
    suspend fun resendContactEmail()

    /**
     * Reuses PhoneCodeRequest as the body for an email code.
     */
    @POST("api/v1/me/contact/email/verify")
    suspend fun verifyEmailCode(@Body body: PhoneCodeRequest)

    // Cercetare
    @PUT("api/v1/me/research")
    suspend fun putResearch(@Body body: ResearchRequest): ResearchResponse

    // Observațiile mele și întrebări
    @GET("api/v1/me/observations")
    suspend fun getMyObservations(): MyObservationsResponse

    /**
     * Retrofit URL-encodes questionId before substituting it into the path.
     */
    @POST("api/v1/me/questions/{questionId}/answer")
    suspend fun answerQuestion(
        @Path("questionId") questionId: String,
        @Body body: AnswerRequest
    )

    // Trimitere observații
    @GET("api/v1/taxonomy")
    suspend fun getTaxonomy(): TaxonomyResponse

    @POST("api/v1/observations")
    suspend fun createObservation(@Body body: ObservationCreateRequest): ObservationCreateResponse

    @Multipart
    @POST("api/v1/observations/{observationId}/evidence")
    suspend fun uploadEvidence(
        @Path("observationId") observationId: String,
        @Part file: MultipartBody.Part,
        @Part("client_evidence_id") clientEvidenceId: RequestBody,
        @Part("evidence_type") evidenceType: RequestBody,
        @Part("captured_at_exif") capturedAtExif: RequestBody?
    ): EvidenceUploadResponse

    /**
     * Keyed by the client-side submission id, not by the observationId used for evidence upload.
     */
    @GET("api/v1/submissions/{clientSubmissionId}")
    suspend fun getSubmissionStatus(
        @Path("clientSubmissionId") clientSubmissionId: String
    ): SubmissionStatusResponse

    // Cont
    @POST("api/v1/me/email/change")
    suspend fun changeEmail(@Body body: EmailChangeRequest): EmailChangeResponse

    /**
     * Belongs to the me/email change flow, separate from the me/contact/email endpoints, though
     * both take PhoneCodeRequest.
     */
    @POST("api/v1/me/email/verify")
    suspend fun verifyEmailChange(@Body body: PhoneCodeRequest): EmailVerifyResponse

    @POST("api/v1/me/email/cancel")
    suspend fun cancelEmailChange()

    /**
     * Sent as a POST with a body instead of an HTTP DELETE.
     */
    @POST("api/v1/me/delete-account")
    suspend fun deleteAccount(@Body body: DeleteAccountRequest)
}
