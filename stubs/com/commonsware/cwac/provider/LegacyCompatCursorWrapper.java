package com.commonsware.cwac.provider;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.provider.MediaStore;

import java.util.Arrays;

/**
 * Stand-in for CWAC-Provider's cursor wrapper, which no package registry serves. Older viewers ask
 * a content provider for a _data column that FileProvider does not have; this adds it, always
 * null, to a cursor that lacks it, and passes everything else through.
 */
public class LegacyCompatCursorWrapper extends CursorWrapper {
    private static final String DATA = MediaStore.MediaColumns.DATA;
    private final int dataColumn;

    public LegacyCompatCursorWrapper(Cursor cursor) {
        super(cursor);
        dataColumn = cursor.getColumnIndex(DATA) < 0 ? cursor.getColumnCount() : -1;
    }

    @Override
    public int getColumnCount() {
        return super.getColumnCount() + (dataColumn < 0 ? 0 : 1);
    }

    @Override
    public String[] getColumnNames() {
        String[] names = super.getColumnNames();
        if (dataColumn < 0) {
            return names;
        }
        names = Arrays.copyOf(names, names.length + 1);
        names[dataColumn] = DATA;
        return names;
    }

    @Override
    public int getColumnIndex(String columnName) {
        return dataColumn >= 0 && DATA.equals(columnName) ? dataColumn : super.getColumnIndex(columnName);
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) {
        return dataColumn >= 0 && DATA.equals(columnName) ? dataColumn : super.getColumnIndexOrThrow(columnName);
    }

    @Override
    public String getColumnName(int columnIndex) {
        return columnIndex == dataColumn ? DATA : super.getColumnName(columnIndex);
    }

    @Override
    public int getType(int columnIndex) {
        return columnIndex == dataColumn ? FIELD_TYPE_NULL : super.getType(columnIndex);
    }

    @Override
    public boolean isNull(int columnIndex) {
        return columnIndex == dataColumn || super.isNull(columnIndex);
    }

    @Override
    public String getString(int columnIndex) {
        return columnIndex == dataColumn ? null : super.getString(columnIndex);
    }
}
