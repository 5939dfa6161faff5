/*
 * Draws a portrait card showing a day streak and an amount saved, then passes it to the system
 * share sheet. In shareStreak, render paints the card onto a new bitmap, and save writes it as a
 * PNG in the app cache and turns that file into a content URI. The bitmap is freed before the
 * share intent is built. Every element is placed at absolute pixel positions on a fixed 1080 by
 * 1920 canvas.
 */
package app.tordafen.ui.share

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream

object StreakShareRenderer {

    /**
     * Canvas size in pixels. Every coordinate in render is an absolute value on this grid, so
     * changing these moves nothing else automatically.
     */
    private const val W = 1080
    private const val H = 1920

    // Identidade Pacto
    private val BG = Color.parseColor("#F5F3F0")
    private val ACCENT = Color.parseColor("#D97706")
    private val INK = Color.parseColor("#12110F")
    private val MONEY = Color.parseColor("#1B5E20")

    /** Renderiza o card e abre o share sheet do Android. */
    fun shareStreak(ctx: Context, days: Int, moneySavedBRL: String) {
        val bmp = render(days, moneySavedBRL)
        val uri = save(ctx, bmp)
        // Recycling here works because save has already written the pixels to disk, and the intent
        // only carries the file URI.
        bmp.recycle()

        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT,
                "$days dias sem apostar. $moneySavedBRL que não joguei fora. " +
                "Baixa o Pacto: https://servico.example")
            // Lets the receiving app read the FileProvider URI. Without this flag the target
            // cannot open the image.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Allows starting from a Context that is not an Activity. The chooser intent gets the
            // same flag for the same reason.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        ctx.startActivity(Intent.createChooser(intent, "Compartilhar conquista")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    private fun render(days: Int, moneyBRL: String): Bitmap {
        val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)

        // Fundo gradient
        val bg = Paint().apply {
            // Vertical gradient from the background colour at the top to white at the bottom edge.
            shader = LinearGradient(0f, 0f, 0f, H.toFloat(), BG, Color.WHITE, Shader.TileMode.CLAMP)
        }
        canvas.drawRect(0f, 0f, W.toFloat(), H.toFloat(), bg)

        // Marca "pacto" topo centralizada
        val pactoPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ACCENT; textSize = 64f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        canvas.drawText("pacto", W / 2f, 200f, pactoPaint)

        // Headline
        val headPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = INK; textSize = 38f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
            letterSpacing = 0.18f
        }
        canvas.drawText("VOCÊ ESTÁ HÁ", W / 2f, 480f, headPaint)

        // Dias GIGANTE
        val daysStr = days.toString()
        val daysPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ACCENT
            // Shrinks the number once its string reaches four characters. For example, 999 draws
            // at 460 and 1000 at 360, so wider counts still fit the 1080 width.
            textSize = if (daysStr.length >= 4) 360f else 460f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        canvas.drawText(daysStr, W / 2f, 880f, daysPaint)

        // "DIAS SEM APOSTAR" (singular se 1)
        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ACCENT; textSize = 56f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
            letterSpacing = 0.10f
        }
        // The singular label is used only for exactly one day. Zero and every other count get the
        // plural.
        val diaLabel = if (days == 1) "DIA SEM APOSTAR" else "DIAS SEM APOSTAR"
        canvas.drawText(diaLabel, W / 2f, 990f, labelPaint)

        // Card do valor economizado (fundo verde)
        val moneyCardPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = MONEY
        }
        // With an 80 px margin on each side, the card spans x 80 to 1000 and y 1180 to 1500. The
        // label and value baselines drawn next sit inside this band.
        val moneyCardRect = RectF(80f, 1180f, W - 80f, 1500f)
        canvas.drawRoundRect(moneyCardRect, 32f, 32f, moneyCardPaint)

        // Etiqueta dentro do card
        val moneyLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE; textSize = 32f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
            // Set after color, because assigning color also resets alpha. A value of 200 out of
            // 255 leaves the white text slightly translucent.
            alpha = 200
            letterSpacing = 0.15f
        }
        canvas.drawText("\uD83D\uDCB0 NÃO JOGUEI FORA", W / 2f, 1260f, moneyLabelPaint)

        // Valor (centro, grande)
        val moneyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE; textSize = 110f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        // Every dot becomes a comma, so an input of "1234.50" is drawn as "R$ 1234,50".
        canvas.drawText("R$ " + moneyBRL.replace('.', ','), W / 2f, 1400f, moneyPaint)

        // CTA download
        val ctaPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = INK; textSize = 36f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            textAlign = Paint.Align.CENTER
            alpha = 180
        }
        canvas.drawText("baixa o app: servico.example", W / 2f, 1740f, ctaPaint)

        val tagPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ACCENT; textSize = 42f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        canvas.drawText("#PactoLimpo", W / 2f, 1810f, tagPaint)

        return bmp
    }

    private fun save(ctx: Context, bmp: Bitmap): Uri {
        val dir = File(ctx.cacheDir, "shares").apply { mkdirs() }
        // The timestamped name gives each share its own file. Earlier files are not deleted here.
        val f = File(dir, "streak_${System.currentTimeMillis()}.png")
        // PNG is lossless, so the quality value of 100 has no effect. The use call closes the
        // stream even if compress throws.
        FileOutputStream(f).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The authority is the package name plus ".fileprovider". getUriForFile throws if no
        // provider with that authority covers this file's path.
        return FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", f)
    }
}
