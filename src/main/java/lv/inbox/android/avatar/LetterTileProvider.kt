/*
 * Builds round avatar drawables that show up to two uppercase letters from a display name. The
 * fill color comes from a fixed palette, chosen by hashing a separate key. getLetterTile runs the
 * name through letters and the key through pickColor, so a given key always gets the same color
 * whatever the name.
 */
package lv.inbox.android.avatar

import android.graphics.Color
import android.graphics.drawable.Drawable
import com.amulyakhare.textdrawable.TextDrawable
import java.util.Locale
import kotlin.math.abs

class LetterTileProvider {
    /**
     * Splits only on spaces and strips characters that are neither letters nor digits, so "j.
     * smith" gives "JS", "Madonna" gives "MA", and an empty or all-punctuation string gives "".
     */
    fun letters(s: String): String {
        //words
        val words = s.split(' ')
            .map { word ->
                // skip non-letters
                word.filter { ch -> ch.isLetterOrDigit() }
            }
            .filter { it.isNotEmpty() }

        // first letters of up to 2 words
        val initials = String(words.map {it[0]}.take(2).toCharArray()).uppercase(Locale.getDefault())

        if (initials.length == 1) {
            // take letters from first word
            return words.joinToString(separator = "")
                .take(2)
                .uppercase(Locale.getDefault())
        }
        return initials
    }

    fun getLetterTile(displayName: String?, key: String): Drawable {
        val letters = letters(displayName ?: "")

        // An empty or missing name gives a tile with no text, still colored by the key.
        return if (displayName.isNullOrEmpty()) {
            TextDrawable.builder().buildRound("", pickColor(key))
        } else {
            TextDrawable.builder().buildRound(letters, pickColor(key))
        }

    }

    fun pickColor(key: String): Int {
        // For key "a", hashCode is 97 and 97 % 15 is 7, so COLORS[7] is returned.
        val index = abs(key.hashCode()) % NUM_OF_TILE_COLORS
        return COLORS[index]
    }

    companion object {
        @JvmField
        val COLORS = intArrayOf(
            Color.parseColor("#66CC66"), Color.parseColor("#66CCFF"),
            Color.parseColor("#FFCC00"), Color.parseColor("#FF6666"),
            Color.parseColor("#999999"), Color.parseColor("#CC66FF"),
            Color.parseColor("#40BFB6"), Color.parseColor("#D9E021"),
            Color.parseColor("#FBB03B"), Color.parseColor("#FF7BAC"),
            Color.parseColor("#9798C9"), Color.parseColor("#B396C8"),
            Color.parseColor("#FCE600"), Color.parseColor("#67ADA9"),
            Color.parseColor("#39BCED")
        )

        @JvmField
        val NUM_OF_TILE_COLORS = COLORS.size
    }
}
