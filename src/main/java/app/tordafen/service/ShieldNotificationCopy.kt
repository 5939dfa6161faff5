package app.tordafen.service

/**
 * Copy of the shield notification that the VPN keeps while it runs, free of any Android
 * dependency.
 */
object ShieldNotificationCopy {

    /** A null tier is one not read yet: the title names no plan. */
    fun title(tier: String?): String = when (tier) {
        null -> "Pacto — proteção ativa"
        "FREE" -> "Pacto — proteção básica ativa"
        else -> "Pacto $tier — proteção completa ativa"
    }

    fun text(gambling: Boolean, adult: Boolean): String = when {
        gambling && adult -> "Bloqueando sites de apostas e de conteúdo adulto."
        adult -> "Bloqueando sites de conteúdo adulto."
        else -> "Bloqueando sites e apps de apostas."
    }
}
