package com.mirario.insititute.token.server.core.request;

/**
 * The ClientInfo of the request on this thread, set by ClientInfoThreadLocalFilter. Inheritable,
 * like HttpServletRequestHolder, so work handed to a child thread sees the same client.
 */
public class ClientInfoHolder {

	/**
	 * InheritableThreadLocal copies the value only when a child thread is created. Pooled threads
	 * keep what they inherited when they were made.
	 */
	private static final ThreadLocal<ClientInfo> clientInfoHolder = new InheritableThreadLocal<>();

	public static void setClientInfo(final ClientInfo clientInfo) {
		clientInfoHolder.set(clientInfo);
	}

	/**
	 * Null outside a request.
	 */
	public static ClientInfo getClientInfo() {
		return clientInfoHolder.get();
	}

	public static void clear() {
		clientInfoHolder.remove();
	}

}
