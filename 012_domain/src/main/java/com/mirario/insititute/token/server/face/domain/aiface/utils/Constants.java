package com.mirario.insititute.token.server.face.domain.aiface.utils;

/**
 * Settings and the access token of the AIFACE server, shared by AIfaceApiUtils. FaceService sets
 * them from its properties at start; AIFACE_TOKEN is fetched (cacheToken) and cleared when the
 * server rejects it.
 */
public class Constants {

	public static String AIFACE_URL;

	public static String AIFACE_API_PREFIX;

	public static String AIFACE_APPKEY;

	public static String AIFACE_APPSECRET;

	public static String AIFACE_SECRETKEY;

	/**
	 * The cipher of request_data and of the replies; 1 (3DES) is the one EncryptionFactory handles.
	 */
	public static Integer AIFACE_SECRETALGORITHM = 1;

	/**
	 * Null until fetched and again after a rejection, so every reader must handle null.
	 */
	public static String AIFACE_TOKEN;

	public static String TERM_CODE;

}
