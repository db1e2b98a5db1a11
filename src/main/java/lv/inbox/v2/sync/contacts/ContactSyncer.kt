/*
 * Keeps one account's contacts and groups in step between a local address book and a remote
 * contacts service. An initial sync uploads the user profile, downloads a full snapshot into a
 * cache file and replays it record by record, saving the read position in an offset file so an
 * interrupted replay can resume. If the snapshot held nothing, it seeds the address book from the
 * device's other accounts. It then pushes local deletions, additions and updates. An incremental
 * sync pushes local changes first and then pulls remote changes newer than the sequence id stored
 * in the account's user data. Both paths share that sequence id, the per-account cache files and
 * the cancelled flag checked inside the per-contact loops.
 */
package lv.inbox.v2.sync.contacts

import android.accounts.Account
import android.accounts.AccountManager
import android.annotation.TargetApi
import android.content.Context
import android.content.SyncResult
import android.os.Build
import android.os.RemoteException
import android.provider.ContactsContract
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.SyncFailedException
import java.util.Arrays
import java.util.LinkedList
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import lv.inbox.mailapp.dal.profile.AccountProfile
import lv.inbox.mailapp.sync.contacts.LocalAddressBook
import lv.inbox.mailapp.sync.contacts.LocalStorageException
import lv.inbox.mailapp.sync.contacts.entity.Contact
import lv.inbox.mailapp.sync.contacts.response.entity.SyncResponse
import lv.inbox.mailapp.util.AppConf
import lv.inbox.v2.rest.ContactApiService
import lv.inbox.v2.rest.ProfileApiService
import lv.inbox.v2.rest.UserAuthentication
import retrofit2.HttpException
import alravik.Record
import alravik.offset.FileOffset
import alravik.reader.FileReader
import alravik.reader.ReaderIterator
import alravik.writer.FileWriter
import timber.log.Timber

/**
 * Holds every collaborator for one account; in this class contactApiServiceForAttachDownload is
 * used only to fetch photos, and when result is null inserts and deletes are not counted.
 */
