/*
 * Uploads a JSON batch in one gzip-compressed HTTP POST and reports whether the server
 * acknowledged it. sendData returns false without touching the network unless controller state
 * holds a non-empty userId. Otherwise it appends URL-encoded common parameters from controller
 * state to UploadUrls.getLogUrl() and sends the UTF-8 body. On HTTP 200 it reads the reply as JSON
 * and succeeds only when its "content" field equals "ok". Every failure path yields false.
 */
package com.beldedor.analysis.upload;

import android.text.TextUtils;

import com.beldedor.analysis.controller.AnalysisController;
import com.beldedor.analysis.config.SdkConfig;
import com.beldedor.analysis.util.AppUtil;
import com.beldedor.analysis.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

/**
 * 数据发送类，使用POST方式，Json提交数据给服务器
 *
 */
public class DataSender {
	
	private static final boolean DEBUG_FLAG = false;
	private static List<String> firstKeyList;
	private static List<String> secondKeyList;

	public static List<String> getFirstKeyList() {
		return firstKeyList;
	}

	public static List<String> getSecondKeyList() {
		return secondKeyList;
	}

	private static Map<String, String> buildCommonParams() {
		// Iteration order of this map is not insertion order, so the parameter order in the query
		// string can vary.
		Map<String, String> params = new ConcurrentHashMap<>();
		String userid = AnalysisController.getInstance().getState().userId;
		String pid = AnalysisController.getInstance().getState().productId;
		int versionCode = AnalysisController.getInstance().getState().appVersionCode;
		String channelCode = AnalysisController.getInstance().getState().channelId;

		putIfNotEmpty(params, "userId", userid);
		putIfNotEmpty(params, "pid", pid);
		// vc, ver, net and type come from String.valueOf and are always included; userId, pid and
		// cid are left out only when they are null.
		putIfNotEmpty(params, "vc", String.valueOf(versionCode));
		putIfNotEmpty(params, "cid", channelCode);
		putIfNotEmpty(params, "ver", String.valueOf(SdkConfig.SDK_VERSION_CODE));
		putIfNotEmpty(params, "net", String.valueOf(AppUtil.getNetworkType(AnalysisController.getInstance().getContext())));
		putIfNotEmpty(params, "type", String.valueOf(SdkConfig.SOURCE_TYPE_SDK));
		return params;

	}

	private static void putIfNotEmpty(Map<String, String> params, String key, String value) {
		// Only null values are rejected, so an empty string is kept; for example, pid "" still
		// produces "pid=".
		if (params != null && !TextUtils.isEmpty(key) && value != null) {
			params.put(key, value);
		}
	}

	public static boolean sendData(String json) {
		boolean result = false;
		String userid = AnalysisController.getInstance().getState().userId;
		if (!TextUtils.isEmpty(userid)) {
			String urlStr = UploadUrls.getLogUrl();
			Map<String, String> params = buildCommonParams();
			if (params != null) {
				StringBuilder s = new StringBuilder();
				for (Iterator<String> iter = params.keySet().iterator(); iter.hasNext();) {
					String name = iter.next();
					String value = params.get(name);
					// Pairs are joined with '&'; for example, pid=7 and vc=12 give "pid=7&vc=12"
					// or "vc=12&pid=7".
					if (s.length() > 0) {
						s.append('&');
					}
					if (value == null) {
						value = "";
					}
					try {
						s.append(URLEncoder.encode(name, "UTF-8")).append('=')
								.append(URLEncoder.encode(value, "UTF-8"));
					} catch (UnsupportedEncodingException ignore) {

					}
				}
				// The parameters start with '&' when the base URL already has a query string,
				// otherwise with '?'.
				if (urlStr.contains("?")) {
					urlStr += "&";
				} else {
					urlStr += "?";
				}

				urlStr += s.toString();
			}

			URL url = null;
			try {
				url = new URL(urlStr);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}

			// A malformed URL ends the call with false before any connection is opened.
			if (url == null) {
				return false;
			}

			HttpURLConnection httpConn = null;

			try {

				httpConn = (HttpURLConnection) url.openConnection();
				// The connect timeout is 25 s and the read timeout 12 s. Redirects are not
				// followed, so a 3xx reply counts as failure below.
				httpConn.setConnectTimeout(25 * 1000);
				httpConn.setReadTimeout(12 * 1000);
				httpConn.setUseCaches(false);
				httpConn.setRequestMethod("POST");
				httpConn.setInstanceFollowRedirects(false);
				httpConn.setDoOutput(true);
				httpConn.setRequestProperty("Content-type", "text/plain;application/json;charset=UTF-8");
				httpConn.setRequestProperty("Accept", "*/*");
				httpConn.setRequestProperty("Content-Encoding", "gzip");

				// Closing the gzip stream writes its trailer and finishes the request body, which
				// must happen before getResponseCode.
				OutputStream outStream = new GZIPOutputStream(httpConn.getOutputStream());

				byte[] body = json.getBytes("UTF-8");
				outStream.write(body);
				outStream.close();

				int responseCode = httpConn.getResponseCode();

				// Any status other than 200 leaves result false, and the body is not read.
				if (responseCode == HttpURLConnection.HTTP_OK) {
					InputStream receiver = null;
					ByteArrayOutputStream baos = null;
					String strResult = null;
					try {
						receiver = httpConn.getInputStream();
						baos = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						int offset;
						while ((offset = receiver.read(buffer)) != -1) {
							baos.write(buffer, 0, offset);
						}
						// The response bytes are decoded with the platform default charset.
						strResult = baos.toString();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (null != receiver) {
							receiver.close();
						}
						if (null != baos) {
							baos.close();
						}
					}

					if (SdkConfig.debugLog) {
						Logger.log("===> sendData body: " + strResult);
					}

					// The return here still runs the finally block below, so the connection is
					// disconnected.
					if (TextUtils.isEmpty(strResult)) {
						return false;
					}

					JSONObject root = new JSONObject(strResult);
					// A reply without a "content" field throws JSONException, which the catch
					// below turns into false.
					String content = root.getString("content");
					
					if (SdkConfig.debugLog) {
						Logger.log("===> sendData result: " + content);
					}

					// The comparison is exact and case-sensitive, so "OK" counts as failure.
					if ("ok".equals(content)) {
						result = true;
					}

				}

			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			} finally {
				try {
					// If openConnection threw, httpConn is null; the resulting
					// NullPointerException is caught and printed here.
					httpConn.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}

}
