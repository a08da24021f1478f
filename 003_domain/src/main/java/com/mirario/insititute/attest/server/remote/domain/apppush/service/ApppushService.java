/*
 * Queues an app push for one user on a shared pool of 20 threads and returns without waiting.
 * sendAttestApppush checks the username, then passes a callback to runThread, which submits it to
 * the static pool. The task builds a body from fixed title and content texts plus the callback URL
 * and hands it to apppushRemote. Exceptions thrown inside the task are printed there and never
 * reach the caller.
 */
package com.mirario.insititute.attest.server.remote.domain.apppush.service;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.attest.server.remote.domain.apppush.poa.ApppushRemote;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ApppushService {
	
	private static final Logger log = LoggerFactory.getLogger(ApppushService.class);
	
	@Autowired
	private ApppushRemote apppushRemote;
	
	/**
	 * Static, so every instance shares these 20 threads; further tasks wait in the pool's
	 * unbounded queue.
	 */
	static ExecutorService es = Executors.newFixedThreadPool(20);
	
	public static interface ISendAttestApppushCallback {
		
		void callback(String username, String messageType, String callbackUrl);
		
	}
	
	public static void runThread(final ISendAttestApppushCallback callback,
			final String username, final String messageType, final String callbackUrl) {
		
		// This Thread is never started on its own; the pool only calls its run method on one of
		// its workers.
		Thread t = new Thread() {
            @Override
            public void run() {
                try {
                	callback.callback(username, messageType, callbackUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
		};
		es.execute(t);
    }
	
	public void sendAttestApppush(String username, String callbackUrl) {
		
		String messageType = "attestApppush";
		
		// A null or empty username is logged and dropped, and no task is queued.
		if (username == null || username.isEmpty()) {
			log.error("username is empty, can not send \"apppush\" message. username [{}], callbackUrl [{}]",
					username, callbackUrl);
			return;
		}
		
		// The task reads this instance's apppushRemote, which is set only by Spring injection, so
		// the service must be a container-managed bean.
		runThread(new ISendAttestApppushCallback() {
			@Override
			public void callback(String username, String messageType, String callbackUrl) {
				
				String title = "身份验证";
				String content = "您正在进行验证身份，请尽快完成验证。如有疑问，请联系管理员。";
				
				JSONObject requestBody = new JSONObject();
				requestBody.put("title", title);
				requestBody.put("content", content);
				requestBody.put("callbackUrl", callbackUrl);
				apppushRemote.apppush(username, messageType, requestBody);
				
			}
		}, username, messageType, callbackUrl);
		
	}
}
