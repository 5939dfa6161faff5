/*
 * Decides whether a host name or an Android package name should be blocked. It draws on built-in
 * sets, rule files read from assets, remotely supplied lists and user-added domains, all held in
 * one process-wide object. Until init or loadEmbedded runs, the gambling and adult rules are
 * HostRules.EMPTY, and loadCached brings back the remote and user entries that persist saved
 * earlier. mergeRemote, addUserDomain and setUserDomains each swap in a whole new set held in a
 * volatile field. matchesHost and matchesPackage read that state on every call and choose their
 * checks by the tier string and the requested BlockCategory values.
 */
package app.tordafen.data.blocklist

import android.content.Context
import java.io.InputStream
import java.util.Locale

/**
 * As a Kotlin object there is one instance per process, so every caller shares its fields. The
 * mutable ones are volatile and are only ever reassigned to a new set, never edited in place.
 */
object Blocklist {

    /**
     * A shorter lowercase domain set, paired by name with FREE_TIER_PACKAGES. Its entries mix bare
     * words with dotted names, and all of them are already in the lowercase form that
     * normalizeHost gives hosts.
     */
    val FREE_TIER_DOMAINS = setOf(
        "bet365", "sportingbet", "pixbet", "betano", "blaze", "betfair", "kto.com", "f12.bet",
        "vaidebet", "estrelabet", "betway", "superbet", "bet7k", "galera.bet",
        "betmotion", "brabet", "betnacional", "betsson", "1xbet", "novibet", "realsbet",
        "mrjack.bet", "pagbet", "brazino777", "leovegas", "888casino", "pokerstars", "playpix",
        "jonbet", "betwarrior", "1win", "tigrinho.com", "fortune-tiger", "fortune-ox",
        "aviator", "spaceman", "mostbet", "arbety", "melbet", "22bet",
        "stake.com", "bc.game", "roobet", "rollbit", "crash.game", "mines.game",
        "sportsbet", "pinnacle", "betpix", "rivalo"
    )

    /**
     * Used by matchesPackage on every tier, and in place of PACKAGES when the tier is exactly
     * "FREE".
     */
    val FREE_TIER_PACKAGES = setOf(
        "com.bet365", "com.sportingbet", "com.pixbet", "com.betano", "com.blaze", "com.betfair",
        "br.com.kto", "com.f12.bet", "com.vaidebet", "com.estrelabet", "com.betway", "com.superbet",
        "com.bet7k", "com.galera.bet", "com.betmotion", "com.brabet", "com.betnacional", "com.betsson",
        "com.1xbet", "com.novibet", "com.realsbet", "com.mrjack", "com.pagbet", "com.brazino777",
        "com.leovegas", "com.888casino", "com.pokerstars", "com.playpix", "com.jonbet", "com.betwarrior",
        "com.onewin", "com.mostbet", "com.arbety", "com.melbet", "com.twentytwobet", "com.stake",
        "io.bcgame", "com.roobet", "com.rollbit", "com.sportsbet", "com.pinnacle", "com.betpix",
        "com.rivalo"
    )

