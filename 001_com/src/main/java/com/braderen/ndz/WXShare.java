/*
 * Builds WeChat share requests for plain text, a web link or a local image and sends them through
 * an IWXAPI that the constructor creates and registers for the given app id. Every request goes
 * out through send, which stamps it with a transaction id and the scene chosen once at
 * construction. A link share first reads its thumbnail on a new thread, then hops back to the UI
 * thread to send, so the caller gets no result and the send happens later.
 */
package com.braderen.ndz;

import android.app.Activity;
import android.util.Log;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * 微信分享：文本、网页、图片
 */
public class WXShare {
	private static final String TAG = "WXShare";
	private final Activity activity;
	private final IWXAPI api;
	// 微信场景值：0会话，1朋友圈，2收藏
	private final int scene;

	public WXShare(Activity activity, String appid, String scene) {
		this.activity = activity;
		// The scene comes in as text; a non-numeric value throws NumberFormatException here,
		// before the API object exists.
		this.scene = Integer.parseInt(scene);
		api = WXAPIFactory.createWXAPI(activity, appid);
		// Registering once per instance lets every later sendReq from this object go to the same
		// app id.
		api.registerApp(appid);
	}

	/**
	 * 微信登录前调用；分享无需预先准备
	 */
	public static void wxShare() {
	}

	public void shareText(String text) {
		WXMediaMessage msg = new WXMediaMessage(new WXTextObject(text));
		msg.description = text;
		send("text", msg);
	}

	/**
	 * 分享链接，缩略图来自网络或本地文件（在子线程中读取）
	 */
	public void shareWebpage(final String url, final String title, final String description,
			final String thumb, final boolean thumbIsHttp) {
		// The thumbnail may come over the network, and Android forbids network reads on the main
		// thread, so reading is moved to a fresh thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final WXMediaMessage msg = new WXMediaMessage(new WXWebpageObject(url));
				msg.title = title;
				msg.description = description;
				msg.thumbData = readThumb(thumb, thumbIsHttp);
				// The finished message is handed back to the UI thread, so every sendReq call from
				// this class is made on that thread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						send("webpage", msg);
					}
				});
			}
		}).start();
	}

	public void shareImage(String path) {
		WXImageObject image = new WXImageObject();
		image.setImagePath(path);
		send("img", new WXMediaMessage(image));
	}

	private void send(String type, WXMediaMessage msg) {
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The type prefix plus the current milliseconds gives ids like "webpage" followed by the
		// time, so two requests of the same type get different ids unless they fall in the same
		// millisecond.
		req.transaction = type + System.currentTimeMillis();
		req.message = msg;
		req.scene = scene;
		api.sendReq(req);
	}

	/**
	 * 读取缩略图，读不到时不带缩略图分享
	 */
	private static byte[] readThumb(String thumb, boolean thumbIsHttp) {
		// The flag picks the source: a URL stream when true, otherwise a file path;
		// try-with-resources closes either stream, even when reading fails.
		try (InputStream in = thumbIsHttp ? new URL(thumb).openStream() : new FileInputStream(thumb)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// read returns -1 at end of stream, which ends the loop; each chunk of up to 4096
			// bytes is appended, so a 10000-byte file takes three reads.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} catch (IOException e) {
			Log.e(TAG, "thumb " + thumb + ": " + e.getMessage());
			return null;
		}
	}
}
