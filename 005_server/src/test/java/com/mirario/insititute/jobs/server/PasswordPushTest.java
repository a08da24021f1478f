/*
 * Publishes password-sync messages to the direct exchange and checks both receivers: the Dr.COM
 * request the stubs app recorded, and the t_net_data row in the database. decrypt reverses the
 * stored NET_PARAM with the AES key read from the running server's environment, so the test holds
 * no key of its own. A second message for the same account must update that one row rather than
 * add another.
 */
package com.mirario.insititute.jobs.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.springframework.util.DigestUtils;

/**
 * A password change on account-userSvc-2-jobs-sync-password reaches Dr.COM (its request text
 * GBK and Base64 encoded in the URL) and QHU KX's t_net_data (NET_PARAM the AES form of the
 * password, inserted once and updated after).
 */
class PasswordPushTest extends JobsServerTestBase {

	private static String decrypt(String netParam) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(JOBS.getEnvironment()
				.getProperty("accountJobsSyncPassword2QhuKXEventJob.writer.aesKey").getBytes(StandardCharsets.UTF_8), "AES"));
		return new String(cipher.doFinal(Base64.getDecoder().decode(netParam)), StandardCharsets.UTF_8);
	}

	private static void syncPassword(String accountName, String password) {
		publish("jobs.direct.exchange", "account-userSvc-2-jobs-sync-password",
				"{\"account\":{\"accountName\":\"" + accountName + "\",\"activation\":true},\"password\":\"" + password + "\"}");
	}

	@Test
	void passwordChangesReachDrcomAndQhu() throws Exception {
		// RUN keeps the account name unique per run, and the delete clears rows that earlier runs
		// left under the same prefix.
		String accountName = "网络" + RUN;
		sql("delete from t_net_data where ACCOUNT_NAME like '网络%'");
		syncPassword(accountName, "Net>>Pass??1");

		await("Dr.COM request", 15, () -> stubItem("/DrcomSrv/DrcomServlet", "account", accountName) != null);
		JSONObject request = stubItem("/DrcomSrv/DrcomServlet", "account", accountName);
		// The recorded password is the hex MD5 of the UTF-8 plain text, not the text itself.
		assertEquals(DigestUtils.md5DigestAsHex("Net>>Pass??1".getBytes(StandardCharsets.UTF_8)), request.getString("password"));
		assertEquals("002", request.getString("apinum"));
		assertEquals("6003", request.getString("num"));

		await("t_net_data row", 15, () -> !rows("select * from t_net_data where ACCOUNT_NAME=?", accountName).isEmpty());
		assertEquals("Net>>Pass??1", decrypt((String) rows("select NET_PARAM from t_net_data where ACCOUNT_NAME=?", accountName).get(0).get("NET_PARAM")));

		syncPassword(accountName, "Second#2");
		// The wait ends once UPDATE_TIME is set, which marks the second write as an update of the
		// existing row; get(0) relies on the row from the first message still being there.
		await("t_net_data row updated", 15, () -> rows("select UPDATE_TIME from t_net_data where ACCOUNT_NAME=?", accountName).get(0).get("UPDATE_TIME") != null);
		List<Map<String, Object>> rows = rows("select NET_PARAM from t_net_data where ACCOUNT_NAME=?", accountName);
		assertEquals(1, rows.size());
		assertEquals("Second#2", decrypt((String) rows.get(0).get("NET_PARAM")));
	}
}
