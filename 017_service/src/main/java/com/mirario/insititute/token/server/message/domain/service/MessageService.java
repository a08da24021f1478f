/*
 * Sends account and push notifications to app clients. Each public send method first checks the
 * enabled flag and a non-empty clientId, then queues a task on a shared static pool of 20 threads
 * and returns without waiting. The task nests a JSON envelope (appId, message type code, target
 * clientIds, data holding the title, content and a serialized handleKey) and passes it to
 * PoaUtils.appBatchMessageSend. Event details reach the task only through the runThread arguments,
 * so the anonymous callbacks read their parameters, not the enclosing method's locals.
 */
package com.mirario.insititute.token.server.message.domain.service;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.message.domain.utils.PoaUtils;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class MessageService {

	private static final Logger log = LoggerFactory.getLogger(MessageService.class);

	/**
	 * Master switch read by every send method before anything else; while false, each call returns
	 * silently with no log and no task queued.
	 */
	@Value("${messagecenter.enabled:false}")
	private boolean enabled;

	/**
	 * When Spring creates the bean, the property value (empty if unset) replaces this initializer;
	 * the initializer only survives when the class is built with new.
	 */
	@Value("${messagecenter.appId:}")
	private String appId = "YOUR_APP_ID";

	/**
	 * Message type codes placed in the envelope's messageTypeCode, each overridable by its own
	 * property; the property defaults match the initializers.
	 */
	@Value("${messagecenter.messageTypeCode.appLogin:APP_LOGIN}")
	private String messageTypeCodeAppLogin = "APP_LOGIN";
	@Value("${messagecenter.messageTypeCode.kickout:KICKOUT}")
	private String messageTypeCodeKickout = "KICKOUT";
	@Value("${messagecenter.messageTypeCode.state:STATE}")
	private String messageTypeCodeState = "STATE";
	@Value("${messagecenter.messageTypeCode.password:PASSWORD}")
	private String messageTypeCodePassword = "PASSWORD";
	@Value("${messagecenter.messageTypeCode.apppush:APPPUSH}")
	private String messageTypeCodeApppush = "APPPUSH";

	/**
	 * Static, so every instance shares these 20 threads; once all 20 are busy, further tasks wait
	 * in the pool's unbounded queue rather than being rejected.
	 */
	static ExecutorService es = Executors.newFixedThreadPool(20);

	/**
	 * Queues the callback with the given values on the shared pool and returns at once, so the
	 * caller never sees the send result or any exception.
	 */
	public static void runThread(final ISendEventCallback callback, final String clientId, final String deviceId, final String username, final JSONObject jsonObject){
		Thread t = new Thread(){
			public void run(){
				try {
					callback.callback(clientId, deviceId, username, jsonObject);
				} catch (Exception e) {
					// Exceptions thrown while building or sending stop only this task and are
					// printed to standard error; the SLF4J logger is not used here.
					e.printStackTrace();
				}
			}
		};
		// The Thread object serves only as a Runnable: the pool runs its run() on a pool thread,
		// and this Thread is never started itself.
		es.execute(t);
	}

	/**
	 * Same as the other overload, but also carries a caller-supplied content string through to the
	 * callback.
	 */
	public static void runThread(final ISendContentEventCallback callback, final String clientId, final String deviceId, final String username, final String content, final JSONObject jsonObject){
		Thread t = new Thread(){
			public void run(){
				try {
					callback.callback(clientId, deviceId, username, content, jsonObject);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		es.execute(t);
	}

	/**
	 * 发送登录事件消息
	 *
	 * @param clientId
	 * @param deviceId
	 * @param time
	 * @param username
	 */
	public void sendLoginEvent(String clientId, final String deviceId, Date time, final String username) {

		// Checked first, so a disabled service skips even the clientId validation and its error
		// log.
		if(!enabled){
			return;
		}

		// Null and "" are both rejected here, before any task is queued; time is used only in this
		// error message.
		if (clientId==null || clientId.isEmpty()) {
			log.error(
					"clientId is empty, can not send \"login\" message. deviceId [{}], username [{}], time [{}]",
					deviceId, username, time
			);
			return;
		}

		// The fixed events pass null as the JSONObject because all their text is built inside the
		// callback.
		runThread(new ISendEventCallback() {
			@Override
			public void callback(String clientId, String deviceId, String username, JSONObject jsonObject) {

				// 公共参数
				boolean all = false;
				// The single clientId is sent as-is in clientIds; all=false and empty tags leave
				// that id as the only target.
				String clientIds = clientId;
				String tags = "";

				// 业务参数 //
				String title = "登录";
				String content = "您的账号在其他设备登录，请重新登录";
				// paramValueJson
				JSONObject jsonParamValueJson = new JSONObject();
				jsonParamValueJson.put("content", content);
				// handleKey
				JSONObject jsonHandleKey = new JSONObject();
				jsonHandleKey.put("messageType", "login"); // login kickout state
				jsonHandleKey.put("messageId", "");
				jsonHandleKey.put("deviceId", deviceId);
				jsonHandleKey.put("userId", username);
				// handleKey is serialized to a string before it goes into data, so the receiver
				// gets an escaped JSON string there, not a nested object, unlike paramValueJson.
				String handleKey = jsonHandleKey.toJSONString();

				// data
				JSONObject jsonData = new JSONObject();
				jsonData.put("paramValueJson", jsonParamValueJson);
				jsonData.put("handleKey", handleKey);
				jsonData.put("title", title);

				// 最外体
				JSONObject jsonMessage = new JSONObject();
				// appId and the type code are read from the bean's fields on the pool thread when
				// the task runs, not when the send method is called.
				jsonMessage.put("appId", MessageService.this.appId);
				jsonMessage.put("messageTypeCode", MessageService.this.messageTypeCodeAppLogin);
				jsonMessage.put("all", all);
				jsonMessage.put("clientIds", clientIds);
				jsonMessage.put("tags", tags);
				jsonMessage.put("data", jsonData);

				log.debug("message is {}", jsonMessage.toJSONString());
				// The send happens last, after the envelope is fully built; on failure the
				// exception goes to runThread's catch.
				PoaUtils.appBatchMessageSend(jsonMessage);
			}
		}, clientId, deviceId, username, null);
	}

	/**
	 * 发送踢出事件消息
	 *
	 * @param clientId
	 * @param deviceId
	 * @param time
	 * @param username
	 */
	public void sendKickoutEvent(String clientId, final String deviceId, Date time, final String username) {

		if(!enabled){
			return;
		}

		if (clientId==null || clientId.isEmpty()) {
			log.error(
					"clientId is empty, can not send \"kickout\" message. deviceId [{}], username [{}], time [{}]",
					deviceId, username, time
			);
			return;
		}

		// Builds the same envelope as the login event; only the fixed title, content, handleKey
		// messageType and type code differ.
		runThread(new ISendEventCallback() {
			@Override
			public void callback(String clientId, String deviceId, String username, JSONObject jsonObject) {

				// 公共参数
				boolean all = false;
				String clientIds = clientId;
				String tags = "";

				// 业务参数 //
				String title = "重新登录";
				String content = "您的登录已被踢出，请重新登录！如有疑问，请联系管理员。";
				// paramValueJson
				JSONObject jsonParamValueJson = new JSONObject();
				jsonParamValueJson.put("content", content);
				// handleKey
				JSONObject jsonHandleKey = new JSONObject();
				jsonHandleKey.put("messageType", "kickout"); // login kickout state
				jsonHandleKey.put("messageId", "");
				jsonHandleKey.put("deviceId", deviceId);
				jsonHandleKey.put("userId", username);
				String handleKey = jsonHandleKey.toJSONString();

				// data
				JSONObject jsonData = new JSONObject();
				jsonData.put("paramValueJson", jsonParamValueJson);
				jsonData.put("handleKey", handleKey);
				jsonData.put("title", title);

				// 最外体
				JSONObject jsonMessage = new JSONObject();
				jsonMessage.put("appId", MessageService.this.appId);
				jsonMessage.put("messageTypeCode", MessageService.this.messageTypeCodeKickout);
				jsonMessage.put("all", all);
				jsonMessage.put("clientIds", clientIds);
				jsonMessage.put("tags", tags);
				jsonMessage.put("data", jsonData);

				log.debug("message is {}", jsonMessage.toJSONString());
				PoaUtils.appBatchMessageSend(jsonMessage);
			}
		}, clientId, deviceId, username, null);
	}

	/**
	 * 发送状态异常事件消息
	 *
	 * @param clientId
	 * @param deviceId
	 * @param time
	 * @param username
	 */
	public void sendStateEvent(String clientId, final String deviceId, Date time, final String username) {

		if(!enabled){
			return;
		}

		if (clientId==null || clientId.isEmpty()) {
			log.error(
					"clientId is empty, can not send \"state\" message. deviceId [{}], username [{}], time [{}]",
					deviceId, username, time
			);
			return;
		}

		// Same envelope shape again, with messageType "state" and the state type code.
		runThread(new ISendEventCallback() {
			@Override
			public void callback(String clientId, String deviceId, String username, JSONObject jsonObject) {

				// 公共参数
				boolean all = false;
				String clientIds = clientId;
				String tags = "";

				// 业务参数 //
				String title = "重新登录";
				String content = "您的账号状态异常，请重新登录！如有疑问，请联系管理员。";
				// paramValueJson
				JSONObject jsonParamValueJson = new JSONObject();
				jsonParamValueJson.put("content", content);
				// handleKey
				JSONObject jsonHandleKey = new JSONObject();
				jsonHandleKey.put("messageType", "state"); // login kickout state
				jsonHandleKey.put("messageId", "");
				jsonHandleKey.put("deviceId", deviceId);
				jsonHandleKey.put("userId", username);
				String handleKey = jsonHandleKey.toJSONString();

				// data
				JSONObject jsonData = new JSONObject();
				jsonData.put("paramValueJson", jsonParamValueJson);
				jsonData.put("handleKey", handleKey);
				jsonData.put("title", title);

				// 最外体
				JSONObject jsonMessage = new JSONObject();
				jsonMessage.put("appId", MessageService.this.appId);
				jsonMessage.put("messageTypeCode", MessageService.this.messageTypeCodeState);
				jsonMessage.put("all", all);
				jsonMessage.put("clientIds", clientIds);
				jsonMessage.put("tags", tags);
				jsonMessage.put("data", jsonData);

				log.debug("message is {}", jsonMessage.toJSONString());
				PoaUtils.appBatchMessageSend(jsonMessage);
			}
		}, clientId, deviceId, username, null);
	}

	/**
	 * 发送密码修改事件消息
	 *
	 * @param clientId
	 * @param deviceId
	 * @param time
	 * @param username
	 */
	public void sendPasswordEvent(String clientId, final String deviceId, Date time, final String username) {

		if(!enabled){
			return;
		}

		if (clientId==null || clientId.isEmpty()) {
			log.error(
					"clientId is empty, can not send \"password\" message. deviceId [{}], username [{}], time [{}]",
					deviceId, username, time
			);
			return;
		}

		// Same envelope shape again, with messageType "password" and the password type code.
		runThread(new ISendEventCallback() {
			@Override
			public void callback(String clientId, String deviceId, String username, JSONObject jsonObject) {

				// 公共参数
				boolean all = false;
				String clientIds = clientId;
				String tags = "";

				// 业务参数 //
				String title = "重新登录";
				String content = "您的账号密码已被修改，请重新登录！如有疑问，请联系管理员。";
				// paramValueJson
				JSONObject jsonParamValueJson = new JSONObject();
				jsonParamValueJson.put("content", content);
				// handleKey
				JSONObject jsonHandleKey = new JSONObject();
				jsonHandleKey.put("messageType", "password"); // login kickout state
				jsonHandleKey.put("messageId", "");
				jsonHandleKey.put("deviceId", deviceId);
				jsonHandleKey.put("userId", username);
				String handleKey = jsonHandleKey.toJSONString();

				// data
				JSONObject jsonData = new JSONObject();
				jsonData.put("paramValueJson", jsonParamValueJson);
				jsonData.put("handleKey", handleKey);
				jsonData.put("title", title);

				// 最外体
				JSONObject jsonMessage = new JSONObject();
				jsonMessage.put("appId", MessageService.this.appId);
				jsonMessage.put("messageTypeCode", MessageService.this.messageTypeCodePassword);
				jsonMessage.put("all", all);
				jsonMessage.put("clientIds", clientIds);
				jsonMessage.put("tags", tags);
				jsonMessage.put("data", jsonData);

				log.debug("message is {}", jsonMessage.toJSONString());
				PoaUtils.appBatchMessageSend(jsonMessage);
			}
		}, clientId, deviceId, username, null);
	}

	/**
	 * 发送下线事件消息
	 *
	 * @param clientId
	 * @param deviceId
	 * @param time
	 * @param username
	 */
	public void sendOfflineEvent(String clientId, final String deviceId, Date time, final String username, String content) {

		if(!enabled){
			return;
		}

		if (clientId==null || clientId.isEmpty()) {
			log.error(
					"clientId is empty, can not send \"offline\" message. deviceId [{}], username [{}], time [{}]",
					deviceId, username, time
			);
			return;
		}

		// Uses the content-carrying callback so the caller's text reaches the task; the title
		// stays fixed.
		runThread(new ISendContentEventCallback() {
			@Override
			public void callback(String clientId, String deviceId, String username, String content, JSONObject jsonObject) {

				// 公共参数
				boolean all = false;
				String clientIds = clientId;
				String tags = "";

				// 业务参数 //
				String title = "重新登录";
				// paramValueJson
				JSONObject jsonParamValueJson = new JSONObject();
				// content comes straight from the caller and may be null; it is not checked here.
				jsonParamValueJson.put("content", content);
				// handleKey
				JSONObject jsonHandleKey = new JSONObject();
				jsonHandleKey.put("messageType", "password"); // login kickout state
				jsonHandleKey.put("messageId", "");
				jsonHandleKey.put("deviceId", deviceId);
				jsonHandleKey.put("userId", username);
				String handleKey = jsonHandleKey.toJSONString();

				// data
				JSONObject jsonData = new JSONObject();
				jsonData.put("paramValueJson", jsonParamValueJson);
				jsonData.put("handleKey", handleKey);
				jsonData.put("title", title);

				// 最外体
				JSONObject jsonMessage = new JSONObject();
				jsonMessage.put("appId", MessageService.this.appId);
				jsonMessage.put("messageTypeCode", MessageService.this.messageTypeCodePassword);
				jsonMessage.put("all", all);
				jsonMessage.put("clientIds", clientIds);
				jsonMessage.put("tags", tags);
				jsonMessage.put("data", jsonData);

				log.debug("message is {}", jsonMessage.toJSONString());
				PoaUtils.appBatchMessageSend(jsonMessage);
			}
		}, clientId, deviceId, username, content, null);
	}

	/**
	 * 发送App推送事件消息
	 *
	 * @param clientId
	 * @param deviceId
	 * @param time
	 * @param username
	 */
	public void sendApppushEvent(String clientId, String deviceId, Date time, String username, String title, String content, String messageType, String callbackUrl) {

		if(!enabled){
			return;
		}

		if (clientId==null || clientId.isEmpty()) {
			log.error(
					"clientId is empty, can not send \"apppush\" message. deviceId [{}], username [{}], time [{}]",
					deviceId, username, time
			);
			return;
		}

		// The push fields are packed into a JSONObject so they travel to the task through the
		// callback's JSONObject parameter, the only extra slot ISendEventCallback has.
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("title", title);
		jsonObject.put("content", content);
		jsonObject.put("messageType", messageType);
		jsonObject.put("callbackUrl", callbackUrl);

		runThread(new ISendEventCallback() {
			@Override
			public void callback(String clientId, String deviceId, String username, JSONObject jsonObject) {

				// 公共参数
				boolean all = false;
				String clientIds = clientId;
				String tags = "";

				// 业务参数 //
				String title = jsonObject.getString("title");
				String content = jsonObject.getString("content");
				String messageType = jsonObject.getString("messageType");
				String callbackUrl = jsonObject.getString("callbackUrl");

				// paramValueJson
				JSONObject jsonParamValueJson = new JSONObject();
				jsonParamValueJson.put("content", content);
				// handleKey
				JSONObject jsonHandleKey = new JSONObject();
				jsonHandleKey.put("messageType", messageType);
				jsonHandleKey.put("messageId", "");
				jsonHandleKey.put("deviceId", deviceId);
				jsonHandleKey.put("userId", username);
				// callbackUrl appears only inside the serialized handleKey, and messageType there
				// is whatever the caller passed, for example "notice" in, "notice" out.
				jsonHandleKey.put("callbackUrl", callbackUrl);
				String handleKey = jsonHandleKey.toJSONString();

				// data
				JSONObject jsonData = new JSONObject();
				jsonData.put("paramValueJson", jsonParamValueJson);
				jsonData.put("handleKey", handleKey);
				jsonData.put("title", title);

				// 最外体
				JSONObject jsonMessage = new JSONObject();
				jsonMessage.put("appId", MessageService.this.appId);
				// The push code is used for every push regardless of the caller's messageType,
				// which affects only handleKey.
				jsonMessage.put("messageTypeCode", MessageService.this.messageTypeCodeApppush);
				jsonMessage.put("all", all);
				jsonMessage.put("clientIds", clientIds);
				jsonMessage.put("tags", tags);
				jsonMessage.put("data", jsonData);

				log.debug("message is {}", jsonMessage.toJSONString());
				PoaUtils.appBatchMessageSend(jsonMessage);
			}
		}, clientId, deviceId, username, jsonObject);
	}

	/**
	 * Task body for events whose extra data, if any, travels in the JSONObject; runThread calls it
	 * with exactly the values it was given.
	 */
	public interface ISendEventCallback {
		void callback(String clientId, String deviceId, String username, JSONObject jsonObject);
	}

	/**
	 * Task body for events that need a free-text content string in addition to the JSONObject.
	 */
	public interface ISendContentEventCallback {
		void callback(String clientId, String deviceId, String username, String content, JSONObject jsonObject);
	}

	/**
	 * Built with new rather than by Spring, so no property is injected: enabled keeps its false
	 * default and the call returns before any task is queued.
	 */
	public static void main(String[] args) {
		String clientId = "CLIENT_ID";
		String deviceId = "DEVICE_ID";
		String username = "smartadmin";
		Date loginTime = new Date();

		MessageService s = new MessageService();
		s.sendLoginEvent(clientId, deviceId, loginTime, username);
	}
}
