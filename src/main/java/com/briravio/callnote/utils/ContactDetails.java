/*
 * Resolves a phone number against the device contacts through the PhoneLookup filter URI. It
 * returns the first match's display name or photo stream, or null when the query gives no cursor
 * or finds nothing. Both public methods share lookup, which requests a single column, so index 0
 * is that column. Both close their cursor before returning.
 */
package com.briravio.callnote.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.InputStream;

/**
 * Looks up the device's contact that has a phone number.
 */
public class ContactDetails {

    public String getContactName(Context context, String number) {
        Cursor cursor = lookup(context, number, ContactsContract.PhoneLookup.DISPLAY_NAME);
        // ContentResolver.query can return null, for example when the provider is unavailable.
        if (cursor == null) {
            return null;
        }
        String contactName = null;
        if (cursor.moveToFirst()) {
            contactName = cursor.getString(0);
        }
        cursor.close();
        return contactName;
    }

    public InputStream getContactPhoto(Context context, String number) {
        Cursor cursor = lookup(context, number, ContactsContract.PhoneLookup._ID);
        if (cursor == null) {
            return null;
        }
        InputStream photo = null;
        if (cursor.moveToFirst()) {
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cursor.getLong(0));
            // Null when the contact has no photo; the caller owns the returned stream and must
            // close it.
            photo = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri);
        }
        cursor.close();
        return photo;
    }

    private Cursor lookup(Context context, String number, String column) {
        ContentResolver contentResolver = context.getContentResolver();
        // Uri.encode escapes characters such as '+' and '#', so the number stays one path segment.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        return contentResolver.query(uri, new String[]{column}, null, null, null);
    }
}
