package dk.mellatix.control.zuluu;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import net.iharder.Base64;

/**
 * File cache for controller pages. A miss is downloaded, rewritten by replaceInStream, stored
 * under dirCache, then opened read-only.
 */
public class CacheStorage {
	private static final String TAG = "CacheStorage";
	public String ipAddrServer = "127.0.0.1";
	private String dirCache;
	private Context context;

	CacheStorage(String dir, Context ctx) {
		dirCache = dir;
		context = ctx;
	}

	// Encode the filename nicely
	private String encode(String s) {
		int low = '#';
		int hig = '.';
		int low2 = '0';
		int hig2 = '9';
		int low3 = '@';
		int hig3 = '}';
		int count=0;
		int strlen = s.length();
		for(int i=0;i<strlen;i++) {
			char chr = s.charAt(i);
			if((chr>=low && chr<=hig) || (chr>=low2 && chr<=hig2)  || (chr>=low3 && chr<=hig3) ) {
				count++;
			}
			else
			{
				// Any escaped character makes count differ from strlen, which is all this pass
				// tests.
				count+=4;
			}
		}
		if(strlen==count) {
			return s;
		}
		String news = "";
		for(int i=0;i<strlen;i++) {
			char chr = s.charAt(i);
			if((chr>=low && chr<=hig) || (chr>=low2 && chr<=hig2)  || (chr>=low3 && chr<=hig3) ) {
				news += chr;
			}
			else
			{
				// Adding 0x10000 forces five hex digits, so dropping the first leaves four with
				// leading zeros.
				int ascii = 0x10000 + chr;
				news += "%" + Integer.toHexString(ascii).substring(1);
			}
		}
		return news;
	}

	// Open a HTTP connection and return the inputstream
	private InputStream openHttpConnection(String urlString)  {
		InputStream in = null;
		int response = -1;

		try {
			URL url = new URL(urlString);
			URLConnection conn = url.openConnection();

			if (!(conn instanceof HttpURLConnection))
				throw new IOException("URL is not an Http URL");

			HttpURLConnection httpConn = (HttpURLConnection)conn;
			httpConn.setAllowUserInteraction(false);
			httpConn.setInstanceFollowRedirects(true);
			httpConn.setRequestMethod("GET");
			httpConn.connect();
			response = httpConn.getResponseCode();

			if (response == HttpURLConnection.HTTP_OK)
				in = httpConn.getInputStream();
			else
				httpConn.disconnect();
		} catch(MalformedURLException e) {
			Log.e(TAG,"MalformedURLException",e);
		} catch(IOException e) {
			Log.e(TAG,"IOException",e);
		}
		return in;
	}

	// Computes the Knuth-Morris-Pratt failure table for the pattern
	private static int[] computeFailure(byte[] pattern) {
		int[] failure = new int[pattern.length];
		int j = 0;
		for (int i = 1; i < pattern.length; i++) {
			while (j > 0 && pattern[j] != pattern[i]) {
				j = failure[j - 1];
			}
			if (pattern[j] == pattern[i]) {
				j++;
			}
			failure[i] = j;
		}

		return failure;
	}

	// Find the index in the first len bytes of the text[] array starting from txtoffset
	private static int indexOfOffset(byte[] text, byte[] pattern, int txtoffset, int len) {
		// Find the failure array
		int[] failure = computeFailure(pattern);

		int j = 0;

		if (text.length == 0) {
			return -1;
		}

		for (int i=txtoffset;i<len;i++) {
			while (j > 0 && pattern[j] != text[i]) {
				j = failure[j - 1];
			}
			if (pattern[j] == text[i]) {
				j++;
			}

			if (j == pattern.length) {
				return i - pattern.length + 1;
			}
		}
		return -1;
	}

	// Find the index in the first len bytes of text[]
	private static int indexOf(byte[] text, byte[] pattern, int len)
	{
		return indexOfOffset(text, pattern, 0, len);
	}