    /**
     * Entries take several shapes: bare words, names containing a dot, and fragments that begin
     * with a dot or end with a slash, such as ".bet.br" and ".bet/". The latter only make sense as
     * pieces of a longer string, not as whole host names. Every entry is lowercase.
     */
    val DOMAINS = setOf(
        // Classic mainstream gambling sites
        "bet365", "sportingbet", "pixbet", "betano", "kto.com", "stake.bet", "f12.bet",
        "vaidebet", "estrelabet", "blaze", "betfair", "betway", "superbet", "bet7k",
        "galera.bet", "betmotion", "brabet", "bandbet", "novibet", "mcgames", "reidopitaco",
        "pinnacle", "1xbet", "paripesa", "bacanaplay", "betnacional", "esportiva.bet",
        "esportivabet", "betsson", "betpix", "betsul", "betvip", "betcris", "betclic",
        "h2bet", "luvabet", "lottoland", "playpix", "rivalo", "sportsbet", "tipico",
        "tonybet", "unibet", "wonkabet", "bingo.bet.br", "realsbet", "mrjack.bet",
        "betpix365", "pagbet", "segurobet", "aposta1", "ijogo", "luva.bet", "cassino.bet",
        "betboom", "betfire", "brazino777", "leovegas", "888casino", "888sport",
        "pokerstars", "partypoker", "ggpoker", "winamax", "bwin", "ladbrokes",
        "paddypower", "betmgm", "caesars", "draftkings", "fanduel", "betrivers",
        "jonbet", "betwarrior", "betcity", "parimatch", "esportesdasorte", "onabet",
        "pinnaclesports", "aposta.la", "betpark", "betgratis", "betpremium", "hanzbet",
        "xpbet", "lubet", "betsat", "sportaza", "betmarino", "prontabet", "betobet",
        "betbry", "betconstruct", "betmines", "betgold", "maxbet", "n1bet", "betboo",
        "bettilt", "betmaster", "1win", "1-win", "onewin", "20bet", "20-bet",
        "22bet", "22-bet", "arbety", "arbethy", "mcwbet", "mcw777", "mcwcasino",
        "mcwgames", "sambabet", "samba.bet", "campobet", "campo.bet", "netbet",
        "mostbet", "mostplay", "melbet", "mel-bet", "megapari", "mega-pari",
        "linebet", "line-bet", "betspeed", "bet-speed", "greenbet", "green-bet",
        "lampionsbet", "lampions", "bullsbet", "bulls.bet", "r7bet", "r7.bet",
        "r7casino", "mrbet", "mr.bet", "vbet", "v-bet", "betwinners", "betwinner",
        "solverde", "playfortuna", "play-fortuna", "betandreas", "bet-andreas",
        "pin-up", "pinup.bet", "pinupcasino", "leon.bet", "leonbet", "dafabet",
        "dafa.bet", "fun88", "fun-88", "10bet", "10-bet", "betworld", "bet-world",
        "inplaybet", "in-play", "tornadobet", "tornado-bet", "sportbet", "sport-bet",
        "betrebels", "bet-rebels", "helabet", "hela-bet", "betlion", "bet-lion",
        "chancebet", "chance-bet", "liderbet", "lider.bet", "sortenabet", "sortena.bet",
        "betou", "bet-ou", "bateu.bet", "bateubet", "geralbet", "geral.bet",
        "b2x.bet", "b2xbet", "betdasorte", "bet-da-sorte", "lancedesorte",
        "lance-de-sorte", "betesporte", "bet-esporte", "betfusion", "bet-fusion",
        "donald.bet", "donaldbet", "betpontobet", "5gbet", "xz5g", "bodog",
        "betonline", "campeonbet", "codere", "favbet", "ivibet", "izzicasino",
        "lilibet", "marathonbet", "rabona", "rivalry", "sapphirebet", "slottica",
        "stanleybet", "superbahis", "titanbet", "twincasino", "twin.casino", "winmasters",
        // Casino brands
        "jackpotcity", "spinpalace", "royalvegas", "rubyfortune", "allslots", "jeetcity",
        "ninecasino", "nationalcasino", "bizzo.casino", "vulkanvegas", "icecasino",
        "freshcasino", "fairspin", "kingbilly", "casinofriday", "slotwolf", "norabahis",
        "casinorocket", "wildfortune", "betamo", "casinozer", "goldenstar",
        "supercasino", "luckycasino", "vegascasino", "playluck", "playojo", "casinoland",
        "casinoroom", "casinocom", "genesis.casino", "casinoeuro", "slottyvegas",
        "slotsmagic", "slotsmillion", "luckydays", "luckyme.casino", "luckybird",
        "wazamba", "betchan", "casinonic", "yoyo.casino", "wildsultan", "playregal",
        "tsars.casino", "dolly.casino", "oshi.casino",
        // Blaze.com / crash game brands
        "blaze.com", "blaze1.space", "blaze.bet", "spaceman.bet",
        "crashgame.bet", "tigerfortune", "tigergaming", "doublebet", "double.bet",
        // Numeric and generic brand patterns
        "win96", "win97", "win98", "win99", "bet777", "casino777",
        "slots777", "777bet", "888bet", "999bet", "win777", "lucky777",
        "bet999", "casino999", "win999", "gold999", "bet123", "casino123",
        "win123", "bet456", "casino456", "bet789", "casinoplus", "betplus", "winplus",
        // Pix-branded and game-title domains
        "pixgaming", "pixbets", "pixfortune", "pixcasino", "pixjogo", "pixluck", "pixwin",
        "pixslots", "pixbet.io", "pixgame", "pixplay", "pixcash", "pixmoney", "pixprize",
        "pixjackpot", "pixbingo", "pixroleta", "pixslot", "aviatorgame", "tigrinho.app",
        "fortuneox", "spaceman.bet", "mines-game", "crash-game", "double-game", "penalty.game",
        "penaltygold", "cashorbust", "fortunedragon", "fortunepanda", "luckystreak", "crazytime",
        "monopolylive", "dreamcatcher", "fortunetiger", "fortune-tiger", "tigrinho",
        "fortunerabbit", "fortune-rabbit", "fortunemouse", "fortune-mouse", "sweetbonanza",
        "sweet-bonanza", "gatesofolympus", "gates-of-olympus", "bigbass", "big-bass",
        "sugarrush", "sugar-rush", "doghouse", "dog-house", "buffalowing", "buffalo-king",
        "starlight.princess", "starlightprincess", "wildwest", "wild-west-gold", "fruityparty",
        "book-of-dead",
        // Crypto casinos
        "rollbit", "bcgame", "duelbits", "roobet", "metaspins", "cloudbet", "thunderpick",
        "gamdom", "stake.us", "jackpot.city", "bitstarz", "mbitcasino", "cryptoslots",
        "bitcoincasino", "7bitcasino", "katsubet", "cryptogames", "betfury", "trustdice",
        "fortunejack", "bitsler", "sportsbet.io", "betcoin", "bitcasino", "livecasino.io",
        "wink.org", "earnbet", "luckyblock", "megadice", "shuffle.com", "shufflecasino",
        // Classic TLDs / common gambling substrings
        ".bet.br", ".bet/", ".cassino", ".casino", "casino-on", "online-casino",
        "slots-online", ".apostas", "apostaonline", "aposta-online",
        "cassino-online", "jogos-online",
        // Comparators / review sites
        "oddschecker", "oddsportal", "apostaganha", "bestbettingsites",
        "gamblinginsider", "casinoguru", "askgamblers", "thepunterspage",
        "guiadaapostas", "apfrancais", "apostasonline",
        // Additional sports / casino / crypto / lottery / prediction
        "afun", "a247", "apostamax", "apostabet", "apostatudo",
        "betaki", "betapp", "betbra", "betcaixa", "betcopa", "betfalcons", "betfast",
        "betgorillas", "betgo", "betespecial", "brasildasorte", "brasilbet",
        "bravo.bet", "brbet", "brxbet", "casadeapostas", "cbesportes",
        "donosdabola", "energia.bet", "esporte365", "faz1bet", "fazobet",
        "fogo777", "fulltbet", "fybet", "ganheibet", "gingabet",
        "goldebet", "hiperbet", "jogalimpo", "jogao.bet", "jogodeouro", "jogoonline",
        "kbet", "kingpanda", "lottu", "luck.bet", "magicjackpot", "matchbook",
        "maximabet", "megabet", "meridianbet", "mmabet", "montecarlos", "multibet",
        "nossabet", "obabet", "oleybet", "onlybets", "papigames", "pin.bet",
        "playuzu", "pq777", "qgbet", "reals.bet", "ricobet", "seubet",
        "sorteonline", "spin.bet", "sportybet", "startbet", "supremabet", "telesena.bet",
        "tivobet", "tiger.bet", "tropino", "ultrabet", "upbet", "vera.bet",
        "versusbet", "vertbet", "vivasorte", "vivaro", "wjcasino", "zeroum.bet",
        "zonadejogo", "1pra1", "4play", "4win", "5g.bet", "55w",
        "b1bet", "bet4", "p9.bet", "7games", "7gamesbet", "cassinopix",
        "cassino.pix", "br4bet", "br4.bet", "aviaobet", "aviao.bet", "pagolbet",
        "pagol.bet", "recebabet", "receba.bet", "alfa.bet", "alfabet",
        "lotogreen", "apostou", "vupi", "bolsadeaposta", "baubingo",
        "betdomilhao", "xbetcaixa", "megaaposta", "goldebet",
        "golde.bet", "betbuffalos", "arenaplus",
        "bingoplus", "hilgardo", "betao.bet", "jogajunto",
        "sortenabet", "sortena.bet", "7kbet", "7k.bet",
        "888poker", "coinpoker", "wptglobal", "natural8", "pppoker", "pokerking",
        "supremapoker", "aconcaguapoker",
        "polymarket", "kalshi", "predictit", "prophetx", "pitaco",
        "cartola", "cartolapro", "sorare", "draft5", "fanbit", "reidopitaco",
        "novig", "manifold.markets", "metaculus", "playbonds",
        "lotodobicho", "deubichos", "jogodobicho", "pontodobicho", "jogo-bicho",
        "intersena", "megaloterias",
        "thelotter", "lotto247", "loteria.com",
        "bingo77", "lotoplay", "drbingo",
        "sorteocap", "coincasino", "betpanda", "justcasino", "wild.io",
        "vave", "crashino", "winz.io", "bets.io", "wolf.bet",
        "betplay.io", "cryptoleo", "heybets", "mirax", "neospin", "casinoin",
        "bitdreams", "betzino", "mybookie",
        "bovada", "ignitioncasino", "cafeecasino", "slotocash", "duckyluck",
        "punt.casino", "ozwin", "coins.game",
        "betclic", "royalpanda", "casumo", "rizk", "mrgreen", "leobet", "betvictor",
        "skybet", "betfred", "betdaq", "interwetten", "betsafe", "comeon", "karamba",
        "redbet", "energycasino", "videoslots", "casinoheroes", "dunder", "thrills",
        "optibet", "totobet", "highroller", "spinia", "betiton", "21.com", "joycasino",
        "cbet", "fezbet", "betinia", "ibet",
        "ojogodobicho", "eojogodobicho", "bichoonline", "palpitedobicho",
        "resultadodobicho", "deunoposte",
        "tipsterbot", "bet2invest", "academiadasapostas", "terrordasbets",
        "protipsmaster", "betburger", "oddsjam", "oddspedia", "betexplorer", "forebet",
        "bettingexpert", "tipstrr", "blogabet",
        "betwin", "winbet", "betmax", "maxwin", "luckywin", "goldenbet", "platinumbet",
        "diamondbet", "megawin", "superwin", "ultrawin", "betflash", "flashbet",
        "turbobet", "rocketbet", "speedbet", "royalbet", "imperialbet", "premiumbet",
        "elitebet", "probet", "vipbet", "topbet", "bestbet", "starbet", "primebet",
        "betmaster", "casinomaster"
    )

