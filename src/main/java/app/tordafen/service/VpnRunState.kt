package app.tordafen.service

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Estado de execução do VPN service.
 *
 * As transições usam compare-and-set, de modo que só um chamador
 * consegue marcar o serviço como iniciado (ou parado) de cada vez.
 */
class VpnRunState {

    /** Flow pra observação reativa (Compose, ViewModels). */
    private val _running = MutableStateFlow(false)
    val running: StateFlow<Boolean> = _running.asStateFlow()

    /**
     * Atomicamente marca o VPN como rodando. Retorna true se ele ainda
     * não estava rodando, ou seja, se esta chamada fez a transição.
     */
    fun markStarted(): Boolean = !getAndSet(_running, true)

    /**
     * Atomicamente marca o VPN como parado. Retorna o estado anterior.
     */
    fun markStopped(): Boolean = getAndSet(_running, false)

    /** Snapshot síncrono — pra checks rápidos. NÃO usar pra decisões críticas de race. */
    val isRunning: Boolean get() = _running.value

    /**
     * Retries the compare-and-set until it wins and returns the replaced value. For example, if
     * the value was false and v is true, it returns false, so markStarted returns true.
     */
    private fun getAndSet(target: MutableStateFlow<Boolean>, v: Boolean): Boolean {
        while (true) {
            val current = target.value
            if (target.compareAndSet(current, v)) return current
        }
    }
}