	// Called to replace the server prefix in an incoming stream
	private void replaceInStream(InputStream in, OutputStream os, String ipAddrServer) throws IOException {
		byte[] match = "<<<<Change this part to the Control systems IP Address>>>>".getBytes("UTF-8");
		byte[] imgstart = "<body background=\"".getBytes("UTF-8");
		byte[] imgend = "\"".getBytes("UTF-8");
		byte[] buff = new byte[100000];
		while(true) {
			int len = in.read(buff, 0, buff.length);
			if(len == -1) {
				break;
			}
			// only this read's bytes are searched, not those an earlier, longer read left behind
			int index = indexOf(buff, match, len);
			if(index < 0) {
				// try the imgstart ..
				// find the end
				int startimg = indexOf(buff, imgstart, len);
				if(startimg<0) {
					// handle the normal path first
					if(len>0) {
						os.write(buff,0,len);
					}
					continue;
				}
				int endimg = indexOfOffset(buff, imgend, startimg + imgstart.length, len);
				// endimg -1 (no closing quote) fails the first test. A closing quote 1000 or more
				// bytes on is taken as data already inlined.
				if(endimg <= startimg || endimg >= startimg+1*1000) {
					// handle the normal path (this is not a valid img tag, or one with data already
					if(len>0) {
						os.write(buff,0,len);
					}
					continue;
				}
				if(startimg+imgstart.length > 0) {
					os.write(buff,0,startimg+imgstart.length);
				}
				// we have our url, replace it with the inlined image data
				byte[] oidfield = new byte[endimg-(startimg+imgstart.length)];
				System.arraycopy(buff, startimg+imgstart.length, oidfield, 0, endimg-(startimg+imgstart.length));
				String oid = new String(oidfield,"UTF-8");
				InputStream ios = openHttpConnection("http://"+ipAddrServer+"/"+oid);
				// a missing image fails the page as a missing page does
				if(ios == null) {
					throw new FileNotFoundException();
				}
				byte[] bytearray = MellatixAndroidTools.getBytesFromStream(ios);
				ios.close();

				String blob64 = "data:image/png;base64,";
				blob64 += Base64.encodeBytes(bytearray);
				byte[] blobbytes = blob64.getBytes("UTF-8");
				os.write(blobbytes,0,blobbytes.length);

				// Writing from endimg keeps the closing quote.
				int rest = len-endimg;
				
				if(rest>0) {
					os.write(buff,endimg,rest);
				}
				continue;
			}
			if(index > 0) {
				os.write(buff,0,index);
			}
			byte[] iparr = ipAddrServer.getBytes("UTF-8");
			os.write(iparr,0,iparr.length);
			int indexrest = index+match.length;
			int rest = len-indexrest;
			if(rest>0) {
				os.write(buff,indexrest,rest);
			}
		}
		return;
	}

	private String path2filename(String path) {
		// path is something like
		// /images/4234.png
		String filename = dirCache + "/" + encode(path);
		return filename;
	}


	public ParcelFileDescriptor queryCacheContent(String path) throws FileNotFoundException {
		Log.d(TAG, "Cache queried for " +  path);
		// An empty path is stored as "/", i.e. %002f.
		if(path.equals("")) {
			path = "/";
		}
		String filename = null;
		try {
			filename = path2filename(path);
			File ff = new File(filename);
			// Existing files are returned as they are. Entries only go away through clearCache.
			if(ff.exists()) {
				Log.d(TAG, "Returning cache item");
				return ParcelFileDescriptor.open(ff, ParcelFileDescriptor.MODE_READ_ONLY);
			}
			Log.d(TAG, "Downloading new item");
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			// The same address is written into the placeholder.
			String ipaddr = mPrefs.getString("ip", "controller.example");
			String url = "http://"+ipaddr+path;
			Log.d(TAG, "Download from " + url);

			InputStream in = openHttpConnection(url);
			
			if(in == null) {
				throw new FileNotFoundException();
			}
			FileOutputStream os = new FileOutputStream(ff);
			try {
				replaceInStream(in, os, ipaddr);
			} catch (IOException e) {
				// A page cut off halfway is not kept, or it would be served as a whole one later
				ff.delete();
				throw e;
			} finally {
				in.close();
				os.close();
			}
			return ParcelFileDescriptor.open(ff, ParcelFileDescriptor.MODE_READ_ONLY);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Every IOException, including a non-200 response, reaches the caller as
		// FileNotFoundException.
		throw new FileNotFoundException();
	}


	// Remove all caches
	public void clearCache() {
		File wd = new File(dirCache);
		File[] rem = wd.listFiles();
		// listFiles gives null if the directory is missing. Only direct children are deleted.
		if(rem != null) for(File f: rem) {
			f.delete();
		}
	}

	public String queryCacheType(String path)
	{
		// Every entry is reported as HTML, whatever the path.
		return "text/html";
	}

}