    /**
     * Normalizes the host first, so "Site.Example." and "site.example" get the same answer.
     * matchesHost runs this same whitelist test before any blocking test, so a host that passes it
     * is never reported as blocked there.
     */
    fun isWhitelisted(host: String): Boolean =
        whitelistSet().matchesSuffix(normalizeHost(host))

    /**
     * Both sides are lowercased, because BANK_PACKAGES holds a mixed-case entry. A name matches an
     * entry when it is equal to it or continues past it with a dot. With an entry "x.y", both
     * "x.y" and "x.y.app" match, but "x.yz" does not.
     */
    fun isBankPackage(pkg: String): Boolean {
        val p = pkg.lowercase()
        return BANK_PACKAGES.any { bank -> p == bank.lowercase() || p.startsWith("${bank.lowercase()}.") }
    }

    /**
     * Phrases contain spaces and in places accented letters, so none can equal a normalized host
     * name. Every entry is lowercase.
     */
    val KEYWORDS = setOf(
        "aviator", "tigrinho", "fortune tiger", "fortune ox", "spaceman", "fortune mouse", "fortune rabbit", "fortune dragon",
        "sweet bonanza", "gates of olympus", "sugar rush", "big bass",
        "lucky neko", "mahjong ways", "wild bandito", "ganesha gold", "starlight princess",
        "dog house", "buffalo king", "book of dead",
        "mega roulette", "lightning roulette", "crazy time", "dream catcher", "monopoly live",
        "cash or crash", "plinko", "mines game", "dice game", "mines bet", "penalty shoot",
        "penalty gold", "crash game", "double game",
        "jogo do bicho", "cassino", "cassinopix", "casino online", "roleta online",
        "blackjack online", "slots online", "aposta esportiva", "apostar online",
        "casa de aposta", "aposta pix", "bet pix", "aposta gratis", "bonus aposta",
        "caça niquel", "maquininha", "slot machine", "poker online", "baccarat online",
        "aposta ilegal", "bet ilegal", "bet pirata", "ganhar dinheiro apostando",
        "robo de apostas", "sinal de aposta", "grupo de apostas",
        "plataforma de previsao", "previsao esportiva", "trader esportivo", "tipster",
        "treasure island", "cash or bust", "jogo do bicho",
        "loteria online", "bingo online", "video bingo", "raspadinha online", "keno online",
        "prediction market", "mercado preditivo", "apostas preditivas",
        "fantasy esportivo", "daily fantasy", "scratch card",
        "fortune dragon", "fortune panda", "lucky neko"
    )

