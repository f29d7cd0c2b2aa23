/*
 * Subclasses resolve an album name to its storage directory.
 */
package com.mimelor.eys.models;

import java.io.File;

public abstract class AlbumStorageDirFactory {
    public abstract File getAlbumStorageDir(String albumName);
}
