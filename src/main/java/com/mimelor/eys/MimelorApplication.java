/*
 * Application object that runs once at process start and sets the root logback level from the
 * debuggable flag. It then chooses an external-storage cache directory when media is mounted and
 * publishes itself through a static accessor. getCacheDir returns that external directory when one
 * was set up, and the platform's internal cache otherwise.
 */
package com.mimelor.eys;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Environment;

import ch.qos.logback.classic.Level;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MimelorApplication extends Application {

    /**
     * Set only at the end of onCreate, so getInstance returns null before then.
     */
    private static MimelorApplication instance;
	
	protected File extStorageAppBasePath;

	private Logger LOG = LoggerFactory.getLogger(getClass());
	
	protected File extStorageAppCachePath;

	private void configLogLevel() {
		// The SLF4J root logger is cast to logback's class, so logback must be the bound backend
		// or this cast throws.
		ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
		boolean isDebuggable = isDebuggable();
		if (isDebuggable) {
			root.setLevel(Level.TRACE);
			LOG.info("Set log level to TRACE");
		} else {
			root.setLevel(Level.INFO);
			LOG.info("Set log level to INFO");
		}
	}


	private void initWebCacheDirectory()
	{
		LOG.debug("begin init web cache");
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			File externalStorageDir = Environment.getExternalStorageDirectory();
			LOG.info("externalStorageDir: "+externalStorageDir);
			if(externalStorageDir!=null)
			{
				// Builds <external storage>/Android/data/<package name>; the cache directory is
				// its "cache" child.
				extStorageAppBasePath = new File(externalStorageDir.getAbsolutePath()
					+File.separator + "Android" 
					+File.separator + "data" 
					+File.separator + getPackageName());
			}
			if(extStorageAppBasePath!=null)
			{
				extStorageAppCachePath = new File(extStorageAppBasePath.getAbsolutePath()
					+File.separator + "cache");
				LOG.info("storageCache: "+extStorageAppCachePath.getAbsolutePath());
			}

			// Starts true so an existing directory counts as usable; only a failed mkdirs clears
			// it, and then getCacheDir falls back to internal storage.
			boolean extStorageAppCachePathAvailable = true;
			if(!extStorageAppCachePath.exists())
			{
				LOG.info("make dirs");
				extStorageAppCachePathAvailable = extStorageAppCachePath.mkdirs();
				LOG.info("make dir succeed: "+extStorageAppCachePathAvailable);
			}
			if(!extStorageAppCachePathAvailable)
			{
				extStorageAppCachePath = null;
				LOG.info("extStorageAppCachePath: "+extStorageAppCachePathAvailable+", "+extStorageAppCachePath);
			}
		}
	}

	public boolean isDebuggable() {
		ApplicationInfo applicationInfo = getApplicationInfo();
		int flags = applicationInfo.flags;
		// Keeps only the debuggable bit, so any nonzero result means the manifest marks the app
		// debuggable.
		flags &= ApplicationInfo.FLAG_DEBUGGABLE;
		if (flags != 0) {
			return true;
		}
		return false;
	}
	
	public File getCacheDir()
	{
		return extStorageAppCachePath != null ? extStorageAppCachePath : super.getCacheDir();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		configLogLevel();
		LOG.info("call init web cache on Application");
		initWebCacheDirectory();

        instance = this;
	}

    public static MimelorApplication getInstance() {
        return instance;
    }
	
}