    /**
     * Matched by matchesPackage, with FREE_TIER_PACKAGES, for every tier except "FREE", either
     * exactly or as a parent of a longer package name.
     */
    val PACKAGES = setOf(
        "com.bet365", "com.betano", "com.pixbet", "com.stake", "com.blaze",
        "br.com.kto", "com.sportingbet", "com.betfair", "com.betway",
        "com.superbet", "com.bet7k", "com.galera", "com.betmotion",
        "br.com.brabet", "com.novibet", "com.estrelabet", "com.betnacional",
        "com.f12.bet", "com.vaidebet", "com.parimatch", "com.onexbet",
        "com.betclic", "com.unibet", "com.tipico", "com.williamhill", "com.draftkings", "com.fanduel", "com.realsbet",
        "com.mrjack", "br.com.pagbet", "com.brazino", "com.leovegas",
        "com.casino888", "com.pokerstars", "com.bwin", "com.betmgm", "com.caesars",
        "com.betrivers", "com.jonbet", "com.betwarrior", "com.betboom",
        "com.esportesdasorte", "br.com.onabet", "com.xpbet", "com.arbety",
        "com.sportaza", "com.linebet", "com.megapari", "com.x22bet", "com.melbet",
        "com.mostbet", "com.onewin", "com.betmaster", "com.betboo", "com.bettilt",
        "com.jackpotcity", "com.spinpalace", "com.vulkanvegas", "com.bitstarz", "com.n1casino",
        "com.nationalcasino", "com.onewin", "com.x22bet", "com.x20bet", "com.arbety",
        "com.mcwbet", "com.sambabet", "com.campobet", "com.netbet",
        "com.mostbet", "com.melbet", "com.megapari", "com.linebet", "com.betspeed",
        "com.bullsbet", "com.r7bet", "com.mrbet", "com.vbet", "com.betwinner",
        "com.playfortuna", "com.betandreas", "com.pinup", "com.leonbet",
        "com.dafabet", "com.fun88", "com.10bet", "com.tornadobet",
        "com.helabet", "com.betrebels", "com.lampionsbet", "com.greenbet",
        "com.jackpotcity", "com.spinpalace", "com.vulkanvegas",
        "com.bitstarz", "com.n1casino", "com.nationalcasino",
        "com.ninecasino", "com.icecasino",
        "com.wazamba", "com.betchan", "com.luckydays", "com.betfury",
        "com.fortunejack", "com.luckyblock",
        // Casino/slots/poker apps
        "com.casino.slots", "com.slotomania", "com.huuuge.casino", "com.playtika",
        "com.zynga.poker", "com.me2on.pokerking", "com.ggpoker", "com.888poker",
        "com.coinpoker", "com.wptglobal", "com.natural8", "com.pppoker",
        // Sports-lottery / pitaco / exotic apps
        "com.reidopitaco", "com.pitaco", "com.lottoland",
        "com.playbonds", "com.polymarket", "com.kalshi",
        "com.7games", "com.7gamesbet", "com.br4bet", "com.aviaobet",
        "com.pagolbet", "com.recebabet", "com.alfabet", "com.lotogreen",
        "com.vupi", "com.baubingo", "com.goldebet",
        "com.arenaplus", "com.bingoplus", "com.hilgardo", "com.jogajunto",
        "com.bodog", "com.marathonbet", "com.codere",
        "com.rivalry", "com.ivibet", "com.rabona",
        "com.titanbet", "com.winmasters", "com.twincasino",
        "com.betvictor", "com.skybet", "com.betfred",
        "com.casumo", "com.mrgreen", "com.royalpanda",
        "com.energycasino", "com.videoslots",
        // Further sports / casino apps
        "com.bovada", "com.mybookie", "com.afun", "com.betsson",
        "com.pinnacle", "com.matchbook", "com.sportybet",
        "com.coincasino", "com.betpanda", "com.vave"
    )

