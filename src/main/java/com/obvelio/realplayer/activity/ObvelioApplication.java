/*
 * Keeps process-wide shared objects for the image-loading library and records the application
 * context when the process starts. The loader and its display options are each built on first
 * request and reused afterwards. Start-up also logs a digest of each signing certificate.
 */
package com.obvelio.realplayer.activity;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import com.google.android.exoplayer2.util.Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ObvelioApplication extends Application {
	
	private static ImageLoader imageLoader;
	private static Context appContext;
	private static DisplayImageOptions displayOptions;
	
	/**
	 * Creates and initializes the library's singleton on the first call using a default
	 * configuration built from the given context; later calls return the same instance and ignore
	 * their argument.
	 */
	public static ImageLoader getImageLoader(Context context){
		if(imageLoader == null){
			imageLoader = ImageLoader.getInstance();
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		}
		
		return imageLoader;
		
	}

	public static Context getAppContext(){
		return appContext;
	}
	
	/**
	 * Built once and shared: a transparent color is shown while loading, for an empty URI and on
	 * failure. Images are cached in memory and on disk, EXIF orientation is honoured, and RGB_565
	 * stores 2 bytes per pixel instead of the 4 of ARGB_8888.
	 */
	public static DisplayImageOptions getDisplayOptions(){
		
		if(displayOptions == null){
			
			DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
			optionsBuilder.showImageOnLoading(R.color.trans);
			optionsBuilder.showImageForEmptyUri(R.color.trans);
			optionsBuilder.showImageOnFail(R.color.trans);
			optionsBuilder.cacheInMemory(true);
			optionsBuilder.cacheOnDisk(true);
			optionsBuilder.considerExifParams(true);
			optionsBuilder.bitmapConfig(Bitmap.Config.RGB_565);
			
			displayOptions = optionsBuilder.build();
		}
		
		return displayOptions;
		
	}
	
	/**
	 * Does nothing if no loader was ever requested; the instance itself is kept, so later
	 * getImageLoader calls reuse it with empty caches.
	 */
	public static void releaseImageLoader(){
		
			if(imageLoader!=null){
			imageLoader.clearMemoryCache();
			imageLoader.clearDiskCache();
		}
		
	}
	
	/**
	 * For each signing certificate, writes the Base64 of its SHA digest between two dashed lines
	 * at error level; a lookup failure is printed and start-up continues.
	 */
	public void printKeyHashes() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.e("KeyHash:", "------------------------------------------");
				Log.e("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
				Log.e("KeyHash:", "------------------------------------------");
			}
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}
	 
	@Override
	public void onCreate() {
		super.onCreate(); 
		// Stored here, so getAppContext returns null for any caller that runs before
		// Application.onCreate.
		appContext = getApplicationContext();
		Util.getUserAgent(this, "ObvelioPlayer");
		printKeyHashes();
		
	}
}
