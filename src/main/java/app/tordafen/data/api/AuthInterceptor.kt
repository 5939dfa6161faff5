package app.tordafen.data.api

import app.tordafen.data.auth.AuthStore
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds `Authorization: Bearer <token>` when a token is stored. The token is read on every request,
 * because TokenRefreshInterceptor may have just saved a new one.
 */
class AuthInterceptor(private val store: AuthStore) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val token = store.tokenBlocking()
        val request = if (token.isNullOrBlank()) chain.request()
        else chain.request().newBuilder().header("Authorization", "Bearer $token").build()
        return chain.proceed(request)
    }
}