    /** What matchesPackage checks on every tier except "FREE", built once. */
    private val PAID_TIER_PACKAGES = PACKAGES + FREE_TIER_PACKAGES

    /**
     * Read only by isBankPackage, which lowercases each entry before comparing, so mixed case here
     * still matches. matchesPackage never consults this set.
     */
    val BANK_PACKAGES = setOf(
        "com.nu.production", "br.com.inter", "br.com.intermedium", "com.c6bank.app", "com.neon",
        "br.com.will.app", "br.com.original", "br.com.modalmais", "br.com.agibank",
        "br.com.sofisa.app", "com.bancobmg", "br.com.daycoval.app", "br.com.bb.android",
        "com.bradesco", "br.com.bradesco.next", "com.itau", "com.itau.personnalite", "br.com.itau",
        "com.santander.app", "br.com.santander.way", "br.gov.caixa.tem", "br.com.gabba.caixa",
        "br.com.sicoob.app", "br.com.sicredi.app", "br.com.banrisul", "br.com.unicred",
        "br.com.brb", "br.com.safra.SafraWallet",
        "br.com.xp.carteira", "com.btgpactual.pangea", "br.com.rico", "br.com.clear",
        "br.com.genial", "com.mercadopago.wallet", "com.picpay",
        "br.com.pagseguro", "com.pagseguro.app", "br.com.stone.ton", "com.recargapay",
        "br.com.ame", "com.99app.pay"
    )

    /**
     * Built once into a DomainHashSet by WHITELIST_SET_LAZY. Because matchesHost tests the
     * whitelist before user and remote domains, any host this set exempts stays unblocked even if
     * a user or remote list names it. One entry has no dot at all.
     */
    val WHITELIST = setOf(
        "nubank.com.br", "nu.com.br", "nubank.com", "nuinvest.com.br",
        "inter.co", "bancointer.com.br", "c6bank.com.br", "c6bank.com",
        "neon.com.br", "willbank.com.br", "original.com.br", "bancooriginal.com.br",
        "modalmais.com.br", "agibank.com.br", "sofisa.com.br", "sofisadireto.com.br",
        "bmg.com.br", "bancobmg.com.br", "daycoval.com.br", "mercadopago.com",
        "mercadopago.com.br", "mercadolivre.com.br", "mercadolibre.com",
        "picpay.com", "pagseguro.com.br", "pagseguro.uol.com.br", "pagbank.com.br",
        "stone.com.br", "ton.com.br", "iti.itau", "iti.com.br",
        "bb.com.br", "bancodobrasil.com.br", "itau.com.br", "itau.com",
        "itau-unibanco.com.br", "bradesco.com.br", "bradesco", "next.me",
        "santander.com.br", "santander.com", "caixa.gov.br", "banrisul.com.br",
        "sicredi.com.br", "sicoob.com.br", "unicred.com.br",
        "banestes.com.br", "brb.com.br", "safra.com.br", "bancosafra.com.br",
        "xpi.com.br", "xpinvestimentos.com.br", "rico.com.vc", "clear.com.br",
        "btgpactual.com", "btgpactual.com.br", "genialinvestimentos.com.br",
        "orama.com.br", "easynvest.com.br", "toroinvestimentos.com.br", "avenue.us",
        "asaas.com", "iugu.com", "pagar.me", "cielo.com.br", "getnet.com.br",
        "userede.com.br", "rede.com.br", "recargapay.com.br", "99app.com",
        "amedigital.com", "hotmart.com", "pay.hotmart.com",
        "gov.br", "jus.br", "leg.br", "mp.br",
        "pactoapp.com.br", "tordafen.app", "flashscore.com.br", "casino.org"
    )

