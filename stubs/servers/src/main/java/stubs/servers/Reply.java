// Stands in for the reply envelope of the product's own services: {code, message, data}.
package stubs.servers;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class Reply {

	public static JSONObject ok(Object data) {
		JSONObject reply = new JSONObject(true);
		reply.put("code", 0);
		reply.put("message", "ok");
		reply.put("data", data);
		return reply;
	}

	public static JSONObject fail(int code, String message) {
		JSONObject reply = new JSONObject(true);
		reply.put("code", code);
		reply.put("message", message);
		reply.put("data", null);
		return reply;
	}

	/** The sign-in providers' reply envelope: {errcode, errmsg}, errcode 0 meaning ok. */
	public static JSONObject errcode(int errcode, String errmsg) {
		JSONObject reply = new JSONObject(true);
		reply.put("errcode", errcode);
		reply.put("errmsg", errmsg);
		return reply;
	}

	/** One page (pageIndex is 0-based) of a list, in the admin API's paging shape. */
	public static JSONObject page(List<JSONObject> all, int pageIndex, int pageSize) {
		int size = Math.max(pageSize, 1);
		int from = Math.min(Math.max(pageIndex, 0) * size, all.size());
		int to = Math.min(from + size, all.size());
		JSONObject data = new JSONObject(true);
		data.put("pageIndex", pageIndex);
		data.put("pageSize", pageSize);
		data.put("recordCount", all.size());
		data.put("pageCount", (all.size() + size - 1) / size);
		data.put("currentItemCount", to - from);
		data.put("items", new ArrayList<>(all.subList(from, to)));
		return data;
	}

	private Reply() {
	}
}
