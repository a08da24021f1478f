package com.mirario.insititute.attest.server.guard.domain.core;

/**
 * 用于GuardToken存取<br>
 * 可以通过实现该接口由外系统将GuardToken保存到Redis/NoSQL等
 */
public interface GuardTokenStore {

	/**
	 * 用于存储GuardToken
	 * @param guardToken
	 */
	public <T extends GuardToken> void storeToken(T guardToken);
	
	/**
	 * 用于获取GuardToken<br>
	 * @param gid
	 * @return
	 */
	public <T extends GuardToken> T loadToken(String gid, Class<T> cls);
	
	/**
	 * 删除GuardToken
	 * @param gid
	 */
	public void removeToken(String gid);

}