    /**
     * Brand words are followed at the end by short generic fragments such as "xxx" and "porn".
     * Those can only be meaningful when found inside longer host names. Every entry is lowercase.
     */
    val ADULT_DOMAINS = setOf(
        "pornhub", "xvideos", "xnxx", "xhamster", "redtube", "youporn", "tube8",
        "spankbang", "thumbzilla", "porntrex", "eporner", "tnaflix", "drtuber",
        "upornia", "txxx", "hclips", "voyeurhit", "anyporn", "sexvid",
        "sunporno", "pornone", "fuq.com", "porndig", "porngo", "pornrox",
        "4tube", "pornerbros", "extremetube", "keezmovies", "beeg", "youjizz",
        "xbabe", "3movs", "alohatube", "vporn", "fapcat", "gotporn",
        "nuvid", "tubegalore", "tubesafari", "perfectgirls", "motherless",
        "heavy-r", "ixxx", "hqporner", "daftsex", "sxyprn", "megatube",
        "porntube", "pornovideo", "tuberel", "pornhat", "fux", "sexu.com",
        "porn.com", "porno.com",
        "brazzers", "realitykings", "bangbros", "naughtyamerica", "mofos",
        "digitalplayground", "wicked.com", "penthouse", "playboy", "hustler",
        "vivid", "kink.com", "blacked", "tushy", "vixen", "deeper",
        "bangbros18", "twistys", "babes.com", "nubiles", "teamskeet",
        "puremature", "passionhd", "fantasyhd", "pornpros", "eroticax",
        "darkx", "hardx", "julesjordan", "manuelferrara", "evilangel",
        "dogfart", "adulttime", "girlsway", "sweetsinner", "newsensations",
        "dorcelclub", "privateclassics", "private.com",
        "letsdoeit", "fakehub", "faketaxi", "sexart", "metart", "femjoy",
        "domai", "hegre",
        "chaturbate", "stripchat", "cam4", "myfreecams", "bongacams",
        "livejasmin", "camsoda", "flirt4free", "imlive", "streamate",
        "camster", "xlovecam", "jerkmate", "cams.com", "camwhores",
        "recurbate", "cam4.com.br", "xcams", "camonster",
        "onlyfans", "fansly", "manyvids", "clips4sale", "iwantclips",
        "loyalfans", "fancentro", "admireme", "justfor.fans", "frisk.chat",
        "faphouse", "modelhub", "pornhubpremium",
        "hentaihaven", "hanime", "nhentai", "e-hentai", "hitomi.la",
        "rule34", "gelbooru", "danbooru", "sankaku", "fakku", "tsumino",
        "hentai2read", "hentaimama", "hentaistream", "animeidhentai",
        "hentaigasm", "muchohentai", "hbrowse", "simply-hentai",
        "pururin", "luscious.net", "doujins.com", "hentaifox", "sexlog",
        "filmesporno", "porno.blog", "videosporno", "pornobrasileiro",
        "safada", "videosdesexo", "brasileirinhas", "sexxxy", "putaria",
        "novinhas", "gostosa.blog", "canaldasafada", "pornoamador",
        "caseiroporno", "amadorporno", "brasilporno",
        "pornogratis", "videosdesexogratis", "pornobrasileirinho",
        "buceta", "sexogratis", "transex",
        "pornmd", "nudevista", "fapello", "coomer", "simpbaddies",
        "thothub", "dirtyship", "faponic", "lewdweb", "noodlemagazine",
        "adultfriendfinder", "ashleymadison", "fling.com", "xmatch",
        "instabang", "benaughty", "adultwork", "skipthegames", "megapersonals",
        "scrolller", "redgifs", "gfycat.porn", "pornzog", "pornkai",
        "porndoe",
        // Generic TLD / word fragments
        "xxx", "porn", ".adult", "livesex", "sexcam",
        "freeporn", "livecam", "camgirl", "escortguide", "erotic"
    )

    /**
     * Lowercase multi-word phrases, one with an accented letter. Like KEYWORDS, they cannot equal
     * a normalized host name.
     */
    val ADULT_KEYWORDS = setOf(
        "pornô", "pornografia", "porno gratis", "videos adultos",
        "webcam adulto", "sexo ao vivo", "filmes adultos", "site adulto",
        "conteudo adulto", "cam girl", "cam boy", "striptease",
        "only fans", "live sex", "adult video", "escort service",
        "acompanhante luxo", "hentai online", "xxx video"
    )

    /**
     * matchesPackage checks this set only when categories contains ADULT, and on every tier. Only
     * the incoming package is lowercased there, so entries must stay lowercase to ever match.
     */
    val ADULT_PACKAGES = setOf(
        "com.pornhub.android", "com.xvideos", "com.xnxx", "com.xhamster",
        "com.chaturbate", "com.stripchat", "com.bongacams", "com.cam4",
        "com.myfreecams", "com.livejasmin", "com.jerkmate", "com.camsoda",
        "com.onlyfans", "com.fansly", "com.manyvids",
        "com.redtube", "com.youporn", "com.tube8", "com.spankbang",
        "com.adultfriendfinder", "com.ashleymadison", "com.hanime"
    )

    /**
     * Starts as HostRules.EMPTY and is replaced whole by loadEmbedded. Being volatile, a thread
     * calling matchesHost sees the new rules once they are assigned.
     */
    @Volatile
    private var gamblingRules: HostRules = HostRules.EMPTY

    /**
     * Same lifecycle as gamblingRules. matchesHost consults it only when ADULT is among the
     * requested categories.
     */
    @Volatile
    private var adultRules: HostRules = HostRules.EMPTY

