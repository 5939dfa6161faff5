package app.tordafen.service

import app.tordafen.data.api.HeartbeatDto

/**
 * Regras puras da telemetria, sem dependencias de Android.
 */
object HeartbeatPolicy {
  /** Periodicidade do worker em horas. */
  const val PERIOD_HOURS = 6L

  /** Menor intervalo entre envios. */
  const val MIN_INTERVAL_MS = 3L * 60L * 60L * 1000L

  fun shouldSend(lastSentMs: Long, nowMs: Long, force: Boolean): Boolean {
    if (force) return true
    // Nunca enviado, ou relogio voltou: envia e ancora o novo instante.
    if (lastSentMs <= 0L || nowMs < lastSentMs) return true
    // Example: last sent at 10:00, so the next unforced send is allowed from 13:00.
    return nowMs - lastSentMs >= MIN_INTERVAL_MS
  }

  fun payload(
    deviceId: String,
    protectionOn: Boolean,
    appVersion: String,
    timezone: String?,
  ): HeartbeatDto = HeartbeatDto(
    deviceId = deviceId,
    protectionOn = protectionOn,
    appVersion = appVersion,
    platform = "ANDROID",
    timezone = timezone?.takeIf { it.isNotBlank() },
  )

  /**
   * Sem codigo: enviado. Falha sem resposta HTTP (-1), 408, 429 e 5xx voltam a
   * tentar; os demais codigos HTTP param.
   */
  fun outcome(httpCode: Int?): Outcome = when {
    httpCode == null -> Outcome.SENT
    httpCode == -1 -> Outcome.RETRY
    // Any other code, such as 400, 401 or 404, stops without retrying, because resending the same
    // body is not expected to help.
    httpCode == 408 || httpCode == 429 || httpCode in 500..599 -> Outcome.RETRY
    else -> Outcome.STOP
  }

  enum class Outcome { SENT, RETRY, STOP }
}
