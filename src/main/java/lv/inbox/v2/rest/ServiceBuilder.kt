/*
 * Builds Retrofit service implementations for one base URL and an optional user. Each build call
 * makes a fresh OkHttp client from MailAppModule's builder, with a header interceptor, an
 * authentication interceptor and the shared logging interceptor, added in that order. ByteArray
 * response types get the raw body, and Moshi with Kotlin reflection parses every other type.
 */
package lv.inbox.v2.rest

import android.content.Context
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import lv.inbox.auth.AuthenticationHelper
import lv.inbox.mailapp.MailAppModule
import lv.inbox.mailapp.rest.retrofit.converter.ByteArrayConverterFactory
import lv.inbox.v2.rest.retrofit.AuthenticatedInterceptor
import lv.inbox.v2.rest.retrofit.BaseHeaderInterceptor
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import timber.log.Timber
import java.lang.reflect.Type

class ServiceBuilder(
    private val baseUrl: String,
    private val userAuthentication: UserAuthentication?,
    private val authticationHelper: AuthenticationHelper,
    private val context: Context
) {

    interface Factory {
        fun create(baseUrl: String, userAuthentication: UserAuthentication?) : ServiceBuilder
    }

    fun <T> build(clazz: Class<T>): T {

        loggingInterceptor.level = HttpLoggingInterceptor.Level.NONE

        // userAuthentication may be null, and then both interceptors get null in place of the
        // account and the authentication.
        val headersInterceptor = BaseHeaderInterceptor(context, userAuthentication?.account)

        val headerInterceptors = listOf(
            headersInterceptor, AuthenticatedInterceptor(
                authticationHelper, userAuthentication
            )
        )

        // A new client is built on every build call, so no client is shared between services.
        val okBuilder = okBuilder(context, headerInterceptors).build()

        // Retrofit asks converter factories in the order they were added, so the ByteArray factory
        // must come before Moshi. Returning null for any other type passes it on to Moshi.
        return Retrofit.Builder()
            .client(okBuilder)
            .baseUrl(baseUrl)
            // ByteArray results (ContactApiService.getPic) are the raw body; Moshi reads the rest
            .addConverterFactory(object : Converter.Factory() {
                override fun responseBodyConverter(type: Type, annotations: Array<Annotation>, retrofit: Retrofit): Converter<ResponseBody, *>? =
                    if (type == ByteArray::class.java) ByteArrayConverterFactory.ToIOConverter() else null
            })
            .addConverterFactory(MoshiConverterFactory.create(Moshi.Builder().add(KotlinJsonAdapterFactory()).build()))
            .build().create(clazz)
    }

    companion object {

        val log: Timber.Tree = Timber.tag("ServiceBuilder")

        val logger: HttpLoggingInterceptor.Logger = object : HttpLoggingInterceptor.Logger {
            override fun log(message: String) {
                log.d(message)
            }
        }

        /**
         * A single instance is shared by every client built here, so setting its level affects all
         * of them.
         */
        val loggingInterceptor = HttpLoggingInterceptor(logger)

        fun okBuilder(context: Context, interceptors: List<Interceptor>): OkHttpClient.Builder {
            loggingInterceptor.level = HttpLoggingInterceptor.Level.NONE

            val builder = MailAppModule.okHttpClientBuilder()
            interceptors.forEach { builder.addInterceptor(it) }
            // Added last so it logs the request after the header and authentication interceptors
            // have changed it.
            builder.addInterceptor(loggingInterceptor)
            return builder
        }
    }
}
