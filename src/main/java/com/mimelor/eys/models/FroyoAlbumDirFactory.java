package com.mimelor.eys.models;

import android.os.Environment;

import java.io.File;

/**
 * Albums under the public pictures folder of the external storage (API 8 and later).
 */
public class FroyoAlbumDirFactory extends AlbumStorageDirFactory {

    @Override
    public File getAlbumStorageDir(String albumName) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
    }
}