    /**
     * Lowercased by mergeRemote. matchesHost checks it after the whitelist, for every tier and for
     * any categories passed, even an empty set.
     */
    @Volatile
    private var remoteDomains: Set<String> = emptySet()

    /**
     * Reassigned by addUserDomain, setUserDomains and loadCached, never edited in place. A caller
     * already iterating the old set is unaffected by a change.
     */
    @Volatile
    private var userDomains: Set<String> = emptySet()

    /**
     * matchesPackage tests this set last, regardless of tier or categories. Entries are lowercased
     * on the way in by mergeRemote.
     */
    @Volatile
    private var remotePackages: Set<String> = emptySet()

    /**
     * Readable from outside but assigned only by mergeRemote and loadCached. It is an empty string
     * until one of them runs.
     */
    @Volatile
    var remoteVersion: String = ""
        private set

    /**
     * Name of the private preferences file shared by persist and loadCached. The four key strings
     * used in those two methods must stay identical in both, or cached data will not be found.
     */
    private const val CACHE_PREFS = "blocklist_cache"

    /** Number of gambling domains in the embedded rules. */
    fun getEmbeddedGamblingDomainCount(): Int = gamblingRules.domains.size

    /**
     * Replaces rather than adds, so entries from an earlier merge that are missing from the new
     * lists stop matching. For example, ["Foo.COM", "foo.com"] becomes the one-entry set
     * {"foo.com"}. Nothing is written to storage here; persist must be called for the lists to
     * survive a restart.
     */
    fun mergeRemote(domains: List<String>, packages: List<String>, version: String) {
        remoteDomains = domains.map { it.lowercase() }.toSet()
        remotePackages = packages.map { it.lowercase() }.toSet()
        remoteVersion = version
    }

    /**
     * Builds a new set with the lowercased entry added and assigns it. Adding an entry that is
     * already present leaves the contents unchanged. Only lowercasing is applied, not the trimming
     * done by normalizeHost.
     */
    fun addUserDomain(domain: String, ctx: Context? = null) {
        userDomains = userDomains + domain.lowercase()
        // Given a context, the user set is saved too, so it is still blocked after a restart.
        ctx?.let(::persist)
    }

    /**
     * Replaces the whole user set, so an empty list clears every user-added domain. Entries that
     * differ only in case collapse into one.
     */
    fun setUserDomains(domains: List<String>, ctx: Context? = null) {
        userDomains = domains.map { it.lowercase() }.toSet()
        ctx?.let(::persist)
    }

