package com.mimelor.eys.models;

import android.os.Environment;

import java.io.File;

/**
 * Albums under the DCIM folder of the external storage, for systems before API 8.
 */
public class BaseAlbumDirFactory extends AlbumStorageDirFactory {

    @Override
    public File getAlbumStorageDir(String albumName) {
        return new File(new File(Environment.getExternalStorageDirectory(), "DCIM"), albumName);
    }
}
