package com.zalvifen.v2ray.data

import com.zalvifen.v2ray.api.ApiError
import com.zalvifen.v2ray.api.AuthTokens
import com.zalvifen.v2ray.api.DeviceMetadata
import com.zalvifen.v2ray.api.IntegrityVerifyResponse
import com.zalvifen.v2ray.api.WahooApiClient
import com.zalvifen.v2ray.security.WahooSecurity
import com.zalvifen.v2ray.session.TokenStore
import com.zalvifen.v2ray.update.BuiltInAppUpdateManifests
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex

/**
 * Handles email sign-in, code verification and the stored session tokens.
 */
class VpnRepository(
    private val apiClient: WahooApiClient,
    private val authApiClient: WahooApiClient = apiClient,
    private val sessionStore: TokenStore,
    private val runtimeCache: RuntimeCache? = null,
    private val serverListCacheStore: ServerListCache? = runtimeCache as? ServerListCache,
    private val appVersion: String = "",
    private val deviceIdentityProvider: (language: String) -> DeviceMetadata = { language -> DeviceMetadata("", "", "", language) },
    private val integrityReporter: (suspend (String, DeviceMetadata, String) -> IntegrityVerifyResponse)? = null,
    private val signingPublicKeyProvider: () -> ByteArray = WahooSecurity::signingPublicKey,
    private val expectedEnv: String = BootstrapEnvironment.current,
    private val artifactUpdateManager: RuntimeArtifactUpdater? = null,
    private val appUpdateManifestUrls: List<String> = BuiltInAppUpdateManifests.urls,
    private val appUpdateManifestUrlPolicy: AppUpdateManifestUrlPolicy = AppUpdateManifestUrlPolicy.Production,
    private val logger: BootstrapLogger = AndroidBootstrapLogger
) {
    val tokens: Flow<AuthTokens?> = sessionStore.tokens
    private val refreshMutex = Mutex()

    // Every rejection surfaces as IllegalStateException with a message in the requested language.
    suspend fun requestCode(email: String, language: String) {
        // The trimmed email feeds the local shape check and both calls, so surrounding spaces
        // never reach the server.
        val normalizedEmail = email.trim()
        if (!normalizedEmail.hasValidEmailShape()) {
            throw IllegalStateException(
                localizedMessage(
                    language,
                    english = "Enter a valid email address.",
                    simplifiedChinese = "请输入有效邮箱地址。",
                    traditionalChinese = "請輸入有效電子郵件地址。"
                )
            )
        }
        // Sending a code runs only after this check passes; any sign code other than 0 or 3 throws
        // before sendCode is called.
        val signResponse = authApiClient.sign(normalizedEmail, language)
        when (signResponse.code) {
            0 -> Unit
            1 -> throw IllegalStateException(
                localizedMessage(
                    language,
                    english = "This email domain is not allowed.",
                    simplifiedChinese = "此邮箱域名不可用。",
                    traditionalChinese = "此電子郵件網域不可用。"
                )
            )
            // Sign code 3 is accepted like 0, so the flow still goes on to send a verification
            // code.
            3 -> Unit
            // Server-side code 4 reuses the same message as the local shape check.
            4 -> throw IllegalStateException(
                localizedMessage(
                    language,
                    english = "Enter a valid email address.",
                    simplifiedChinese = "请输入有效邮箱地址。",
                    traditionalChinese = "請輸入有效電子郵件地址。"
                )
            )
            else -> throw IllegalStateException(
                localizedMessage(
                    language,
                    english = "Email check failed with code ${signResponse.code}.",
                    simplifiedChinese = "邮箱检查失败，错误码 ${signResponse.code}。",
                    traditionalChinese = "電子郵件檢查失敗，錯誤碼 ${signResponse.code}。"
                )
            )
        }

        val sendResponse = authApiClient.sendCode(normalizedEmail, language)
        when (sendResponse.code) {
            0 -> Unit
            // Code 2 is reported as an error even though a code is already out, so the caller
            // stops and points the user to the existing email.
            2 -> throw IllegalStateException(
                localizedMessage(
                    language,
                    english = "A code was already requested. Please check your email.",
                    simplifiedChinese = "验证码已发送，请检查邮箱。",
                    traditionalChinese = "驗證碼已傳送，請檢查電子郵件。"
                )
            )
            else -> throw IllegalStateException(
                localizedMessage(
                    language,
                    english = "Could not send verification code.",
                    simplifiedChinese = "无法发送验证码。",
                    traditionalChinese = "無法傳送驗證碼。"
                )
            )
        }
    }

    suspend fun verify(email: String, code: String, device: DeviceMetadata) {
        // Only AuthCode and DeviceLimit errors are rewrapped with a localized message; any other
        // failure propagates unchanged, and nothing is saved.
        val loginBody = try {
            authApiClient.verify(email.trim(), code.trim(), device)
        } catch (error: ApiError.AuthCode) {
            throw IllegalStateException(
                localizedVerifyMessage(device.language, error.code),
                error
            )
        } catch (error: ApiError.DeviceLimit) {
            throw IllegalStateException(
                localizedDeviceLimitMessage(device.language, error.activeCount, error.limit),
                error
            )
        }
        // Tokens are saved before the integrity report runs, so a failure in the report comes
        // after the new session is already stored.
        saveFreshLogin(loginBody)
        reportIntegrityAfterLogin(device.language)
    }
}
