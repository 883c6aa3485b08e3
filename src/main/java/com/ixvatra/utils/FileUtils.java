/*
 * Static helpers for file work: emptying two cache folders, writing byte arrays, copying files,
 * streams and bundled assets, taking an MD5 digest, cutting the text between two tags out of a
 * file, and deleting a folder. Copies funnel through copyStream and close their streams with
 * closeSilently. Exceptions are caught and printed, then reported as false or null, so callers
 * must check the return value.
 */
package com.ixvatra.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.ixvatra.pai.IxvatraPai;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileUtils {
	
	/**
	 * Deletes only the direct entries of both folders; listFiles gives null for a missing folder,
	 * which the checks skip.
	 */
	public static void cleanCacheDir() {
		File cacheFolder = new File("/sdcard/keniupai/cache/");			
		File[] cacheFiles = cacheFolder.listFiles();
		if (null != cacheFiles) {
			for (File f : cacheFiles) {
				f.delete();
			}
		}		
		
		cacheFiles = IxvatraPai.getContext().getCacheDir().listFiles();
		if (null != cacheFiles) {
			for (File f : cacheFiles) {
				f.delete();
			}
		}
	}	
	
	/**
	 * E.g. "song.mp3" gives "mp3", "name." gives an empty string, and a path with no dot gives
	 * null.
	 */
	public static String getExtName(String path) {
		int i = path.lastIndexOf('.');
		if (i != -1) {
			return path.substring(i + 1);
		}
		return null;
	}

	public static boolean saveDataToFile(String path, byte[] data) {
		return saveDataToFile(new File(path), data);
	}

	/**
	 * Creates or overwrites the file; the result is true only once every byte is written.
	 */
	public static boolean saveDataToFile(File file, byte[] data) {
		FileOutputStream fos = null;
		boolean ok = false;
		try {
			fos = new FileOutputStream(file);
			fos.write(data);
			ok = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeSilently(fos);
		}
		return ok;
	}

	public static boolean copyFile(File src, File dst) {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		boolean ok = false;
		File parentFolder = dst.getParentFile();
		// FileOutputStream cannot create missing folders, so the parent path is built first.
		if (!parentFolder.exists()) {
			parentFolder.mkdirs();
		}
		try {
			fis = new FileInputStream(src);
			fos = new FileOutputStream(dst);
			ok = copyStream(fis, fos);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeSilently(fis);
			closeSilently(fos);
		}
		return ok;
	}

	/**
	 * copy data from the inputstream to the outputstream
	 * 
	 * @param is
	 * @param os
	 * @return
	 */
	public static boolean copyStream(InputStream is, OutputStream os) {
		// Copies in 1024-byte chunks until end of stream; neither stream is closed here, because
		// the caller owns both.
		byte[] buf = new byte[1024];
		int len;
		boolean ok = false;
		try {
			while ((len = is.read(buf)) > 0) {
				os.write(buf, 0, len);
			}
			ok = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ok;
	}

	/**
	 * Closes 'closeable', ignoring any checked exceptions. Does nothing if
	 * 'closeable' is null.
	 * 
	 * @param closeable
	 */
	public static void closeSilently(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Throwable e) {
				// ignore
			}
		}
	}

	/**
	 * dump a asset file to disk
	 * 
	 * @param context
	 * @param assetName
	 * @param target
	 * @return
	 */
	public static boolean dumpAssetFile(Context context, String assetName,
			File target) {
		InputStream is = null;
		FileOutputStream fos = null;
		boolean ok = false;
		try {		
			AssetManager assetMgr = context.getAssets();
			target.getParentFile().mkdirs();
			
			fos = new FileOutputStream(target);
			is = assetMgr.open(assetName, AssetManager.ACCESS_RANDOM);
			ok = copyStream(is, fos);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeSilently(is);
			closeSilently(fos);
		}

		return ok;
	}
	
	/**
	 * Returns the 16-byte digest, or null when the file cannot be opened or read.
	 */
	public static byte[] calcFileMD5(final File file) {
		byte digestArray[] = null;
		InputStream is = null;
		try {
			MessageDigest digester = MessageDigest.getInstance("md5");
			digester.reset();
			byte[] buffer = new byte[1024];
			int num;

			is = new FileInputStream(file);
			while ((num = is.read(buffer)) > 0) {
				digester.update(buffer, 0, num);
			}
			digestArray = digester.digest();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The stream is closed after the catches, so it is released on success and after a read
		// failure alike.
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return digestArray;
	}
	
	/**
	 * Returns the text from begTag through endTag, tags included, or null if begTag never appears
	 * or the file will not open; if endTag is never found, it returns everything from begTag to
	 * the end of the file.
	 */
	public static String readFileSection(File file,String begTag,String endTag){
		InputStreamReader isr = null;
		
		try {
			isr = new InputStreamReader(new FileInputStream(file));
		} catch (FileNotFoundException e) {			
			e.printStackTrace();
		}
		
		if(isr != null){
			StringBuilder sb = new StringBuilder();
			boolean found_begin = false;
			int pre_fix_len = Math.max(begTag.length(), endTag.length());
			int read_step = 4096;
			// The buffer holds pre_fix_len carried-over chars, then one read of up to 4096; e.g.
			// tags "<a>" and "</a>" give a 4-char prefix and a 4100-char buffer.
			char[] buff = new char[pre_fix_len + read_step];
			int bytes = -1;
			
			while(true)
			{
				bytes = -1;
				try {
					bytes = isr.read(buff,pre_fix_len,read_step);
				} catch (IOException e) {					
					e.printStackTrace();
				}
				if(bytes <= 0){
					break;
				}
				String str = new String(buff, 0,pre_fix_len + bytes);
				int i = 0;
				
				if(!found_begin){
					i = str.indexOf(begTag);
					if(i != -1){					
						int j = str.indexOf(endTag, i);
						if(j != -1){
							sb.append(str.substring(i,j + endTag.length()));
							break;
						}else{
							sb.append(str.substring(i,str.length()));
							found_begin = true;
						}
					}
				}else{
					int j = str.indexOf(endTag);
					if(j != -1){
						// Starts at pre_fix_len because the prefix chars were already appended
						// with the previous chunk.
						sb.append(str.substring(pre_fix_len,j + endTag.length()));
						break;
					}else{
						sb.append(str.substring(pre_fix_len,str.length()));
					}
				}
				
				// keep the tail of this chunk as prefix so tags split across reads are found
				i = 0;
				// The string's last pre_fix_len chars begin at index bytes, since its length is
				// pre_fix_len plus bytes.
				int j = bytes;
				while(i < pre_fix_len){
					buff[i] = buff[j];
					i += 1;
					j += 1;
				}
			}
			
			try {
				isr.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return sb.length() != 0 ? sb.toString() : null;
		}
		return null;
	}
	
	/**
	 * Removes the direct entries of dir, then dir itself.
	 */
	public static void delDir(File dir){
		File[] subfiles = dir.listFiles();
		if(subfiles != null){
			for(File subfile : subfiles){
				subfile.delete();
			}
		}
		dir.delete();
	}
}
