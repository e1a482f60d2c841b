/*
 * Process-wide singleton that posts a Base64-encoded string to a URL and parses the Base64-encoded
 * reply as a JSON object. performRequest does the blocking work and returns null on any failure.
 * performRequestAsync runs performRequest on an AsyncTask Worker, then calls Callback.onError for
 * a null result or onSuccess for a JSON object, on the main thread. Only the newest Worker is
 * kept, and starting a new one cancels the previous one. dispose cancels that Worker, drops the
 * singleton so the next getInstance builds a fresh one, and disposes the shared HTTP client
 * manager.
 */
package com.selmetix.qfsdk.network;

import android.os.AsyncTask;
import android.util.Base64;

import com.selmetix.qfsdk.common.Logger;
import com.selmetix.qfsdk.utils.AppUtils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public final class QFNetwork {

	/**
	 * The most recent async request; its Worker sets this back to null in onPostExecute.
	 */
	private Worker mLastWorker;
	private static QFNetwork instance = null;

	public interface Callback {
		public void onSuccess(JSONObject jsonObject);
		public void onError();
	}

	private static class Worker extends AsyncTask<Object, Void, JSONObject> {

		private QFNetwork mNetwork;
		private Callback mCallback;

		@Override
		protected JSONObject doInBackground(Object... params) {
			// The arguments arrive in the order performRequestAsync passes them: network, URL,
			// body, callback.
			mNetwork = (QFNetwork) params[0];
			String url = (String) params[1];
			String data = (String) params[2];
			mCallback = (Callback) params[3];
			return mNetwork.performRequest(url, data);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			mNetwork.mLastWorker = null;
			if (null == result) {
				if (null != mCallback) {
					mCallback.onError();
				}
			} else {
				if (null != mCallback) {
					mCallback.onSuccess(result);
				}
			}
		}
	}

	public synchronized static QFNetwork getInstance() {
		if (null == instance) {
			instance = new QFNetwork();
		}
		return instance;
	}

	private QFNetwork() {
	}

	public void dispose() {
		if (null != mLastWorker) {
			mLastWorker.cancel(true);
			mLastWorker = null;
		}
		instance = null;
		HttpClientManager.dispose();
	}

	public JSONObject performRequest(String url, String data) {
		InputStream content = null;
		try {
			// 创建http连接
			HttpPost httppost = new HttpPost(url);
			// 设置http参数
			StringEntity se = new StringEntity(Base64.encodeToString(data.getBytes(), Base64.DEFAULT), "UTF-8");
			httppost.setEntity(se);
			// 记录请求
			Logger.d("#send json to server: " + data);
			// 执行请求
			HttpResponse httpResponse = HttpClientManager.getDefaultHttpClient().execute(httppost);
			// Any status other than HTTP 200 aborts the request and falls through to the null
			// return.
			if (null != httpResponse && HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode()) {
				HttpEntity entity = httpResponse.getEntity();
				if (null != entity) {
					content = entity.getContent();
					// The whole reply body is read, Base64-decoded, then decoded as UTF-8 before
					// JSON parsing; a malformed reply throws, is logged, and yields null.
					String jsonString = new String(Base64.decode(AppUtils.readBytes(content), Base64.DEFAULT), "utf-8");
					entity.consumeContent();
					if (null != jsonString) {
						return new JSONObject(jsonString);
					}
				} else {
					httppost.abort();// 中止请求，释放连接
				}
			} else {
				httppost.abort();// 中止请求，释放连接
			}
		} catch (Exception e) {
			Logger.e("Perform request failed! url=" + url, e);
		} finally {
			if (null != content)
				try {
					content.close();
				} catch (IOException e) {
				}
		}
		return null;
	}

	public void performRequestAsync(String url, String data, Callback callback) {
		if (null != mLastWorker) {
			mLastWorker.cancel(true);
		}
		mLastWorker = new Worker();
		mLastWorker.execute(this, url, data, callback);
	}

	public void cancelAll() {
		if (null != mLastWorker) {
			mLastWorker.cancel(true);
		}
	}
}
