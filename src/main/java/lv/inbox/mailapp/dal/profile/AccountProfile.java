/*
 * Reads the device owner's own contact card from the Android contacts provider and pairs it with
 * device identity. getUserProfile hands off to getUserProfileOnIcsDevice. That method queries the
 * profile's data rows, limited to four MIME types, and feeds each row to a ContactBuilder
 * according to its type. It then wraps the built Contact in a ProfileData together with the device
 * name, the device id and a fresh random sync tag. ProfileQuery holds both the projection and the
 * column indexes the loop reads, so the two must change together.
 */
package lv.inbox.mailapp.dal.profile;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.util.Log;

import java.io.InputStream;
import java.util.UUID;

import lv.inbox.mailapp.sync.contacts.ContactBuilder;
import lv.inbox.mailapp.sync.contacts.entity.Contact;
import lv.inbox.mailapp.util.AndroidUtils;

public class AccountProfile {

    private static final String TAG = AccountProfile.class.getName();

    /**
     * One snapshot of the profile plus device details; the sync tag is a new random UUID per
     * instance, so two ProfileData built from the same profile still carry different tags.
     */
    public static class ProfileData {
        private Contact contact;
        private String deviceName;
        private String deviceId;
        private String syncTag;

        public ProfileData(Contact contact,
                           String deviceName,
                           String deviceId) {
            this.contact = contact;
            this.deviceName = deviceName;
            this.deviceId = deviceId;
            syncTag = UUID.randomUUID().toString();
        }
    }

    /**
     * Delegates straight to the profile reader with no platform check of its own.
     */
    public static ProfileData getUserProfile(Context context) {
        return getUserProfileOnIcsDevice(context);
    }

    /**
     * Reads the device owner's profile (e-mails, name, phones and photo)
     * from the contacts provider.
     */
    @TargetApi(14)
    private static ProfileData getUserProfileOnIcsDevice(Context context) {
        final ContentResolver cr = context.getContentResolver();

        // Queries the profile contact's data directory; the four placeholders are bound in order
        // to the four MIME types in the array, and sorting by IS_PRIMARY descending feeds primary
        // rows to the builder before non-primary ones of the same kind.
        Cursor cursor = cr.query(
                Uri.withAppendedPath(
                        ContactsContract.Profile.CONTENT_URI,
                        ContactsContract.Contacts.Data.CONTENT_DIRECTORY),
                ProfileQuery.PROJECTION,
                Data.MIMETYPE + "=? OR " +
                        Data.MIMETYPE + "=? OR " +
                        Data.MIMETYPE + "=? OR " +
                        Data.MIMETYPE + "=?",
                new String[]{
                        Email.CONTENT_ITEM_TYPE,
                        StructuredName.CONTENT_ITEM_TYPE,
                        Phone.CONTENT_ITEM_TYPE,
                        Photo.CONTENT_ITEM_TYPE
                },
                Data.IS_PRIMARY + " DESC");

        // A null cursor becomes an unchecked exception, so callers get a RuntimeException rather
        // than an empty profile.
        if (cursor == null) {
            throw new RuntimeException("NULL cursor");
        }
        try {
            ContactBuilder contactBuilder = new ContactBuilder();
            // Each row holds a single data item, so only the columns that belong to that row's
            // MIME type are read; rows of other types fall through every branch untouched.
            while (cursor.moveToNext()) {
                String type = cursor.getString(ProfileQuery.MIME_TYPE);
                if (type.equals(Email.CONTENT_ITEM_TYPE)) {
                    String email = cursor.getString(ProfileQuery.EMAIL);
                    boolean isPrimary = cursor
                            .getInt(ProfileQuery.IS_PRIMARY_EMAIL) > 0;
                    contactBuilder.addEmail(email, isPrimary);
                } else if (type.equals(StructuredName.CONTENT_ITEM_TYPE)) {
                    // The display name is the given name, a space, then the family name, so given
                    // "Anna" and family "Berg" give "Anna Berg"; the arguments go in the order
                    // full name, family name, given name.
                    contactBuilder.setName(
                            cursor.getString(ProfileQuery.GIVEN_NAME) + " " +
                                    cursor.getString(ProfileQuery.FAMILY_NAME),
                            cursor.getString(ProfileQuery.FAMILY_NAME),
                            cursor.getString(ProfileQuery.GIVEN_NAME));
                } else if (type
                        .equals(Phone.CONTENT_ITEM_TYPE)) {
                    String phoneNumber = cursor.getString(ProfileQuery.PHONE_NUMBER);
                    boolean isPrimary = cursor.getInt(ProfileQuery.IS_PRIMARY_PHONE_NUMBER) > 0;
                    contactBuilder.addPhone(
                            phoneNumber,
                            isPrimary);
                } else if (type.equals(Photo.CONTENT_ITEM_TYPE)) {
                    // The photo column carries a URI string; a photo row without one adds no
                    // picture.
                    String photoUri = cursor.getString(ProfileQuery.PHOTO);
                    if (photoUri != null) {
                        try {
                            // Opens the photo in read mode through a provider client for its URI
                            // and streams it into the builder; the stream and descriptor are
                            // closed only after setPhoto returns, and any exception along the way
                            // drops the photo while the rest of the profile is still built.
                            AssetFileDescriptor afd = cr
                                    .acquireContentProviderClient(Uri.parse(photoUri))
                                    .openAssetFile(Uri.parse(photoUri), "r");
                            InputStream is = afd.createInputStream();

                            contactBuilder.setPhoto(is);
                            is.close();
                            afd.close();
                        } catch (Exception e) {
                            // Skipping photo because of exception.
                        }
                    }
                }
            }
            // Device name and id are read at call time; the contact reflects every matching row
            // the cursor returned.
            return new ProfileData(
                    contactBuilder.build(),
                    AndroidUtils.getDeviceName(), AndroidUtils.getId(context));
        } finally {
            // Closing in finally releases the cursor whether the loop returns or throws, and
            // catching a close failure keeps it from replacing the result or the original
            // exception.
            try {
                cursor.close();
            } catch (Exception e) {
                Log.e(TAG, "Could not close cursor");
            }
        }
    }

    public interface ProfileQuery {
        /**
         * The position of each column here fixes the indexes below, with position 0 read as EMAIL
         * and position 7 as MIME_TYPE; adding or reordering a column means renumbering the
         * constants.
         */
        String[] PROJECTION = {
                Email.ADDRESS,
                Email.IS_PRIMARY,
                StructuredName.FAMILY_NAME,
                StructuredName.GIVEN_NAME,
                Phone.NUMBER,
                Phone.IS_PRIMARY,
                ContactsContract.Contacts.PHOTO_URI,
                Data.MIMETYPE,
        };

        int EMAIL = 0;
        int IS_PRIMARY_EMAIL = 1;
        int FAMILY_NAME = 2;
        int GIVEN_NAME = 3;
        int PHONE_NUMBER = 4;
        int IS_PRIMARY_PHONE_NUMBER = 5;
        int PHOTO = 6;
        int MIME_TYPE = 7;
    }
}
