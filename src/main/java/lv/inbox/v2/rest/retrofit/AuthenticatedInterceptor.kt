package lv.inbox.v2.rest.retrofit

import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.net.HttpURLConnection

import lv.inbox.auth.AuthenticationHelper
import lv.inbox.mailapp.util.StringUtils
import lv.inbox.v2.rest.UserAuthentication

import okhttp3.Interceptor
import okhttp3.Response

import timber.log.Timber

/**
 * Interceptor which adds to every HTTP request authentication info (e.g. some headers).
 *
 * @param authenticationHelper used to invalidate the access token when the server rejects it
 * @param authentication       auth data which will be added to each request
 */
class AuthenticatedInterceptor(
    private val authenticationHelper: AuthenticationHelper,
    private val authentication: UserAuthentication?
) : Interceptor {
    private val log = Timber.tag(TAG)

    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()

        log.d("Intercepted account: ${authentication?.account?.name}")

        if (authentication != null) {
            builder.addHeader("Authorization", "Bearer ${authentication.token}")
        }

        // The crash key holds a SHA-1 hash of the account name, not the name itself, and is set to
        // an empty string when there is no authentication or account.
        val acct = authentication?.account?.name?.let { StringUtils.sha1Encode(it) } ?: ""
        FirebaseCrashlytics.getInstance().setCustomKey("account", acct)

        val request = builder.build()
        // The token is masked in logs: "***" when present, "null" when absent.
        log.d("$request, with token: ${authentication?.token?.let { "***" }}")

        val response = chain.proceed(request)

        // if server returns unauthorized, invalidate token
        if (response.code == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // The token is invalidated only if one was sent. The 401 response is still returned to
            // the caller unchanged and is not retried.
            authentication?.token?.let {
                authenticationHelper.invalidateAccessToken(it)
            }
        }

        return response
    }

    companion object {
        const val TAG = "AuthenticatedInterceptor"
    }
}