    /**
     * Writes all four values each time, whichever one changed, reading each volatile field at call
     * time. apply() queues the write instead of waiting for it to finish.
     */
    fun persist(ctx: Context) {
        ctx.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE).edit()
            .putStringSet("remote_domains", remoteDomains)
            .putStringSet("remote_packages", remotePackages)
            .putString("remote_version", remoteVersion)
            .putStringSet("user_domains", userDomains)
            .apply()
    }

    /**
     * User domains are restored independently of the remote keys, from the same preferences file.
     */
    fun loadCached(ctx: Context) {
        val p = ctx.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE)
        val rd = p.getStringSet("remote_domains", null)
        val rp = p.getStringSet("remote_packages", null)
        // Remote state is restored only when at least one remote key exists. A first run with no
        // cache therefore leaves the current remote sets untouched. If only one remote key exists,
        // the other remote set becomes empty: saved domains with no packages key gives
        // remotePackages = {}.
        if (rd != null || rp != null) {
            // toSet copies the stored set into a new one, so this object never holds the set
            // instance that preferences returned.
            remoteDomains = rd?.toSet() ?: emptySet()
            remotePackages = rp?.toSet() ?: emptySet()
            // getString is nullable by signature, so the elvis operator keeps remoteVersion
            // non-null and falls back to an empty string.
            remoteVersion = p.getString("remote_version", "") ?: ""
        }
        val ud = p.getStringSet("user_domains", null)
        // Stored values need no lowercasing here, since persist only ever wrote sets that were
        // lowercased on entry.
        if (ud != null) userDomains = ud.toSet()
    }

    /**
     * Routes every whitelist lookup through the lazy field, so the set is built on first use
     * rather than when the object loads.
     */
    private fun whitelistSet(): DomainHashSet = WHITELIST_SET_LAZY

    /**
     * Kotlin's default lazy is synchronized, so concurrent first calls still build the set only
     * once. The lambda reads WHITELIST only when it first runs, so where it sits relative to
     * WHITELIST does not matter. PAID_TIER_PACKAGES is different: it is computed at object load
     * and must stay below the two sets it combines.
     */
    private val WHITELIST_SET_LAZY by lazy { DomainHashSet.of(WHITELIST) }

    fun init(ctx: Context) {
        // Resolves each rule file under the blocklist folder of the app's assets, for example
        // "blocklist/gambling-domains.txt". All six files are read on the calling thread.
        loadEmbedded { name -> ctx.assets.open("blocklist/$name") }
    }

    /**
     * use closes the reader and its stream even when HostRules.readList throws.
     */
    private fun loadEmbeddedList(open: (String) -> InputStream, name: String): List<String> =
        open(name).bufferedReader().use { HostRules.readList(it) }

    /**
     * Reads "<prefix>-domains.txt", "<prefix>-labels.txt" and "<prefix>-substrings.txt" in that
     * order. A failure to open or read any of them propagates, and no HostRules is returned.
     */
    private fun loadEmbeddedRules(open: (String) -> InputStream, prefix: String): HostRules {
        return HostRules(
            domains = DomainHashSet.of(loadEmbeddedList(open, "$prefix-domains.txt")),
            labels = loadEmbeddedList(open, "$prefix-labels.txt").toHashSet(),
            substrings = loadEmbeddedList(open, "$prefix-substrings.txt")
        )
    }

    /** Loads domains into [DomainHashSet], labels into a HashSet and substrings as a list. */
    fun loadEmbedded(open: (String) -> InputStream) {
        // Takes any function that turns a file name into a stream, so the rules can come from a
        // source other than assets. Gambling rules are assigned before the adult files are read.
        // If an adult file then fails, gamblingRules already holds the new rules while adultRules
        // keeps its earlier value. Each field is swapped in a single assignment, so matchesHost
        // never sees a partly built rule set.
        gamblingRules = loadEmbeddedRules(open, "gambling")
        adultRules = loadEmbeddedRules(open, "adult")
    }

    fun normalizeHost(host: String): String =
        host.trim().lowercase(Locale.ROOT).trimEnd('.')

    /**
     * Tries the whole host, then each shorter suffix that begins just after a dot, and stops after
     * the last label. It then passes host and set to HostRules.anyLabelIn. For "a.b.c" it checks
     * "a.b.c", then "b.c", then "c". Callers pass hosts that have already been normalized.
     */
    private fun matchesSmallSet(h: String, set: Set<String>): Boolean {
        // Returns before any suffix string is created when there is nothing to compare against.
        if (set.isEmpty()) return false
        var start = 0
        while (true) {
            // The first pass uses h itself, avoiding a substring copy.
            val suffix = if (start == 0) h else h.substring(start)
            if (set.contains(suffix)) return true
            val dot = h.indexOf('.', start)
            // No dot at or after start means the suffix just checked was the final label.
            if (dot < 0) break
            start = dot + 1
        }
        return HostRules.anyLabelIn(h, set)
    }

    /**
     * The checks run in a fixed order and the first hit decides: the whitelist exempts, then user
     * and remote domains block, then the category rules apply. tier is compared case-sensitively
     * with "FREE", so any other string, including "free", takes the paid path and gets the
     * BigBlocklist check. The defaults are "PREMIUM" with GAMBLING only.
     */
    fun matchesHost(
        host: String,
        tier: String = "PREMIUM",
        categories: Set<BlockCategory> = setOf(BlockCategory.GAMBLING)
    ): Boolean {
        // Blank input returns early, before any normalization work.
        if (host.isBlank()) return false
        val h = normalizeHost(host)
        // A host made only of dots, such as "...", normalizes to empty and is not blocked.
        if (h.isEmpty()) return false
        // Runs before the user and remote sets, so it exempts a host even when the user added that
        // host.
        if (whitelistSet().matchesSuffix(h)) return false
        if (matchesSmallSet(h, userDomains)) return true
        if (matchesSmallSet(h, remoteDomains)) return true

        if (BlockCategory.GAMBLING in categories) {
            if (gamblingRules.matches(h)) return true
            // Embedded gambling rules apply on every tier, and BigBlocklist is consulted only when
            // the tier is not exactly "FREE".
            if (tier != "FREE" && BigBlocklist.matches(h)) return true
        }
        // Adult rules are tier-independent and apply only when ADULT is requested.
        if (BlockCategory.ADULT in categories && adultRules.matches(h)) return true
        return false
    }

    /**
     * Unlike matchesHost, this method consults no whitelist, no bank list and no user domains. As
     * an example of a match, "x.y.app" matches an entry "x.y", while "x.yz" does not. Only the
     * incoming package is lowercased, so every set entry compared here must already be lowercase.
     */
    fun matchesPackage(
        pkg: String?,
        tier: String = "PREMIUM",
        categories: Set<BlockCategory> = setOf(BlockCategory.GAMBLING)
    ): Boolean {
        // Null, empty and whitespace-only names never match.
        if (pkg.isNullOrBlank()) return false
        // Each entry is then compared with the lowercased package.
        val p = pkg.lowercase()
        if (BlockCategory.GAMBLING in categories) {
            val gambling = if (tier == "FREE") FREE_TIER_PACKAGES else PAID_TIER_PACKAGES
            // FREE gets the shorter FREE_TIER_PACKAGES set; every other tier string gets PACKAGES
            // as well.
            // Matching is exact or at a dot boundary, as in isBankPackage.
            if (gambling.any { p == it || p.startsWith("$it.") }) return true
        }
        // Adult packages are checked on every tier, but only when ADULT is requested.
        if (BlockCategory.ADULT in categories &&
            ADULT_PACKAGES.any { p == it || p.startsWith("$it.") }) return true
        // Remote packages apply regardless of tier and categories, so they can block a package
        // even when categories is empty.
        return remotePackages.any { p == it || p.startsWith("$it.") }
    }
}
