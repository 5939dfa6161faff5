/*
 * Holds the fixed Portuguese paywall texts and builds the checkout link for a chosen plan. The
 * screen reads the headlines, feature list, free-card texts, plan prices and footer as plain
 * constants. hotmartCheckoutUrl picks the offer code from the Plan and appends it to the private
 * checkout base. It adds the account email only when that email contains '@'.
 */
package app.tordafen.ui.paywall

import java.net.URLEncoder

/**
 * Textos e dados do paywall.
 */
object PaywallCopy {

    const val BRAND = "Pacto"

    const val HEADLINE_UPGRADE =
        "Bloqueia sites de apostas\nno seu celular."
    const val SUBHEAD =
        "Lista com mais de 8 mil sites de apostas, espera de 24h para desligar pelo app e aviso ao seu padrinho."
    const val HEADLINE_ACTIVE = "Mantenha a proteção ativa."

    val FEATURES = listOf(
        "Mais de 8 mil sites de apostas bloqueados no app",
        "Lista pública com mais de 600 mil domínios de apostas, atualizada toda semana pela internet",
        "Bloqueio opcional de sites adultos",
        "Espera de 24h para desligar a proteção pelo app",
        "Aviso ao padrinho se a proteção for desligada",
    )

    const val FREE_CARD_TITLE = "Mais de 8 mil sites de apostas bloqueados"
    const val FREE_CARD_BODY =
        "No plano pago: lista pública com mais de 600 mil domínios, atualizada toda semana, e aviso ao seu padrinho."
    const val FREE_CARD_CTA = "Ver o plano pago"

    const val FREE_OPTION = "Continuar grátis (mais de 8 mil sites, sem padrinho)"

    /**
     * The monthly price slot shows trial text rather than an amount; the charge itself is stated
     * in MONTHLY_DETAIL.
     */
    const val MONTHLY_PRICE = "7 dias grátis"
    const val YEARLY_PRICE = "R$ 149"
    const val MONTHLY_TITLE = "Mensal"
    const val YEARLY_TITLE = "Anual"
    // Linha de detalhe sob o nome do plano.
    const val MONTHLY_DETAIL = "Depois R$ 19,90/mês. Só cobra no fim do teste. Cancele quando quiser."
    /**
     * The per-month figure is the yearly price over twelve months: 149 / 12 = 12.416…, shown as
     * 12,42.
     */
    const val YEARLY_DETAIL = "Por ano. Sai R$ 12,42 por mês."
    const val CHECK_AGAIN = "Já paguei, verificar de novo"
    const val ALREADY_PAID = "Já pagou? Entre com o email da compra"

    const val FOOTER = "Pagamento pela Hotmart. Use o mesmo email da sua conta do Pacto. Cancele quando quiser. 7 dias de garantia (CDC art. 49). Em crise? CVV 188."

    /**
     * Link direto de checkout da Hotmart para o plano escolhido.
     */
    // off=<offer code> do plano; se houver um e-mail válido, ele vai
    // junto (codificado) com &checkoutMode=10.
    fun hotmartCheckoutUrl(plan: Plan, email: String?): String {
        // Any plan other than MONTHLY, which here can only be YEARLY, gets the yearly offer code.
        val offer = if (plan == Plan.MONTHLY) OFFER_MONTHLY else OFFER_YEARLY
        val sb = StringBuilder(CHECKOUT_BASE).append("?off=").append(offer)
        // A null email becomes empty here, so no email parameters are added.
        val e = email?.trim().orEmpty()
        // Only the '@' is checked: " a@b " is trimmed and sent, while "abc" yields just the off
        // parameter.
        if ('@' in e) {
            // URLEncoder turns '+' into %2B and '@' into %40, so the address cannot break the
            // query string.
            sb.append("&email=").append(URLEncoder.encode(e, "UTF-8"))
            sb.append("&checkoutMode=10")
        }
        return sb.toString()
    }

    enum class Plan { MONTHLY, YEARLY }

    private const val CHECKOUT_BASE = "https://pay.hotmart.com/S107994183J"
    private const val OFFER_MONTHLY = "hingmy51"
    private const val OFFER_YEARLY = "ueb9x1dz"
}
