package com.soltenia.speedx.update;

import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Fetches the offers document (ShowItem elements with Id and Value) from the update server.
 */
public class AppUpdater {

	private static final String TAG = "AppUpdater";
	private static final String UPDATE_URI = System.getProperty("speedx.update.uri", "http://update.example/speedx/offers.xml");
	private static Document xmlDoc = null;

	/**
	 * The document last fetched, or null while none was.
	 */
	public static synchronized Document GetXmlDoc() {
		return xmlDoc;
	}

	/**
	 * Starts the fetch in the background.
	 */
	public static void Fetch() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(UPDATE_URI).openConnection();
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(15000);
					InputStream in = connection.getInputStream();
					try {
						Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
						synchronized (AppUpdater.class) {
							xmlDoc = doc;
						}
					} finally {
						in.close();
					}
				} catch (Exception e) {
					Log.w(TAG, "offers document not fetched: " + e);
				}
			}
		}, TAG).start();
	}
}
