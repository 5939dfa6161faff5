package app.tordafen.data.api

import android.util.Base64
import android.util.Log

import app.tordafen.data.auth.AuthStore

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.runBlocking

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

/**
 * Interceptor OkHttp que:
 * 1. Decodifica o JWT localmente para verificar a data de expiracao
 * 2. Se o token ja expirou, termina a sessao (limpa o AuthStore)
 * 3. Se o token expira em menos de 24h, chama POST /auth/refresh de forma sincrona
 * 4. Atualiza o token no AuthStore (DataStore) de forma transparente
 * 5. Se o servidor responder 401 com um token presente, termina a sessao
 * O request original segue sempre — se o refresh falhar, segue com o token atual
 */
class TokenRefreshInterceptor(
    private val store: AuthStore,
) : Interceptor {

    // Flag para evitar refreshes simultaneos (race condition)
    private val refreshing = AtomicBoolean(false)

    // Cliente proprio sem o auth interceptor para nao criar loop
    private val refreshClient: OkHttpClient by lazy {
        // Built apart from the chain's client, so the refresh call never passes back through this
        // interceptor.
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val token = store.tokenBlocking()

        // Token expirado termina a sessao; se expira em menos de 24h, refresh proativo
        if (!token.isNullOrBlank()) {
            // A token with no readable positive exp counts as neither expired nor due, so it is
            // sent unchanged.
            if (isExpired(token)) {
                forceLogout("token expirado")
            } else if (shouldRefresh(token)) {
                tryRefresh(token)
            }
        }

        // Prossegue com o request original (token atual)
        val response = chain.proceed(chain.request())
        // Uses the token read before the request, so requests made with no stored token never
        // trigger a logout on 401.
        if (response.code == 401 && !token.isNullOrBlank()) {
            forceLogout("401 do servidor")
        }
        return response
    }

    private fun isExpired(jwt: String): Boolean {
        val exp = extractExp(jwt) ?: return false
        // exp is in seconds; when exp equals now the difference is 0, which already counts as
        // expired.
        return exp - System.currentTimeMillis() / 1000 <= 0
    }

    private fun forceLogout(reason: String) {
        Log.w("TokenRefresh", "Sessao terminada: $reason")
        runBlocking {
            store.clear()
        }
    }

    /**
     * Retorna true se o token expira em menos de 24h (86400 segundos) e ainda e valido.
     */
    private fun shouldRefresh(jwt: String): Boolean {
        val exp = extractExp(jwt) ?: return false

        val nowSeconds = System.currentTimeMillis() / 1000
        // Example: 86400 seconds left refreshes, 86401 does not; 0 or less is left to isExpired.
        val remainingSeconds = exp - nowSeconds

        // Token expira em menos de 24h e ainda e valido
        return remainingSeconds in 1..86400
    }

    /**
     * Decodifica o payload do JWT (sem validar assinatura — so ler o exp).
     * Retorna null se o token for invalido ou nao tiver exp positivo.
     */
    private fun extractExp(jwt: String): Long? {
        return try {
            val parts = jwt.split(".")
            if (parts.size != 3) return null

            // The payload segment is base64url; any decode or parse failure lands in the catch and
            // yields null.
            val payload = Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP)
            val json = JSONObject(String(payload, Charsets.UTF_8))
            val exp = json.optLong("exp", 0)
            if (exp > 0L) exp else null
        } catch (_: Exception) {
            null
        }
    }

    private fun tryRefresh(currentToken: String) {
        // So um refresh por vez
        if (!refreshing.compareAndSet(false, true)) return

        try {
            val request = Request.Builder()
                .url((System.getProperty(RetrofitClient.BASE_URL_PROPERTY) ?: "https://backend.example/api/") + "auth/refresh")
                .post("{}".toRequestBody("application/json".toMediaType()))
                .header("Authorization", "Bearer $currentToken")
                .build()

            val response = refreshClient.newCall(request).execute()
            if (response.isSuccessful) {
                val body = response.body?.string()
                if (body != null) {
                    val json = JSONObject(body)
                    val newToken = json.optString("token", "")
                    if (newToken.isNotBlank()) {
                        // Salva o novo token de forma sincrona
                        kotlinx.coroutines.runBlocking {
                            store.saveToken(newToken)
                        }
                        Log.i("TokenRefresh", "Token refreshed proactively")
                    }
                }
            }
            response.close()
        } catch (e: Exception) {
            // Refresh falhou — segue com o token atual
            Log.w("TokenRefresh", "Proactive refresh failed: ${e.message}")
        } finally {
            // Reset even after a failure so a later request can try again.
            refreshing.set(false)
        }
    }
}
