/*
 * Static helpers for the resource-update and login code: copying bundled assets into app storage,
 * reading and writing small text files in a given directory, parsing "key:value;" manifests into
 * maps, and checking connectivity. The manifest pair resource.dat/local_resource.dat and the hash
 * files resource.md5/local_resource.md5 sit in one directory. updateLocalResource and the File
 * overload of updateLocalMd5 record the downloaded copy as the local one, which readFromFileDir
 * and stringToMap later read back for comparison. The file methods catch and print their own
 * exceptions, except readAll, so callers get null, zero or a skipped step instead of an exception.
 */
package com.zalriro.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

public class FileUtils {

	
	/**
	 * 读取asset文件至本地文件
	 * @param mContext
	 * @param srcName
	 * @param savepath
	 */
	public static void copyFile(Context mContext, String srcName, String savepath){
	       InputStream input = null;
	       FileOutputStream output = null;
	       try {
	           Log.i("copyFile", "copyFile1="+srcName);
	           Log.i("savepath","savepath1="+savepath);
	           // The asset name is relative to the APK assets root, while savepath is an absolute
	           // target; an existing file at savepath is overwritten.
	           input = mContext.getResources().getAssets().open(srcName);
	           BufferedInputStream inBuff = new BufferedInputStream(input);
	           output = new FileOutputStream(savepath);
	           BufferedOutputStream outBuff = new BufferedOutputStream(output);
	           byte[] b = new byte[1024];
	           int len = 0;
	           // read returns -1 only at end of stream and may fill less than the 1024-byte
	           // buffer, so only the first len bytes of each chunk are written.
	           while((len = inBuff.read(b)) != -1){
	             outBuff.write(b, 0, len);
	           }
	           outBuff.flush();
	           
	           //关闭流
	           inBuff.close();
	           outBuff.close();
	           output.close();
	           input.close();
	       }catch (Exception e) {
	           e.printStackTrace();
	           // On failure only the raw streams are closed, through closeQuietly, which accepts
	           // the null left when the failure came before a stream was opened.
	           closeQuietly(input);
	           closeQuietly(output);
	       }
	   }

