package app.tordafen.service

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.tordafen.data.api.RetrofitClient
import app.tordafen.data.auth.AuthStore
import app.tordafen.data.blocklist.BigBlocklist
import app.tordafen.data.blocklist.Blocklist

/**
 * Sincroniza a blocklist destilada com a API; nos tiers pagos descarrega também a lista completa.
 * Se alguma parte falhar, pede retry.
 */
class BlocklistSyncWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        val auth = AuthStore.get(ctx)
        // A blocking read is fine here because doWork runs off the main thread.
        val token = auth.tokenBlocking()

        // Sem login → não tem como sincronizar; sai com sucesso para NÃO acionar retries.
        if (token.isNullOrBlank()) return Result.success()

        // Tenta sincronizar blocklist destilada via API
        val apiSuccess = runCatching {
            val payload = RetrofitClient.api(ctx).remoteBlocklist()
            // Persist runs only after fetch and merge succeed, so a failed fetch leaves the saved
            // list untouched.
            Blocklist.mergeRemote(payload.domains, payload.packages.map { it.packageName }, payload.version)
            Blocklist.persist(ctx)
            Log.i(TAG, "Blocklist re-sincronizada: ${payload.totalDomains}d + ${payload.totalPackages}p (v${payload.version})")
        }.onFailure { Log.w(TAG, "Sync da API falhou: ${it.message}") }.isSuccess

        // Tiers que não são FREE: download da lista completa
        val bigSuccess = if (auth.tierBlocking() != "FREE") {
            // Both a thrown exception and a null result count as failure. A retry reruns the API
            // sync and the download even if one of them succeeded.
            runCatching { BigBlocklist.download(ctx) }.getOrNull() != null
        } else true  // FREE não usa lista completa → considera sucesso

        // Se a sync da API ou a lista completa falhou, agenda retry
        return if (apiSuccess && bigSuccess) Result.success() else Result.retry()
    }

    companion object { private const val TAG = "PactoBlocklistSync" }
}
