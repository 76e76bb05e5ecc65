/*
 * Wraps an HTTP backend behind suspend functions, sending each request through a Retrofit service
 * built for every configured base URL and failing over between those URLs. Public methods hand a
 * lambda to call or authenticatedCall, which resolves the URL list on each invocation, runs the
 * lambda against each service in order on Dispatchers.IO and turns HTTP failures into ApiError
 * values. Envelope endpoints are then checked with ensureSuccess, auth endpoints with
 * toAuthTokens, and the conditional-fetch endpoints read the raw Response to detect 304.
 * downloadBytes and its wrappers skip Retrofit and the failover list, issuing a single OkHttp
 * request to an absolute URL.
 */
package com.zalvifen.v2ray.api

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The httpClient and json given here are shared by every Retrofit instance that services builds
 * and by the raw downloads, so timeouts, interceptors and decoding rules set on them apply
 * everywhere.
 */
class WahooApiClient(
    private val baseUrlsProvider: suspend () -> List<String>,
    private val runtimeBaseUrlsProvider: (suspend () -> List<String>)? = null,
    internal val httpClient: OkHttpClient = OkHttpClient(),
    @PublishedApi internal val json: Json = Json {
        /**
         * Unknown response fields are skipped instead of failing decoding, and with explicitNulls
         * off, null properties are left out of encoded bodies and absent nullable fields decode as
         * null.
         */
        ignoreUnknownKeys = true
        explicitNulls = false
    },
) {
    // Wraps a fixed list in a constant provider; runtimeBaseUrlsProvider stays null, so the
    // runtime endpoints use the same list.
    constructor(
        baseUrls: List<String>,
        httpClient: OkHttpClient = OkHttpClient(),
        json: Json = Json {
            ignoreUnknownKeys = true
            explicitNulls = false
        },
    ) : this({ baseUrls }, httpClient = httpClient, json = json)

    // Delegates to the list constructor with a one-element list.
    constructor(
        baseUrl: String,
        httpClient: OkHttpClient = OkHttpClient(),
        json: Json = Json {
            ignoreUnknownKeys = true
            explicitNulls = false
        },
    ) : this(listOf(baseUrl), httpClient, json)

    // Services are rebuilt on every call, so a provider that returns different URLs over time
    // takes effect on the next request. Normalizing before distinct collapses "x/api" and
    // "x/api//" into one entry. An empty result throws IllegalStateException, which call does not
    // catch.
    private suspend fun services(baseUrlsProvider: suspend () -> List<String> = this.baseUrlsProvider): List<WahooApiService> =
        baseUrlsProvider()
            .map(::normalizeBaseUrl)
            .distinct()
            .also { urls ->
                if (urls.isEmpty()) throw IllegalStateException("At least one backend API URL is required.")
            }
            .map { baseUrl ->
                Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(httpClient)
                    .addConverterFactory(json.asConverterFactory(JSON_MEDIA_TYPE))
                    .build()
                    .create(WahooApiService::class.java)
            }

    // sign and sendCode send the same request; only the endpoint differs.
    suspend fun sign(email: String, language: String): AuthCodeResponse =
        call { SignAction(email, language)(it) }

    suspend fun sendCode(email: String, language: String): AuthCodeResponse =
        call { SendCodeAction(email, language)(it) }

    // Uses call without the unauthorized flag, so an HTTP 401 here becomes ApiError.Backend(401,
    // …) rather than ApiError.Unauthorized. The decoded body is mapped by toAuthTokens only after
    // call returns, so a non-zero result code never makes another backend get tried.
    suspend fun verify(
        email: String,
        code: String,
        device: DeviceMetadata,
        refereeCode: String? = null,
    ): AuthTokens =
        call {
            VerifyAction(email, code, device, refereeCode)(it)
        }.toAuthTokens()

    // Follows the same flow as verify, starting from an ID token instead of an emailed code.
    suspend fun googleSignIn(
        idToken: String,
        device: DeviceMetadata,
        refereeCode: String? = null,
    ): AuthTokens =
        call { GoogleSignInAction(idToken, device, refereeCode)(it) }.toAuthTokens()

    suspend fun passkeyOptions(): PasskeyOptionsResponse =
        call { PasskeyOptionsAction()(it) }

    suspend fun passkeySignIn(
        sessionId: String,
        authenticationResponseJson: String,
        device: DeviceMetadata,
    ): AuthTokens =
        call {
            PasskeySignInAction(sessionId, authenticationResponseJson, device, this@WahooApiClient)(it)
        }.toAuthTokens()

    // Runs as an authenticated call, so a 401 during refresh becomes ApiError.Unauthorized. The
    // tokens are returned as decoded, with no envelope code check.
    suspend fun refresh(refreshToken: String): AuthTokens =
        authenticatedCall { RefreshAction(refreshToken)(it) }

    // A non-zero envelope code throws ApiError.Backend first. A successful envelope whose data is
    // null throws ApiError.MissingData.
    suspend fun user(accessToken: String): UserInfo =
        authenticatedCall { it.user(bearer(accessToken)) }.also(::ensureSuccess).data ?: throw ApiError.MissingData

    suspend fun metaServerList(
        accessToken: String,
        ipv6Enabled: Boolean,
        localVersion: Long?,
        localHash: String?,
    ): MetaServerListFetchResult {
        val response = authenticatedCall {
            // A null version or hash is sent as an empty header value rather than omitted, and the
            // hash doubles as the If-None-Match value; ipv6Enabled goes out as "true" or "false".
            it.metaServerNodes(
                authorization = bearer(accessToken),
                ipv6Enabled = ipv6Enabled.toString(),
                localVersion = localVersion?.toString().orEmpty(),
                localHash = localHash.orEmpty(),
                ifNoneMatch = localHash.orEmpty(),
            )
        }
        // Because the service returns Response, Retrofit raises no HttpException for non-2xx
        // statuses. That means call's 5xx failover and 401 mapping do not apply, and a 503 or 401
        // becomes ApiError.Backend from the first backend that answered; only I/O failures move
        // on. The 304 test must come first, since 304 is not 2xx and would otherwise be reported
        // as an error.
        if (response.code() == 304) return MetaServerListFetchResult.NotModified
        if (!response.isSuccessful) throw HttpException(response).toApiError(json)
        // An empty 2xx body and a successful envelope with null data are both reported as
        // MissingData.
        val envelope = response.body() ?: throw ApiError.MissingData
        ensureSuccess(envelope)
        return MetaServerListFetchResult.Updated(envelope.data ?: throw ApiError.MissingData)
    }

    suspend fun displayServerList(
        accessToken: String,
        ipv6Enabled: Boolean,
        localVersion: Long?,
        localHash: String?,
    ): RuntimeResourceFetchResult<DisplayServerListResponse> {
        // Uses the runtime URL list when one was supplied, otherwise the main list. With the list
        // constructor, both resolve to the same URLs.
        val response = authenticatedCall(runtimeBaseUrlsProvider ?: baseUrlsProvider) {
            it.displayServerList(
                authorization = bearer(accessToken),
                ipv6Enabled = ipv6Enabled.toString(),
                localVersion = localVersion?.toString().orEmpty(),
                localHash = localHash.orEmpty(),
                ifNoneMatch = localHash.orEmpty(),
            )
        }
        // The ordering and status handling match metaServerList.
        if (response.code() == 304) return RuntimeResourceFetchResult.NotModified
        if (!response.isSuccessful) throw HttpException(response).toApiError(json)
        val envelope = response.body() ?: throw ApiError.MissingData
        ensureSuccess(envelope)
        return RuntimeResourceFetchResult.Updated(envelope.data ?: throw ApiError.MissingData)
    }

    // Same flow as displayServerList; only the endpoint and the payload type differ.
    suspend fun coreConfig(
        accessToken: String,
        ipv6Enabled: Boolean,
        localVersion: Long?,
        localHash: String?,
    ): RuntimeResourceFetchResult<CoreConfigResponse> {
        val response = authenticatedCall(runtimeBaseUrlsProvider ?: baseUrlsProvider) {
            it.coreConfig(
                authorization = bearer(accessToken),
                ipv6Enabled = ipv6Enabled.toString(),
                localVersion = localVersion?.toString().orEmpty(),
                localHash = localHash.orEmpty(),
                ifNoneMatch = localHash.orEmpty(),
            )
        }
        if (response.code() == 304) return RuntimeResourceFetchResult.NotModified
        if (!response.isSuccessful) throw HttpException(response).toApiError(json)
        val envelope = response.body() ?: throw ApiError.MissingData
        ensureSuccess(envelope)
        return RuntimeResourceFetchResult.Updated(envelope.data ?: throw ApiError.MissingData)
    }

    // Decodes the bytes as UTF-8; invalid sequences are replaced rather than raising.
    suspend fun downloadText(
        url: String,
        accessToken: String? = null,
        headers: Map<String, String> = emptyMap(),
    ): String = downloadBytes(url, accessToken, headers).decodeToString()

    // Makes a single OkHttp request to an absolute URL, with no base URL list, no failover and no
    // envelope check; I/O failures propagate unchanged.
    suspend fun downloadBytes(
        url: String,
        accessToken: String? = null,
        headers: Map<String, String> = emptyMap(),
    ): ByteArray = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(url)
            .apply {
                // A null or blank token adds no Authorization header at all.
                accessToken?.takeIf { it.isNotBlank() }?.let { header("Authorization", bearer(it)) }
                // These are applied after the bearer header, and OkHttp's header() replaces an
                // existing value, so an "Authorization" entry in headers overrides the token.
                headers.forEach { (name, value) -> header(name, value) }
            }
            .build()
        // execute() blocks, which is why this runs on Dispatchers.IO, and use closes the response
        // on every path. Only status 200 is accepted, so a 204 or 206 also throws
        // ApiError.Backend.
        httpClient.newCall(request).execute().use { response ->
            if (response.code != 200) throw ApiError.Backend(response.code, "HTTP ${response.code}")
            response.body?.bytes() ?: throw ApiError.MissingData
        }
    }

    // The decoded response is returned as-is, without an envelope code check;
    // createAlphaPayCheckout below works the same way.
    suspend fun submitAndroidPurchase(
        accessToken: String,
        receipt: AndroidPurchaseReceipt,
    ): AndroidPurchaseResponse =
        authenticatedCall { it.submitAndroidPurchase(bearer(accessToken), receipt) }

    suspend fun createAlphaPayCheckout(
        accessToken: String,
        sku: String,
        payType: String,
        callback: String,
    ): AlphaPayCheckoutResponse =
        authenticatedCall {
            it.createAlphaPayCheckout(
                bearer(accessToken),
                AlphaPayCheckoutRequest(sku, payType, callback),
            )
        }

    // A successful envelope with null data yields an empty list here, where user throws
    // MissingData instead.
    suspend fun rmbPaymentPlans(accessToken: String): List<RmbPaymentPlan> =
        authenticatedCall { it.rmbPaymentPlans(bearer(accessToken)) }
            .also(::ensureSuccess)
            .data
            .orEmpty()

    // The envelope is discarded after the check, so only a non-zero code or an HTTP failure is
    // reported.
    suspend fun deleteAccount(accessToken: String) {
        authenticatedCall { it.deleteAccount(bearer(accessToken)) }
            .also(::ensureSuccess)
    }

    // Sends a default PasskeyOptionsRequest and returns the options without an envelope check.
    suspend fun passkeyRegistrationOptions(accessToken: String): PasskeyOptionsResponse =
        authenticatedCall {
            it.passkeyRegistrationOptions(bearer(accessToken), PasskeyOptionsRequest())
        }

    suspend fun passkeyRegistrationVerify(
        accessToken: String,
        sessionId: String,
        deviceName: String,
        registrationResponseJson: String,
    ) {
        authenticatedCall {
            // The registration JSON string is parsed inside the request lambda, so malformed JSON
            // throws a serialization exception before any network call. That exception is neither
            // HttpException nor IOException, so call rethrows it at once.
            it.passkeyRegistrationVerify(
                authorization = bearer(accessToken),
                body = PasskeyRegistrationVerifyRequest(
                    sessionId = sessionId,
                    deviceName = deviceName,
                    response = json.parseToJsonElement(registrationResponseJson),
                ),
            )
        }.also(::ensureSuccess)
    }

    // Null data becomes an empty list.
    suspend fun passkeys(accessToken: String): List<PasskeySummary> =
        authenticatedCall { it.passkeys(bearer(accessToken)) }
            .also(::ensureSuccess)
            .data
            .orEmpty()

    // Retrofit's @Path URL-encodes the id before inserting it into the path.
    suspend fun deletePasskey(accessToken: String, id: String) {
        authenticatedCall { it.deletePasskey(bearer(accessToken), id) }
            .also(::ensureSuccess)
    }

    suspend fun savePushToken(
        accessToken: String,
        token: String,
        platform: String,
        locale: String,
    ) {
        authenticatedCall {
            it.savePushToken(
                authorization = bearer(accessToken),
                body = PushTokenRequest(token = token, platform = platform, locale = locale),
            )
        }.also(::ensureSuccess)
    }

    suspend fun syncReport(accessToken: String, report: SyncReportRequest) {
        authenticatedCall { it.syncReport(bearer(accessToken), report) }
            .also(::ensureSuccess)
    }

    // As with user, a successful code with null data throws MissingData; the two integrity methods
    // below follow the same rule.
    suspend fun configTicket(accessToken: String, request: ConfigTicketRequest): ConfigTicketResponse =
        authenticatedCall { it.configTicket(bearer(accessToken), request) }
            .also(::ensureSuccess)
            .data ?: throw ApiError.MissingData

    suspend fun integrityChallenge(
        accessToken: String,
        request: IntegrityChallengeRequest,
    ): IntegrityChallengeResponse =
        authenticatedCall { it.integrityChallenge(bearer(accessToken), request) }
            .also(::ensureSuccess)
            .data ?: throw ApiError.MissingData

    suspend fun integrityVerify(
        accessToken: String,
        request: IntegrityVerifyRequest,
    ): IntegrityVerifyResponse =
        authenticatedCall { it.integrityVerify(bearer(accessToken), request) }
            .also(::ensureSuccess)
            .data ?: throw ApiError.MissingData

    // Code 0 with params returns them, and code 0 without params throws MissingTokens. Code 5
    // throws DeviceLimit carrying activeCount and limit, and any other code, such as 3, throws
    // AuthCode(3).
    private fun AuthVerifyResponse.toAuthTokens(): AuthTokens =
        when (code) {
            0 -> params ?: throw ApiError.MissingTokens
            5 -> throw ApiError.DeviceLimit(activeCount, limit)
            else -> throw ApiError.AuthCode(code)
        }

    // Code 0 is the only success value. For example, code 7 with a null message throws Backend(7,
    // "Request failed.").
    private fun ensureSuccess(envelope: ApiEnvelope<*>) {
        if (envelope.code != 0) {
            throw ApiError.Backend(envelope.code, envelope.message ?: "Request failed.")
        }
    }

    // Uses the main URL list; the two-argument overload lets the runtime endpoints pass their own
    // provider.
    private suspend fun <T> authenticatedCall(request: suspend (WahooApiService) -> T): T =
        authenticatedCall(baseUrlsProvider, request)

    // Sets the flag that maps HTTP 401 to ApiError.Unauthorized instead of a generic backend
    // error.
    private suspend fun <T> authenticatedCall(
        baseUrlsProvider: suspend () -> List<String>,
        request: suspend (WahooApiService) -> T,
    ): T =
        call(baseUrlsProvider, treatUnauthorizedAsExpiredSession = true, request = request)

    // Tries each backend in order; moves on to the next one only on 5xx responses or I/O failures.
    private suspend fun <T> call(
        baseUrlsProvider: suspend () -> List<String> = this.baseUrlsProvider,
        treatUnauthorizedAsExpiredSession: Boolean = false,
        request: suspend (WahooApiService) -> T,
    ): T = withContext(Dispatchers.IO) {
        var lastError: Throwable? = null
        // URLs are resolved once per call, so every attempt for one request uses the same
        // snapshot.
        val services = services(baseUrlsProvider)
        services.forEachIndexed { index, service ->
            try {
                // return@withContext ends the whole call on the first success. Exceptions other
                // than HttpException and IOException, including an ApiError thrown by the lambda,
                // escape the loop immediately.
                return@withContext request(service)
            } catch (exception: HttpException) {
                // The 401 check comes before the retry test, so with the flag set an unauthorized
                // response stops the loop even when more backends remain.
                if (exception.code() == 401 && treatUnauthorizedAsExpiredSession) throw ApiError.Unauthorized
                // With backends A, B and C, a 503 from A moves on to B. A 404 from B throws
                // Backend(404, …) and C is never tried. A 503 from C, the last, is converted and
                // thrown.
                if (!exception.isRetryableBackendError() || index == services.lastIndex) {
                    throw exception.toApiError(json)
                }
                lastError = exception
            } catch (exception: IOException) {
                // On the last backend the raw IOException is thrown, not an ApiError.
                if (index == services.lastIndex) throw exception
                lastError = exception
            }
        }
        throw lastError ?: ApiError.Backend(-1, "Request failed.")
    }

    // The token is inserted unchanged, with no trimming and no check for an existing "Bearer "
    // prefix.
    internal fun bearer(accessToken: String): String = "Bearer $accessToken"

    // A public inline function may only touch public or @PublishedApi members, which is why json
    // carries that annotation. The download sends no token or extra headers, and a decode failure
    // throws from kotlinx.serialization.
    suspend inline fun <reified T> downloadJson(url: String): T = json.decodeFromString(serializer<T>(), downloadText(url))

    // Paths without a leading slash resolve under the base URL's path, which is why
    // normalizeBaseUrl guarantees a trailing slash. For example, a base ending in "v2/" plus
    // "app/user" gives a URL ending in "v2/app/user".
    internal interface WahooApiService {
        @POST("app/auth/sign")
        suspend fun sign(@Body body: SignRequest): AuthCodeResponse

        @POST("app/auth/code")
        suspend fun sendCode(@Body body: SignRequest): AuthCodeResponse

        @POST("app/auth/verify")
        suspend fun verify(@Body body: VerifyRequest): AuthVerifyResponse

        @POST("app/auth/google/credential")
        suspend fun googleSignIn(@Body body: GoogleAuthRequest): AuthVerifyResponse

        @POST("app/auth/passkey/options")
        suspend fun passkeyOptions(@Body body: PasskeyOptionsRequest): PasskeyOptionsResponse

        @POST("app/auth/passkey/verify")
        suspend fun passkeyVerify(@Body body: PasskeyVerifyRequest): AuthVerifyResponse

        @POST("app/auth/refresh")
        suspend fun refresh(@Body body: RefreshRequest): AuthTokens

        @GET("app/user")
        suspend fun user(@Header("Authorization") authorization: String): ApiEnvelope<UserInfo>

        // Returning Response rather than the envelope keeps a 304 from becoming an HttpException,
        // so the caller can read its status.
        @GET("v1/serverlist/meta")
        suspend fun metaServerNodes(
            @Header("Authorization") authorization: String,
            @Header("ipv6_enabled") ipv6Enabled: String,
            @Header("X-Wahoo-Payload-Version") localVersion: String,
            @Header("X-Wahoo-Payload-Hash") localHash: String,
            @Header("If-None-Match") ifNoneMatch: String,
        ): Response<ApiEnvelope<MetaServerListResponse>>

        @GET("api/v1/servers/display")
        suspend fun displayServerList(
            @Header("Authorization") authorization: String,
            @Header("ipv6_enabled") ipv6Enabled: String,
            @Header("X-Wahoo-Payload-Version") localVersion: String,
            @Header("X-Wahoo-Payload-Hash") localHash: String,
            @Header("If-None-Match") ifNoneMatch: String,
        ): Response<ApiEnvelope<DisplayServerListResponse>>

        @GET("api/v1/config/latest")
        suspend fun coreConfig(
            @Header("Authorization") authorization: String,
            @Header("ipv6_enabled") ipv6Enabled: String,
            @Header("X-Wahoo-Payload-Version") localVersion: String,
            @Header("X-Wahoo-Payload-Hash") localHash: String,
            @Header("If-None-Match") ifNoneMatch: String,
        ): Response<ApiEnvelope<CoreConfigResponse>>

        @POST("app/payments/android")
        suspend fun submitAndroidPurchase(
            @Header("Authorization") authorization: String,
            @Body body: AndroidPurchaseReceipt,
        ): AndroidPurchaseResponse

        @POST("app/payments/alipay")
        suspend fun createAlphaPayCheckout(
            @Header("Authorization") authorization: String,
            @Body body: AlphaPayCheckoutRequest,
        ): AlphaPayCheckoutResponse

        @GET("app/payments/prices")
        suspend fun rmbPaymentPlans(
            @Header("Authorization") authorization: String,
        ): ApiEnvelope<List<RmbPaymentPlan>>

        @DELETE("app/user")
        suspend fun deleteAccount(@Header("Authorization") authorization: String): ApiEnvelope<Unit>

        @POST("app/user/passkeys/registration-options")
        suspend fun passkeyRegistrationOptions(
            @Header("Authorization") authorization: String,
            @Body body: PasskeyOptionsRequest,
        ): PasskeyOptionsResponse

        @POST("app/user/passkeys/registration-verify")
        suspend fun passkeyRegistrationVerify(
            @Header("Authorization") authorization: String,
            @Body body: PasskeyRegistrationVerifyRequest,
        ): ApiEnvelope<Unit>

        @GET("app/user/passkeys")
        suspend fun passkeys(@Header("Authorization") authorization: String): ApiEnvelope<List<PasskeySummary>>

        @DELETE("app/user/passkeys/{id}")
        suspend fun deletePasskey(
            @Header("Authorization") authorization: String,
            @Path("id") id: String,
        ): ApiEnvelope<Unit>

        @POST("app/user/push-token")
        suspend fun savePushToken(
            @Header("Authorization") authorization: String,
            @Body body: PushTokenRequest,
        ): ApiEnvelope<Unit>

        @POST("v1/sync/report")
        suspend fun syncReport(
            @Header("Authorization") authorization: String,
            @Body body: SyncReportRequest,
        ): ApiEnvelope<SyncReportResponse>

        @POST("v1/config/ticket")
        suspend fun configTicket(
            @Header("Authorization") authorization: String,
            @Body body: ConfigTicketRequest,
        ): ApiEnvelope<ConfigTicketResponse>

        @POST("app/v1/integrity/challenge")
        suspend fun integrityChallenge(
            @Header("Authorization") authorization: String,
            @Body body: IntegrityChallengeRequest,
        ): ApiEnvelope<IntegrityChallengeResponse>

        @POST("app/v1/integrity/verify")
        suspend fun integrityVerify(
            @Header("Authorization") authorization: String,
            @Body body: IntegrityVerifyRequest,
        ): ApiEnvelope<IntegrityVerifyResponse>
    }

    companion object {
        /**
         * The kotlinx converter uses this content type when encoding request bodies.
         */
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

        /**
         * All trailing slashes are trimmed before one is appended, so "x", "x/" and "x///" all
         * become "x/".
         */
        private fun normalizeBaseUrl(value: String): String = value.trimEnd('/') + "/"

        /**
         * Only 500–599 count as retryable; 4xx and other non-2xx codes stop at the first backend.
         */
        private fun HttpException.isRetryableBackendError(): Boolean = code() in 500..599

        /**
         * errorBody().string() consumes the body, so it can be read only once per response; each
         * exception is converted once.
         */
        private fun HttpException.toApiError(json: Json): ApiError.Backend {
            // message() is the HTTP reason phrase. When it is blank, as with HTTP/2, which sends
            // none, the fallback becomes text such as "HTTP 503".
            val fallback = message().ifBlank { "HTTP ${code()}" }
            // A body that does not decode as an ErrorEnvelope, or whose message is blank, is
            // ignored through runCatching. An error body whose message decodes to "db down" on a
            // 500 yields Backend(500, "db down").
            val serverMessage = response()?.errorBody()?.string()
                ?.let { body ->
                    runCatching { json.decodeFromString(ErrorEnvelope.serializer(), body).message }
                        .getOrNull()
                        ?.takeIf { it.isNotBlank() }
                }
            return ApiError.Backend(code(), serverMessage ?: fallback)
        }
    }
}
