package app.tordafen.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import app.tordafen.data.api.InvitePartnerDto
import app.tordafen.data.api.RegisterDto
import app.tordafen.data.api.RetrofitClient
import app.tordafen.data.api.TestBackend
import app.tordafen.data.api.UserDto
import app.tordafen.data.auth.AuthStore
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** A fresh account on the backend stand-in, signed in on the app. */
fun signUp(ctx: Context): UserDto = runBlocking {
    TestBackend.server
    val r = RetrofitClient.api(ctx).register(RegisterDto("s${System.nanoTime()}@test.example", "segredo", "Ana"))
    AuthStore.get(ctx).save(r.token, r.user.email, r.user.displayName)
    r.user
}

/** Invites a partner and has them accept, so alerts go to an ACTIVE one. */
fun activePartner(ctx: Context) = runBlocking {
    val api = RetrofitClient.api(ctx)
    api.partnerAccept(api.partnerInvite(InvitePartnerDto("Bruno Lima", "+5511999990000")).id)
}

fun api(ctx: Context) = RetrofitClient.api(ctx)

fun posted(ctx: Context, id: Int): Notification? =
    shadowOf(ctx.getSystemService(NotificationManager::class.java)).getNotification(id)

fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()

/** Advances the main looper until [done] holds (work on Dispatchers.IO finishes on its own time). */
fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
