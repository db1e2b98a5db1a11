/*
 * Turns a list of account rows into a map from each account to its recent-message count, cast to
 * the declared output type.
 */
package lv.inbox.v2.folders

import androidx.arch.core.util.Function
import lv.inbox.v2.folders.data.AcccountWithRecent

class FolderRecentsMapper<I, O> : Function<I, O> {
    override fun apply(list: I): O {
        val allRecents = list as List<AcccountWithRecent>

        // Debug message, built but not logged
        FolderListFragment.TAG.let {
            "allRecents: $allRecents"
        }
        var ret: Map<Any?, Long> = mapOf()

        // Each row adds one pair with +, so a repeated account keeps its last row's count, and an
        // empty list gives an empty map.
        for (row in allRecents) {
            val q = ret + (row.account to row.num_recent)
            ret = q
        }

        return ret as O
    }
}
