/*
 * Rebuilds each outgoing request with client headers: a millisecond timestamp as instance id, a
 * device id, the configured User-Agent, and the account name when one is set.
 */
package lv.inbox.v2.rest.retrofit

import android.accounts.Account
import android.content.Context

import lv.inbox.mailapp.util.AndroidUtils
import lv.inbox.mailapp.util.AppConf

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class BaseHeaderInterceptor(
    private val context: Context,
    private val account: Account?
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {

        val builder = chain.request().newBuilder()

        confAddHeaders(builder)

        return chain.proceed(builder.build())
    }

    private fun confAddHeaders(builder: Request.Builder) {
        builder.addHeader("X-Instance-Id", System.currentTimeMillis().toString())
        builder.addHeader("X-Client-Id", AndroidUtils.getId(context))

        // addHeader appends, so the existing User-Agent is dropped first to leave exactly one
        // value, the one from AppConf.
        builder.removeHeader("User-Agent")

        val conf = AppConf.get(context)
        builder.addHeader(
            "User-Agent",
            conf.getUA()
        )

        account?.name?.let {
            builder.addHeader("X-User-Id", it)
        }
    }
}