	/**
	 * 出错时关闭已打开的流
	 */
	public static void closeQuietly(Closeable stream) {
		// Null is accepted so callers can pass streams that were never opened; a failure while
		// closing is printed and swallowed.
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 读出流的全部内容并关闭流
	 */
	public static ByteArrayOutputStream readAll(InputStream in) throws IOException {
		// IOException is passed to the caller here, and the stream is closed once fully read, so
		// the caller must not use in afterwards; the bytes come back undecoded.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		in.close();
		return out;
	}

	/**
	 * Recursively mirrors an asset folder tree into getFilesDir(): a name containing a dot is
	 * copied as a file, and a name without one is created as a directory whose asset listing is
	 * copied with that name as the new prefix. Example: files {"img"} and a null path give
	 * files/img, the listing of "img" gives {"a.png"}, and the recursion with path "img" copies
	 * "img/a.png" to files/img/a.png.
	 */
	public static void copy(Context mContext, String[] files, String path){
		try {
			for(int i = 0; i < files.length; i ++){
				// The caller's array is modified in place, so each entry becomes path/name.
				if(!TextUtils.isEmpty(path))
					files[i] = path + "/" + files[i];
				if(files[i].contains(".")){
					copyFile(mContext, files[i], mContext.getFilesDir() + "/" + files[i]);
				} else {
					File file = new File(mContext.getFilesDir() + "/" + files[i]);
			          file.mkdirs();
			          String [] nextFiles = mContext.getAssets().list(files[i]);
			          copy(mContext, nextFiles, files[i]);
				}
			}
		} catch(Exception ex){
			// An exception at this level skips the remaining entries of this level; files already
			// copied stay in place.
			ex.printStackTrace();
		}
	}
	
	/**
	 * Entries are split on ';' and then on ':'. An entry that does not give exactly two parts is
	 * dropped, and a repeated key keeps its last value. Example: "a:1;b:2;c;d:e:f" gives {a=1,
	 * b=2}. content must be non-null because split is called on it directly.
	 */
	public static Map<String, String> stringToMap(String content){
		Map<String, String> data = new HashMap<String, String>();
         //parser string 
	           String[] entries = content.split(";");
	           for(int i = 0; i < entries.length; i ++){
	               String [] pair = entries[i].split(":");
	                   if(pair != null && pair.length == 2)
	                       data.put(pair[0], pair[1]);
	           }
	       return data;
	}
	
	/**
	 * Reads all of path/fileName and decodes it as one string with the platform default charset;
	 * returns null when the file is missing or cannot be read.
	 */
	public static String readFromFileDir(File path, String fileName) {
		   try{
		           File file = new File( path + "/" + fileName);              
		       InputStream in = new FileInputStream( file );
		       ByteArrayOutputStream readfromFileDir = new ByteArrayOutputStream();
		       byte buffer[] = new byte[1024];
		       int len = -1;
		     
		       //读取文本内容！
		  
		       while ( ( len = in.read(buffer) ) != -1 )       
		       {           
		        readfromFileDir.write(buffer, 0, len); // 整体解码，多字节字符不会被1024字节的块切坏
		       }
		       in.close();
		       return readfromFileDir.toString();
		   } catch ( Exception e ){
		       e.printStackTrace();
		       return null;
		  }
	}

	public static void updateLocalMd5(String path, String mdFile){
		   // Writes resource.md5, while the File overload below writes local_resource.md5,
		   // although both bodies are the same.
		   File file = new File(path + "/resource.md5");
		   try{
		           // Mode "rwd" writes content synchronously to the device; setLength trims any
		           // longer previous value before the new bytes are written from offset 0.
		           RandomAccessFile af = new RandomAccessFile(file, "rwd");
		           af.setLength(mdFile.length());
		           byte[] buffer = mdFile.getBytes();
		           af.write(buffer);
		           af.close();
		   }catch (Exception e) {
		           e.printStackTrace();
		   }
	}
	
	public static void updateLocalMd5(File path, String mdFile){
		   File file = new File(path + "/local_resource.md5");
		   try{
		           RandomAccessFile af = new RandomAccessFile(file, "rwd");
		           af.setLength(mdFile.length());
		           byte[] buffer = mdFile.getBytes();
		           af.write(buffer);
		           af.close();
		   }catch (Exception e) {
		           e.printStackTrace();
		   }
	}
	
	/**
	 * Replaces local_resource.dat with a byte copy of resource.dat, so the downloaded manifest
	 * becomes the recorded local one. If resource.dat is absent, an existing local_resource.dat is
	 * left empty and a missing one is not created.
	 */
	public static void updateLocalResource(File filesDir) {
		File file = new File(filesDir.getAbsoluteFile() + "/resource.dat");
		File local = new File(filesDir.getAbsoluteFile() + "/local_resource.dat");
        try {
        	if(local.exists()){
        		local.delete();
        		local.createNewFile();
        	}
            if (file.exists()) {
                InputStream inStream = new FileInputStream(file);
                FileOutputStream fs = new FileOutputStream(local);
                byte[] buffer = new byte[1024];
                int length;
                while ((length = inStream .read(buffer)) != -1)   {
                fs.write(buffer, 0, length);
                }
                inStream.close();
                fs.close();
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * 获取文件大小
	 * @param fileName
	 * @return
	 */
	public static int getFileLength(String fileName) {
		try {
			File file = new File(fileName);
			// Returns the stream's available() count. A missing or unopenable file gives 0, and
			// updateClientSource compares this value with the length the downloader reports.
			if(file.exists()){
				InputStream in = new FileInputStream(file);
				int length = in.available();
				in.close();
				return length;
			}
		}
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
		return 0;
	}
	
	/**
	 * 判断是否WiFi环境下
	 * @param mContext
	 * @return
	 */
	public static boolean isWifiEnvirment(Context mContext) {
		// Only the active network is checked: no active network gives false, as does any non-WiFi
		// type such as mobile data.
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);   
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();   
		if (activeNetInfo != null   
		    && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {   
			return true;
		}  
		return false;
	}
	
	/**
	 * 判断网络是否可用
	 * @param context
	 * @return
	 */
	public static boolean isNetworkConnected(Context context) {
	    // A null context or no active network gives false; otherwise the result is
	    // NetworkInfo.isAvailable(), which is not the same as an established connection.
	    if (context != null) {
	        ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
	        if (mNetworkInfo != null) {
	            return mNetworkInfo.isAvailable();
	        }
	    }
	    return false;
	}
}
