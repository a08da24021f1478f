package com.mirario.insititute.token.server.face.domain.aipface;

import com.baidu.aip.face.AipFace;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Face verification by the Baidu AIP face service: the photo is searched among the faces
 * registered for the user (outid) and passes with a match score of at least SCORE. FaceService
 * sets the credentials at start.
 */
public class FaceUtils {

	private static final Logger log = LoggerFactory.getLogger(FaceUtils.class);

	public static String APP_ID;

	public static String API_KEY;

	public static String SECRET_KEY;

	private static final String GROUP_ID = "default";

	private static final double SCORE = 80;

	public static boolean faceverify(String photoBase64, String outid) {
		try {
			// A new client is built on every call from the current statics, so credentials that
			// FaceService sets later apply from the next call.
			AipFace client = new AipFace(APP_ID, API_KEY, SECRET_KEY);
			HashMap<String, Object> options = new HashMap<>();
			options.put("user_id", outid);
			JSONObject result = client.search(photoBase64, "BASE64", GROUP_ID, options);
			log.debug("aipface search result: {}", result);
			// A missing error_code counts as -1, which is a failure.
			if (result.optInt("error_code", -1) != 0) {
				return false;
			}
			JSONArray users = result.getJSONObject("result").getJSONArray("user_list");
			// Only the top candidate counts. It must be this outid and score at least 80; a weak
			// first hit is not saved by later ones.
			return users.length() > 0 && outid.equals(users.getJSONObject(0).optString("user_id"))
					&& users.getJSONObject(0).optDouble("score", 0) >= SCORE;
		} catch (Exception e) {
			log.error("aipface faceverify error: {}", e.toString());
			return false;
		}
	}

}
