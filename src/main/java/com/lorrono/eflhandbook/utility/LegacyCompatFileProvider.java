/*
 * FileProvider whose query results come back wrapped in the cwac-provider
 * LegacyCompatCursorWrapper, with all other provider behaviour inherited unchanged.
 */
package com.lorrono.eflhandbook.utility;

import android.database.Cursor;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.commonsware.cwac.provider.LegacyCompatCursorWrapper;

public class LegacyCompatFileProvider extends FileProvider {

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return (new LegacyCompatCursorWrapper(super.query(uri, projection, selection, selectionArgs, sortOrder)));
    }
}
