/*
 * Lazily builds one pooled Apache HttpClient shared by all callers and closes it on dispose. Both
 * methods lock the class, so concurrent first calls build only one client and dispose cannot
 * overlap a build. After dispose the next getDefaultHttpClient builds a fresh client, so callers
 * should fetch it again rather than keep the old reference.
 */
package com.selmetix.qfsdk.network;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * 共享的HTTP客户端，连接池可供多个线程同时使用。
 * SDK的接口都是http：只注册http，Android自带的旧版org.apache.http.conn.ssl与新版的SSL工厂冲突。
 */
public final class HttpClientManager {

	/**
	 * Milliseconds, used for connecting, for leasing a pooled connection and for socket reads: 15
	 * 000 ms each.
	 */
	private static final int TIMEOUT = 15 * 1000;

	private static CloseableHttpClient sClient = null;

	private HttpClientManager() {
	}

	public synchronized static HttpClient getDefaultHttpClient() {
		if (null == sClient) {
			RequestConfig config = RequestConfig.custom()
					.setConnectTimeout(TIMEOUT)
					.setConnectionRequestTimeout(TIMEOUT)
					.setSocketTimeout(TIMEOUT)
					.build();
			PoolingHttpClientConnectionManager connections = new PoolingHttpClientConnectionManager(
					RegistryBuilder.<ConnectionSocketFactory>create()
							.register("http", PlainConnectionSocketFactory.getSocketFactory())
							.build());
			// At most 10 connections to one host and 20 in all; further requests wait for a lease
			// up to TIMEOUT.
			connections.setDefaultMaxPerRoute(10);
			connections.setMaxTotal(20);
			sClient = HttpClients.custom()
					.setConnectionManager(connections)
					.setDefaultRequestConfig(config)
					.build();
		}
		return sClient;
	}

	public synchronized static void dispose() {
		if (null != sClient) {
			try {
				sClient.close();
			} catch (IOException e) {
			}
			sClient = null;
		}
	}
}
