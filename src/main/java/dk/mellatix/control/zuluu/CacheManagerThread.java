package dk.mellatix.control.zuluu;

import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Walks the manifest and loads each listed URL into the WebView so it lands in its cache.
 * fetchMode: 0 idle, 1 looking for work, 4 load posted to the UI thread, 2 loading, 3 loading with
 * abort requested (ends at 0).
 */
public class CacheManagerThread extends Thread {
	private final static String TAG = "CacheManager";

	// Minimum time in ms before an item is fetched again (about 21 days)
	final long minTimeBetweenFetches = 1827387392L;

	private String ipaddr = "";
	class CacheItem {
		String url = "";
		long lastFetched = 0;
	}
	private ArrayList<CacheItem> listUrls = new ArrayList<CacheItem>();
	private Object listUrlsLock = new Object();
	private Integer fetchMode = 0;
	// fetchMode is given a new Integer on each change, so it cannot be its own lock
	private final Object fetchModeLock = new Object();
	private boolean refetchManifest = false;
	private CacheItem currentItem = null;
	private WebView currentWebView = null;

	public CacheManagerThread() {
	}

	/**
	 * Share of items loaded within minTimeBetweenFetches, scaled to 0..1000. An empty list reports
	 * 0. Example: 10 items, 3 stale gives 1000 - 300 = 700.
	 */
	public int getProgress() {
		// returns progress between 0 and 1000
		int all=0,diff=0;
		long now = System.currentTimeMillis();
		synchronized(listUrlsLock) {
			ArrayList<CacheItem> list = listUrls;
			all = list.size();
			for(int i=0;i<listUrls.size();i++) {
				CacheItem item = list.get(i);
				long ctimestamp = item.lastFetched;
				// lastFetched can lie in the future after jitter, hence the absolute distance.
				long dt = Math.abs(ctimestamp - now);
				if(dt > minTimeBetweenFetches) {
					diff++;
				}
			}
		}
		if(all==0) {
			diff = 1000;
		} else {
			diff = (1000*diff)/all;
		}
		if(diff > 1000) {
			diff = 1000;
		}
		return 1000-diff;
	}

	// Set the IP address used for fetching the manifest and other files
	public void setIpAddr(String ipaddr) {
		// Only a changed address triggers a manifest reload.
		if(!this.ipaddr.equals(ipaddr)) {
			this.ipaddr = ipaddr;
			refetchManifest = true;
		}
	}

	// Open a HTTP connection and return the inputstream
	private InputStream openHttpConnection(String urlString) {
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


	// Get the manifest file from the server and add all URLs to the "to fetch" list
	private boolean getManifest() {
		InputStream in = null;
        if("".equals(ipaddr)) {
        	// cannot do anything without an ipaddr
        	return false;
        }
		try {
			ArrayList<CacheItem> newList = new ArrayList<CacheItem>();
			in = openHttpConnection("http://" + ipaddr +"/cache.manifest");
			DataInputStream dis = new DataInputStream(in);
			BufferedReader br = new BufferedReader(new InputStreamReader(dis));
			String line;
			while ((line = br.readLine()) != null ) {
				line = line.trim();
				if(line.equals("NETWORK:")) {
					// after this there will only be network files, stop here
					break;
				}
				if(line.equals("CACHE MANIFEST")) {
					continue;
				}
				if(line.equals("")) {
					continue;
				}
				if(line.startsWith("#")) {
					continue;
				}
				
				CacheItem item = new CacheItem();
				item.url = "http://" + ipaddr +"/" + line;
				item.lastFetched = 0;
				newList.add(item);
			}
			synchronized(listUrlsLock) {
				listUrls = newList;
			}
			return true;
		} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	//Called when a new page is loaded
	public void startBackgroundDownloads(WebView wv) {
		currentWebView = wv;
		synchronized(fetchModeLock) {
			fetchMode = 1;
		}
	}
	
	// Called before loading a new page
	public void abortBackgroundDownloads() {
		synchronized(fetchModeLock) {
			// a load still waiting for the UI thread is aborted like a running one
			if(fetchMode == 2 || fetchMode == 4) {
				fetchMode = 3;
			}
			if(fetchMode == 1) {
				fetchMode = 0;
			}
		}
		// Wait for it to go to idle
		try {
			while(true) {
				synchronized(fetchModeLock) {
					if(fetchMode == 0) {
						break;
					}
				}
				sleep(100);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		
	}
	

	// called when URLs are removed and everything has to be re-fetched
	public void clearAll() {
		synchronized(listUrlsLock) {
			listUrls.clear();
		}
		// Until the manifest is reloaded, getProgress reports 0.
		refetchManifest = true;
	}


	public void run() {
		try {
	    	// wait one second before we do first fetch
			sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// A failed load leaves refetchManifest true, so the loop retries on the next pass.
		refetchManifest = !getManifest();
	    
		try {
			while(true) {
				// We wait 1/10 sec before looking for work
				sleep(100);
				
				if(refetchManifest == true) {
					// something has changed, refetch manifest!
					refetchManifest = !getManifest();
					
					// Also, get rid of the old cache
					currentWebView.post(new Runnable() {
						public void run() {
							currentWebView.clearCache(true);
						}});
					// Give cache a head start
					sleep(500);
					continue;
				}
				
				int mode;
				synchronized(fetchModeLock) {
					mode = fetchMode;
				}

				if(mode == 0 /* idle */) {
					// sleep a second
					sleep(1000);
					continue;
				}

				// find something to fetch
				if(mode == 1 /* fetch */) {
					// Picks the item whose lastFetched is furthest from now. New items hold 0, so
					// never-loaded ones come first.
					long current = System.currentTimeMillis();
					CacheItem bestItem = null;
					long bestDiscrepancy = 0;
					// go through the list and find something to fetch
					synchronized(listUrlsLock) {
						ArrayList<CacheItem> list = listUrls;
						for(int i=0;i<list.size();i++) {
							CacheItem item = list.get(i);
							long ctimestamp = item.lastFetched;
							long dt = Math.abs(ctimestamp - current);
							if(dt > bestDiscrepancy) {
								bestItem = item;
								bestDiscrepancy = dt;
							}
						}
					}
					if(bestItem != null && bestDiscrepancy > minTimeBetweenFetches) {
						// we found something to fetch
						currentItem = bestItem;
						final String vUrl = bestItem.url;
						synchronized(fetchModeLock) {
							// Mode 4 stops this loop from choosing again while the load waits on
							// the UI thread.
							fetchMode = 4;
						}
						currentWebView.post(new Runnable() {
							public void run() {
								currentWebView.getSettings().setJavaScriptEnabled(true);
								currentWebView.loadUrl(vUrl);
								synchronized(fetchModeLock) {
									// change the fetchmode here, except if this was somehow
									// changed
									if(fetchMode == 4) {
										fetchMode = 2;
									}
								}
							}});
					}
					continue;
				}
				// A webview should now be in progress fetching something
				if(mode == 2 || mode == 3) {
					// Below 100 the page is still loading.
					if(currentWebView.getProgress() < 100) {
						// keep waiting
						continue;
					}
					// update the timestamp in the item
					double rand = 0.25*Math.random();
					long deltaTimeMax = (long)(minTimeBetweenFetches * rand);
					currentItem.lastFetched = System.currentTimeMillis() + deltaTimeMax;
					synchronized(fetchModeLock) {
						if(fetchMode == 2) {
							fetchMode = 1;
						}
						if(fetchMode == 3) {
							fetchMode = 0;
						}
					}
				}
				if(mode == 4) {
					// wait for this to finish
					sleep(50);
					continue;
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
