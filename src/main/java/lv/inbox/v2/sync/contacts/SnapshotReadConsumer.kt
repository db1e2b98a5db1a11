/*
 * Applies snapshot records to the local address book, one record per accept call. Each record's
 * bytes are parsed as a JSON object and routed by key to a sequence update, a contact insert or a
 * group insert through the syncer. The items counter and the offset committer carry progress
 * across calls, and each handled record's offset is committed and then logged as a share of the
 * snapshot size.
 */
package lv.inbox.v2.sync.contacts

import android.os.RemoteException
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.function.Consumer
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import lv.inbox.mailapp.sync.contacts.LocalStorageException
import lv.inbox.mailapp.sync.contacts.entity.Contact
import lv.inbox.mailapp.sync.contacts.entity.ContactGroup
import lv.inbox.mailapp.sync.contacts.entity.Seq
import alravik.offset.Offset
import alravik.reader.ReadResult

class SnapshotReadConsumer<T>(
    private val syncer: ContactSyncer,
    private val jsonParser: JsonParser,
    private val gson: Gson,
    private val items: Ref.IntRef,
    private val offsetCommiter: Offset,
    private val snapshotTotalSize: Long
) : Consumer<ReadResult> {

    /**
     * Each record is one JSON object. Only one of seq, contact or group is handled, and contacts
     * and groups are counted; anything else is still committed.
     */
    override fun accept(rr: ReadResult) {
        // Checked first, so a cancelled sync stops before this record is parsed or stored.
        syncer.throwIfCancelled()
        // The cast throws if the record parses to JSON that is not an object, so the record fails
        // before its offset is committed.
        val json = jsonParser.parse(String(rr.data)) as JsonObject

        if (json.get("seq") != null) { // If seq is present, this json item is about sequence number
            val seq = gson.fromJson(json, Seq::class.java)
            syncer.updateSeqIdIncomplete(seq.seq)
        } else if (json.get("contact") != null) { // this is contact entry
            items.element++
            val contact = gson.fromJson(json.get("contact"), Contact::class.java)
            try {
                // If the book already holds a matching contact, its parenttId is copied onto the
                // incoming contact before that contact is added.
                val introduced = syncer.addressBook.getIfContains(contact)
                if (introduced != null) {
                    contact.parenttId = introduced.parenttId
                }
                syncer.addressBook.add(contact)
                syncer.addressBook.commit()
                val result = syncer.result
                if (result != null) {
                    result.stats.numInserts++
                }
            } catch (e1: RemoteException) {
                syncer.log.e("Error while reading contact", e1)
                throw e1
            } catch (e1: LocalStorageException) {
                syncer.log.e("Error while reading contact", e1)
                throw e1
            }

        } else if (json.get("group") != null) { // this is group entry
            items.element++
            val group = gson.fromJson(json.get("group"), ContactGroup::class.java)
            try {
                syncer.addressBook.groupAdd(group)
                syncer.addressBook.commit()
                val result = syncer.result
                if (result != null)
                    result.stats.numInserts++
            } catch (e1: LocalStorageException) {
                syncer.log.e("Error while add group to addressbook", e1)
                throw e1
            }

        }
        // This is reached only when the branch above finishes without throwing, so a failed
        // record's offset is never committed.
        offsetCommiter.commit(rr.offset)
        // Example: pos 250 in a snapshot of size 1000 gives 25.0, which rounds to 25%.
        val percentage = (rr.offset.pos / snapshotTotalSize.toDouble() * 100).roundToInt()
        syncer.log.d("Processed concacts: ${items.element}, ${rr.offset.pos}/$snapshotTotalSize, $percentage%")
    }

}
