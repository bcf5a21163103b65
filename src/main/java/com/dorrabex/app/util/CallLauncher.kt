package com.dorrabex.app.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.dorrabex.app.data.WpApi
import java.security.SecureRandom

/** Names, links and opens the family's call rooms on the backend. */
object CallLauncher {

    /**
     * 32 characters with no l, o, 0 or 1; eight picks give 32^8 = 2^40 possible tokens.
     */
    private const val TOKEN_CHARS = "abcdefghijkmnpqrstuvwxyz23456789"
    private const val TOKEN_LENGTH = 8
    private val random = SecureRandom()

    /** Room name of one call of a family, e.g. "fam-ab12cd-x7k2m9qp". */
    fun roomFor(familyCode: String, token: String): String {
        // Keeps only letters and digits, lowercased: "AB12-CD" becomes "ab12cd".
        val fam = familyCode.filter { it.isLetterOrDigit() }.lowercase()
        return "fam-$fam-$token"
    }

    /** A short random token that makes a room name hard to guess. */
    fun newToken(): String =
        (1..TOKEN_LENGTH).map { TOKEN_CHARS[random.nextInt(TOKEN_CHARS.length)] }.joinToString("")

    /** Link that joins [room] on the backend, as a voice or a video call. */
    fun url(room: String, video: Boolean): String =
        WpApi.baseUrl.trimEnd('/') + "/call/" + Uri.encode(room) + "?video=" + (if (video) "1" else "0")

    /** Opens the call room in the app that handles its link (a browser). */
    fun open(context: Context, room: String, video: Boolean) {
        // NEW_TASK lets a non-activity context, such as the application, start the view.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url(room, video)))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