class ContactSyncer(
        val addressBook: LocalAddressBook,
        val context: Context,
        val account: Account,
        val am: AccountManager,
        val appConf: AppConf,
        val contactApiService: ContactApiService,
        val contactApiServiceForAttachDownload: ContactApiService,
        val profileApiService: ProfileApiService,
        val addressBookFactory: LocalAddressBook.Factory,
        val result: SyncResult?
) {
    /**
     * Called by importFrom once for each contact it actually adds, after that contact has been
     * committed.
     */
    interface ContactImportedListener {
        fun onContactImported(contact: Contact?)
    }

    interface Factory {
        fun create(account: UserAuthentication, result: SyncResult?): ContactSyncer
    }

    /**
     * Set by cancel and never reset in this class, so after a cancel every later throwIfCancelled
     * call throws.
     */
    private var cancelled : Boolean = false
    val log: Timber.Tree = Timber.tag("lv.inbox.v2.ContactSyncer")
    /**
     * 1 * 60 * 60 * 1000 = 3,600,000 ms, one hour; inProgress treats a lock file last modified
     * longer ago than this as stale.
     */
    internal val lockTtl = 1 * 60 * 60 * 1000
    /**
     * The file name includes the account name, so each account has its own lock, snapshot and
     * offset files.
     */
    internal val lockFile: File = File(context.cacheDir, "contact_sync_lock_" + account.name)
    /**
     * Exists only once a download has fully finished, because it is created by renaming the
     * finished part file; it is deleted after a complete replay.
     */
    private val snapshotFile: File = File(context.cacheDir, "contact_snapshot_" + account.name)
    private val offsetFile: File = File(context.cacheDir, "contact_snapshot_offset_" + account.name)


    @Throws(LocalStorageException::class)
    fun importAddressBookContacts() {
        // Lists every account on the device, whatever its type.
        val accounts = AccountManager.get(context).accounts
        log.d("ALL Accounts: " + Arrays.toString(accounts))
        val fromAccounts = LinkedList<Account?>()
        // Leaves out this app's own account type, so its synced contacts are never imported back
        // into itself.
        accounts.filterTo(fromAccounts) {
            it.type != appConf.accountType
        }
        // null stands for contacts that belong to no account
        fromAccounts.add(null)
        log.d("Importing from: " + fromAccounts)
        importFrom(fromAccounts.toTypedArray(), null)
    }

    @Throws(FileNotFoundException::class, SyncFailedException::class)
    suspend fun localDownloadSyncSaveSnapshotAndSaveSeqId(): Int {
        val gson = Gson()
        val parser = JsonParser()
        // A snapshot left by an interrupted run is reused instead of being downloaded again, and
        // the saved offset lets reading skip the records already handled.
        if (!snapshotFile.exists()) {
            val body = contactApiService.snapshotStream(true)
            // it have lines separated by \n
            BufferedReader(body.charStream()).use { br ->
                log.d("Writing snapshotStream to " + snapshotFile.toString())
                // Writing goes to a part file that is renamed only after flush and close, so a
                // crash never leaves a half-written snapshot under the real name; a part file left
                // by an earlier crash is deleted first.
                val partFile = File(snapshotFile.path + ".part")
                partFile.delete()
                val writer = FileWriter(partFile)
                var line: String
                do {
                    // Each line of the stream becomes one record; a null from readLine marks the
                    // end of the stream and leaves the loop.
                    line = br.readLine() ?: break
                    val cursor = Record.wrap(line.toByteArray())
                    writer.write(Record.toByteBuffer(cursor))
                } while (true)
                writer.flush()
                writer.close()
                partFile.renameTo(snapshotFile)
                log.d("Finished Writing snapshotStream to " + snapshotFile.toString())
            }
        }
        // The position read from the offset file decides where FileReader starts, so records
        // replayed before an interruption are not applied twice.
        val offset = FileOffset.new(offsetFile)
        val start = offset.current().pos
        val reader = FileReader(snapshotFile, start)

        val size = reader.size()
        val count = Ref.IntRef()

        // Each record goes to SnapshotReadConsumer together with the shared counter, the offset
        // and the total size, which is how count.element gets its value.
        ReaderIterator(reader).forEachRemaining(SnapshotReadConsumer<Unit>(this, parser, gson, count, offset, size))
        // Runs only after every remaining record has been consumed; it copies the sequence id from
        // the incomplete key to the key that seqId reads.
        updateSeqIdComplete()
        // Removing both files makes the next initial sync download a fresh snapshot and start it
        // from the beginning.
        snapshotFile.delete()
        offsetFile.delete()
        // The number of contacts and groups read; performInitialSync treats 0 as an empty remote
        // address book.
        return count.element
    }

    @Throws(FileNotFoundException::class, SyncFailedException::class)
    suspend fun syncChangesFromRemoteBySeqId(seqId: Long) {
        log.d("Sync syncDiffFromRemoteBySeqId: " + seqId)
        val body = contactApiService.syncStream(seqId)
        val gson = Gson()
        BufferedReader(body.charStream()).use { br ->
                var line: String?
                do {
                    line = br.readLine()
                    if (line == null) {
                        break
                    }
                    val local = gson.fromJson(line, SyncResponse::class.java)
                    // A line with no operation is skipped before the commit, so its seq is never
                    // stored.
                    if (local.operation == null) {
                        continue
                    }
                    log.d("Apply " + local.operation.toString())
                    when (local.operation) {
                        SyncResponse.Operation.Add -> {
                            if (local.contact == null) {
                                continue
                            }
                            // An incoming contact whose sync tag equals the stored one is already
                            // present locally, for example one this syncer tagged before uploading
                            // it; the continue also skips the commit and seq update for that line.
                            if (addressBook.hasSyncTagMatch(local.contactId, local.contact.syncTag)) {
                                log.d("SyncTag matches, not handling")
                                continue
                            }
                            try {
                                // A failed add is only logged and the line still falls through to
                                // the commit and seq update below, so that record is not requested
                                // again.
                                addressBook.add(local.contact)
                                result?.let { r -> r.stats.numInserts++ }
                            } catch (e: Exception) {
                                log.e("Received bad contact data", e)
                            }
                        }
                        SyncResponse.Operation.Update -> {
                            if (local.contact == null) {
                                continue
                            }
                            if (addressBook.hasSyncTagMatch(local.contactId, local.contact.syncTag)) {
                                log.d("SyncTag matches, not handling")
                                continue
                            }
                            // The photo is fetched before the update; contactWithPic never throws,
                            // so a failed download only means the photo is not set.
                            val contact = contactWithPic(local.contact)
                            try {
                                addressBook.updateByRemoteName(contact)
                            } catch (e: LocalStorageException) {
                                log.e("Failed to update by remotename" + local.contact.toString(), e)
                            }
                        }
                        SyncResponse.Operation.Remove -> {
                            try {
                                // Any failure, including a contact that cannot be found, is logged
                                // and the line still goes on to commit and seq update.
                                val contactToDelete = addressBook.findByRemoteName(local.contactId, false, true)
                                addressBook.delete(contactToDelete)
                                result?.let { r -> r.stats.numDeletes++ }
                            } catch (e: Exception) {
                                log.e("Not deleted", e)
                            }
                        }
                        SyncResponse.Operation.GroupAdd -> {
                            if (local.group == null) {
                                continue
                            }
                            // Groups are matched by recordId, while contacts are matched by
                            // contactId.
                            if (addressBook.groupHasSyncTagMatch(local.recordId, local.group.syncTag)) {
                                log.d("Group SyncTag matches, not handling")
                                continue
                            }
                            try {
                                addressBook.groupAdd(local.group)
                                result?.let { r ->
                                    r.stats.numInserts++
                                }
                            } catch (e: LocalStorageException) {
                                log.e("FAiled to add group: " + local.group.toString(), e)
                            }
                        }
                        SyncResponse.Operation.GroupUpdate -> {
                            if (local.group == null) {
                                continue
                            }
                            if (addressBook.groupHasSyncTagMatch(local.recordId, local.group.syncTag)) {
                                log.d("Group SyncTag matches, not handling")
                                continue
                            }
                            try {
                                addressBook.groupUpdateByRemoteName(local.group)
                            } catch (e: LocalStorageException) {
                                log.e("Failed to update group by remote name: " + local.toString(), e)
                            }
                        }
                        SyncResponse.Operation.GroupRemove -> {
                            try {
                                // Only RemoteException is caught here; any other exception from
                                // the removal leaves this method.
                                addressBook.groupRemoveByRemoteName(local.recordId)
                            } catch (e: RemoteException) {
                                log.e("Failed to remove group by remote name: " +local.recordId, e)
                            }
                        }
                        SyncResponse.Operation.ReSync -> {
                            // Wipes local data and runs a full initial sync inside this loop,
                            // which takes its sequence id from the snapshot; the continue skips
                            // the commit and seq update for this line, and reading then goes on
                            // with the same stream.
                            addressBook.resetLocal()
                            performInitialSync()
                            continue
                        }
                        else -> {
                        }
                    }
                    // The seqId is stored after the commit, so it does not advance when the commit
                    // throws.
                    addressBook.let {
                        try {
                            // Each applied line is committed on its own, so a failure part way
                            // through keeps the lines already applied and their seq.
                            it.commit()
                            updateSeqId(local.seq)
                        } catch (e: LocalStorageException) {
                            log.e("Failed to commit ops", e)
                        }
                    }
                } while (true)
        }
    }

    fun cancel() {
        cancelled = true
    }

    /**
     * InterruptedException is an Exception, so inside importFrom it is caught per account and each
     * remaining account stops at its first contact, while the other loops call this outside their
     * try and leave at once.
     */
    fun throwIfCancelled() {
        if (cancelled) {
            throw InterruptedException("Sync has been interrupted")
        }
    }

    fun inProgress(): Boolean {
        // Example: a lock touched 30 minutes ago is newer than now minus one hour, so this returns
        // true; one touched 90 minutes ago gives false.
        val staleBefore = System.currentTimeMillis() - lockTtl
        return lockFile.exists() && lockFile.lastModified() > staleBefore
    }

    @Throws(InterruptedException::class)
    fun performSync() {
        // Blocks the calling thread until runSync has finished.
        runBlocking {
            runSync()
        }
    }

    @Throws(FileNotFoundException::class, SyncFailedException::class)
    suspend fun performInitialSync() {
        log.i("Starting performInitialSync ${account}")
        // Any failure to upload the profile is logged and the sync goes on.
        uploadProfile()
        val remoteCount: Int = localDownloadSyncSaveSnapshotAndSaveSeqId()
        log.i("performInitialSync remoteCount=$remoteCount")
        // A count of 0 means the remote address book is empty, so device contacts are imported
        // first and syncLocalToRemote can then push them.
        if (remoteCount == 0) {
            try {
                importAddressBookContacts()
            } catch (e: LocalStorageException) {
                log.e("Error on performInitialSync", e)
            }
        }
        syncLocalToRemote()
    }

    @Throws(FileNotFoundException::class, SyncFailedException::class)
    suspend fun performIncrementalSync() {
        uploadProfile()
        // Local changes are pushed before remote ones are pulled, so the sync tags they store
        // already match when the same changes come back in the stream.
        syncLocalToRemote()
        // seqId is -1 when no value has been stored.
        syncChangesFromRemoteBySeqId(seqId)
    }

    suspend fun uploadProfile() {
        try {
            // Throwable is caught, so neither reading the profile nor a network error can stop the
            // sync.
            val profile = AccountProfile.getUserProfile(context)
            profileApiService.update(profile)
        } catch (e: Throwable) {
            log.e("Got exception reading profile", e)
        }
    }

    fun importFrom(fromAccounts: Array<Account?>, listener: ContactImportedListener?) {
        // Contacts are read through the export book and written through the import book, both
        // created for this syncer's account.
        val importExport = addressBookFactory.createForExport(account)
        val importInto = addressBookFactory.createForImport(account)
        for (acc in fromAccounts) {
            try {
                val localContactIds = importExport.findByAccount(acc)
                for (contactId in localContactIds) {
                    throwIfCancelled()
                    val contact = importExport.findById(contactId, true)
                    // Clearing remoteName means the copy carries no server identity from its
                    // source account.
                    contact.remoteName = null
                    log.d("YYY Trying to import: " + contact)
                    // The contains check keeps a repeated import from creating duplicates, and
                    // committing each contact separately keeps earlier imports if a later one
                    // fails.
                    if (contact.isImportable() && !importInto.contains(contact)) {
                        importInto.add(contact)
                        importInto.commit()
                        listener?.onContactImported(contact)
                    } else {
                        log.d("YYY Not Elegible for import: " + contact)
                    }
                }
            } catch (ex: Exception) {
                log.e("Initial import failed", ex)
            }
        }
    }

    /**
     * Each step has its own try, so a storage error in one query does not skip the others; groups
     * are handled before contacts, deletions before additions and updates, with one final commit.
     */
    fun syncLocalToRemote() {
        try {
            log.d("Querying groupsFindDeleted")
            val deletes = addressBook.groupsFindDeleted()
            handleDeletedGroups(deletes)
        } catch (e: LocalStorageException) {
            log.e("Error on syncLocalToRemote", e)
        }

        try {
            log.d("Querying groupsFindNew")
            val added = addressBook.groupsFindNew()
            handleNewGroups(added)
        } catch (e: LocalStorageException) {
            log.e("error while handleNewGroups", e)
        }
        try {
            log.d("Querying groupsFindUpdated")
            val updates = addressBook.groupsFindUpdated()
            handleUpdatedGroups(updates)
        } catch (ex: LocalStorageException) {
            log.d("Querying handleUpdatedGroups")
        }
        // deleted
        try {
            log.d("Querying deleted")
            val contactDeletes: LongArray = addressBook.findDeleted()
            log.d("Handling deleted")
            handleDeletedContacts(contactDeletes)
        } catch (ex: LocalStorageException) {
            log.d("Querying handleDeletedContacts")
        }
        // new
        try {
            log.d("Querying new")
            val newRecords = addressBook.findNew()
            log.d("Handling new, new items found: " + newRecords.size)
            handleNewContacts(newRecords)
        } catch (ex: LocalStorageException) {
            log.d("Querying handleNewContacts")
        }
        // updated
        try {
            log.d("Querying updated")
            val updatedContacts: LongArray = addressBook.findUpdated()
            log.d("handling updated " + updatedContacts.size)
            handleUpdatedContacts(updatedContacts)
        } catch (ex: LocalStorageException) {
            log.d("Querying handleUpdatedContacts")
        }
        try {
            log.d("Committing changes")
            addressBook.commit()
        } catch (e: LocalStorageException) {
            log.e("addressBook", e)
        }
    }

    fun handleUpdatedGroups(records: LongArray?) {
        log.d("Handling handleUpdatedGroups")
        return
    }

    fun handleNewGroups(records: LongArray?) {
        log.d("Handling handleNewGroups")
        return
    }

    fun handleDeletedGroups(records: LongArray?) {
        log.d("Handling handleDeletedGroups")
    }

    /**
     * Asks for a square photo of the device's largest display size; on any error the contact is
     * returned unchanged.
     */
    suspend fun contactWithPic(contact: Contact): Contact {
        try {
            val dim = getMaxContactPhotoSize(context)
            val body = contactApiServiceForAttachDownload.getPic(contact.id, dim, dim)
            contact.setPhoto(ByteArrayInputStream(body))
        } catch (e: Throwable) {
            try {
                log.e( "Error updating contact pic", e)
            } catch (ignored: Throwable) {
            }
        }
        return contact
    }

    /**
     * For each new contact it generates a sync tag, uploads it, stores the server id as remoteName
     * and the tag, clears the dirty flag and commits; storage errors are rethrown as
     * RuntimeException.
     */
    @Throws(LocalStorageException::class)
    fun handleNewContacts(newRecords: LongArray) {
        // update remote, handle response

        for (contactId in newRecords) {
            throwIfCancelled()
            val contact = addressBook.findById(contactId, true)
            contact.generateSyncTag()
            try {
                // runBlocking is used because this method does not suspend, and it waits for
                // ContactAdd before the local record is updated.
                val response = runBlocking {
                    ContactAdd(contact, this@ContactSyncer).run(this)
                }
                try {
                    addressBook.updateWithRemoteName(contactId, response.result.contact.id)
                } catch (e: LocalStorageException) {
                    throw RuntimeException(e)
                } catch (e: RemoteException) {
                    throw RuntimeException(e)
                }
                addressBook.updateWithSyncTag(contactId, contact.syncTag)
                // clear dirty
                addressBook.clearDirty(contact)
                try {
                    addressBook.commit()
                } catch (e: LocalStorageException) {
                    throw RuntimeException(e)
                }
            } catch(e: HttpException) {
                // Only a 400 response clears the dirty flag; other HTTP errors leave the contact
                // dirty, so it stays marked for upload.
                if (e.code() == 400) {
                    addressBook.clearDirty(contact)
                }
            }
        }
    }

    fun handleUpdatedContacts(updates: LongArray) {
        log.d("Updates recieved: " + updates.size)
        for (contactId in updates) {
            throwIfCancelled()
            try {
                log.d("Updating contact: " + contactId.toString())
                val contact = addressBook.findById(contactId, true)
                // A contact without a remoteName has no server record to update, so it is skipped.
                val remoteName: String = contact.remoteName ?: continue
                contact.generateSyncTag()
                // The new tag is stored before the request, so when this update comes back in the
                // remote stream the tag already matches.
                addressBook.updateWithSyncTag(contactId, contact.syncTag)
                log.d("REST UPDATE: " + contact.toString())
                try {
                    val response = runBlocking {
                        ContactUpdate(remoteName, contact, this@ContactSyncer).run(this)
                    }

                    log.d("RESULT: ${response}")
                    log.d("REQUEST: ${response.request}")


                    // A seqId of 0 or below counts as failure: the remote name is cleared and
                    // committed, and the dirty flag is left set.
                    if (response.seqId <= 0) {
                        log.d("Fail $contactId")
                        addressBook.clearRemoteName(contactId)
                        try {
                            addressBook.commit()
                        } catch (e: LocalStorageException) {
                            throw RuntimeException(e)
                        }
                    } else {
                        log.d("$contactId updated")
                        addressBook.clearDirty(contact)
                    }
                } catch (e: Throwable) {
                    log.e("Failed to update contact: $remoteName, $contact", e)
                    // end update on remote
                }
            } catch (e: Exception) {
                log.e("Error while handleUpdatedContacts", e)
            }
        }
    }

    fun handleDeletedContacts(deletes: LongArray) {
        for (contactId in deletes) {
            throwIfCancelled()
            try {
                log.d("Deleting: " + contactId.toString())
                val contact = addressBook.findById(contactId, true)
                val remoteName = contact.remoteName
                // A null remote name or the value "unsynced" means nothing exists on the server to
                // delete.
                if (remoteName == null || remoteName == "unsynced") {
                    continue
                }
                contact.generateSyncTag()
                addressBook.updateWithSyncTag(contactId, contact.syncTag)

                // delete on remote
                try {
                    val respose = runBlocking {
                        DeletedContactRemoval(this@ContactSyncer, remoteName).run(this)
                    }
                    // The dirty flag is cleared and committed only after the remote delete
                    // returns; if it throws, the contact stays dirty.
                    addressBook.clearDirty(contact)
                    addressBook.commit()
                    log.d(contactId.toString() + " deleted " + respose)
                } catch (e: Throwable) {
                    log.e("Failed to remove contact on service: " + contact.toString(), e)
                    // end delete on remote
                }
            } catch (e: Exception) {
                log.e("Error while handleDeletedContacts", e)
            }
        }
    }

    /**
     * Uses the key with a trailing underscore, separate from the one seqId reads; if 42 is stored
     * here, updateSeqIdComplete later writes 42 under contacts_seqid.
     */
    fun updateSeqIdIncomplete(seqId: Long) {
        log.e("updateSeqId: $account $seqId")
        am.setUserData(account, "contacts_seqid_", seqId.toString())
    }

    fun updateSeqIdComplete() {
        val incompleeSeqId = am.getUserData(account, "contacts_seqid_").toLong()
        updateSeqId(incompleeSeqId)
    }

    fun updateSeqId(seqId: Long) {
        log.e("updateSeqId: $account $seqId")
        am.setUserData(account, "contacts_seqid", seqId.toString())
    }

    /**
     * Returns -1 when nothing is stored, for example before the first initial sync or after
     * resetLocal.
     */
    val seqId: Long
        get() {
            val seqId = am.getUserData(account, "contacts_seqid")
            return if (seqId != null) {
                seqId.toLong()
            } else {
                -1L
            }
        }

    /**
     * After this, seqId returns -1 until a new value is stored.
     */
    fun resetLocal() {
        am.setUserData(account, "contacts_seqid", null)
    }

    companion object {
        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        fun getMaxContactPhotoSize(context: Context): Int {
            // The value 96 is returned on API levels below 14 or when the query returns no cursor.
            val dimen: Int = 96
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                val uri = ContactsContract.DisplayPhoto.CONTENT_MAX_DIMENSIONS_URI
                val projection = arrayOf(ContactsContract.DisplayPhoto.DISPLAY_MAX_DIM)
                // The single column requested is DISPLAY_MAX_DIM, so column 0 of the first row
                // holds the largest photo size.
                context.contentResolver.query(uri, projection, null, null, null)?.use { c ->
                    c.moveToFirst()
                    return c.getInt(0)
                }
            }
            return dimen
        }
    }
}
