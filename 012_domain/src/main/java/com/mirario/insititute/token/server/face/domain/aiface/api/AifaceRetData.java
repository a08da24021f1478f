/*
 * Decodes one raw reply from the face service into a code, a message and the decrypted payload.
 * Error replies arrive as errcode and errmsg; other replies carry a data field that is decrypted
 * with the same Constants algorithm and key used for requests.
 */
package com.mirario.insititute.token.server.face.domain.aiface.api;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.face.domain.aiface.utils.Constants;
import com.mirario.insititute.token.server.face.domain.aiface.utils.EncryptionFactory;

public class AifaceRetData {

	private Integer code;
	private String msg;
	private JSONObject retdata;

	public AifaceRetData(String retdata) {
		// A null reply is reported as -1.
		if(retdata==null) {
			this.code=-1;
			this.msg="请求失败,结果未知!";
		}else {
			JSONObject retdatajson = JSONObject.parseObject(retdata);
			// Any errcode other than -2001 becomes -1, so the service's own value is not kept.
			if (retdatajson.containsKey("errcode")) {
				if ("-2001".equals(retdatajson.getString("errcode"))) {
					// token rejected: clear it so the next call requests a new one
					Constants.AIFACE_TOKEN=null;
					this.code = -2001;
					this.msg = retdatajson.getString("errmsg");
				} else {
					this.code = -1;
					this.msg = retdatajson.getString("errmsg");
				}
			} else {
				// The decrypted JSON carries its own code. Only code 1 keeps the payload; any
				// other code keeps its value and msg, and retdata stays null.
				String retdatamingwen = EncryptionFactory.tDecryptDES(Constants.AIFACE_SECRETALGORITHM, Constants.AIFACE_SECRETKEY, retdatajson.getString("data"));
				JSONObject retjson = JSONObject.parseObject(retdatamingwen);
				if (retjson.getIntValue("code") == 1) {
					this.code=1;
					this.retdata = retjson;
				} else {
					this.code = retjson.getIntValue("code");
					this.msg = retjson.getString("msg");
				}
			}
		}
	}

	public Integer getCode() {
		return code;
	}

	public void setCode(Integer code) {
		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public JSONObject getRetdata() {
		return retdata;
	}

	public void setRetdata(JSONObject retdata) {
		this.retdata = retdata;
	}

}
