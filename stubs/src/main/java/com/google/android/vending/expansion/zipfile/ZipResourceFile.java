/*
 * Stand-in for ZipResourceFile of Google Play's APK-expansion "zip_file" library, which is not
 * available here: a small working replacement over java.util.zip. Directory entries are not listed.
 */
package com.google.android.vending.expansion.zipfile;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {

    /** One file entry: its name in the zip and the zip file that holds it. */
    public static final class ZipEntryRO {
        public final File mFile;
        public final String mFileName;

        ZipEntryRO(File file, String fileName) {
            mFile = file;
            mFileName = fileName;
        }
    }

    private final Map<String, ZipEntryRO> mEntries = new LinkedHashMap<String, ZipEntryRO>();

    public ZipResourceFile(String zipFileName) throws IOException {
        File file = new File(zipFileName);
        ZipFile zip = new ZipFile(file);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (!entry.isDirectory()) {
                    mEntries.put(entry.getName(), new ZipEntryRO(file, entry.getName()));
                }
            }
        } finally {
            zip.close();
        }
    }

    public ZipEntryRO[] getAllEntries() {
        return mEntries.values().toArray(new ZipEntryRO[0]);
    }

    /** Returns the entry's contents, or null if there is no such entry; closing the stream closes the zip. */
    public InputStream getInputStream(String assetPath) throws IOException {
        ZipEntryRO entry = mEntries.get(assetPath);
        if (entry == null) {
            return null;
        }
        final ZipFile zip = new ZipFile(entry.mFile);
        return new FilterInputStream(zip.getInputStream(zip.getEntry(assetPath))) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    zip.close();
                }
            }
        };
    }
}
