/*
 * Keeps a per-username login history in Redis in three views, written through the Device, RemoteIp
 * and DeviceId method families, and serves them newest first. loginSuccess prunes each view of the
 * entry for the same key and of entries older than the retention period, then writes the new login
 * with that period as TTL. The load methods read one view and, when Redis gives no map, rebuild it
 * from online-user rows or from the remote used-IP and used-agent queries, caching what they
 * build. loadTrustAgent reads a separate trust-agent cache and falls back to the remote without
 * writing back.
 */
package com.mirario.insititute.token.server.security.domain.login.service;

import com.mirario.insititute.token.server.config.domain.utils.ConfigUtils;
import com.mirario.insititute.token.server.security.domain.login.AccountLoginHistory;
import com.mirario.insititute.token.server.security.domain.login.AccountUsedAgent;
import com.mirario.insititute.token.server.security.domain.login.AccountUsedIp;
import com.mirario.insititute.token.server.security.domain.login.redis.AccountLoginHistoryRedis;
import com.mirario.insititute.token.server.security.domain.login.redis.AccountTrustAgentRedisRepository;
import com.mirario.insititute.token.server.security.domain.login.remote.CasServerSaApiAccountUsedAgentRemote;
import com.mirario.insititute.token.server.security.domain.login.remote.CasServerSaApiAccountUsedIpRemote;
import com.mirario.insititute.token.server.security.domain.online.entity.OnlineUser;
import com.mirario.insititute.token.server.security.domain.online.service.OnlineUserService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class LoginHistoryService {

	private final static Logger log = LoggerFactory.getLogger(LoginHistoryService.class);

	private final AccountLoginHistoryRedis accountLoginHistoryRedis;
	private final CasServerSaApiAccountUsedAgentRemote casServerSaApiAccountUsedAgentRemote;
	private final CasServerSaApiAccountUsedIpRemote casServerSaApiAccountUsedIpRemote;
	/**
	 * Trust-agent cache, read only by loadTrustAgent; nothing here writes to it.
	 */
	private final AccountTrustAgentRedisRepository redisAccountUsedAgentRepository;

	/**
	 * Field-injected, unlike the constructor-set collaborators, so it stays null if the service is
	 * built by hand; only the deprecated loadByUsername uses it.
	 */
	@Autowired
	private OnlineUserService onlineUserService;

	public LoginHistoryService(AccountLoginHistoryRedis accountLoginHistoryRedis,
		CasServerSaApiAccountUsedAgentRemote casServerSaApiAccountUsedAgentRemote,
		CasServerSaApiAccountUsedIpRemote casServerSaApiAccountUsedIpRemote,
		AccountTrustAgentRedisRepository redisAccountUsedAgentRepository) {
		this.accountLoginHistoryRedis = accountLoginHistoryRedis;
		this.casServerSaApiAccountUsedAgentRemote = casServerSaApiAccountUsedAgentRemote;
		this.casServerSaApiAccountUsedIpRemote = casServerSaApiAccountUsedIpRemote;
		this.redisAccountUsedAgentRepository = redisAccountUsedAgentRepository;
	}

	/**
	 * The device view is updated even when deviceId is blank, while the IP and device-id views are
	 * touched only for a non-blank remoteIp or deviceId.
	 */
	public void loginSuccess(String username, String remoteIp, String userAgent, String deviceId, Date loginTime) {
		// Retention is read on every call and drives both the TTL and the age cutoff: 180 days
		// gives a TTL of 15,552,000 seconds and a cutoff of 15,552,000,000 ms.
		int loginHistoryReserveDays = ConfigUtils.instance().getConfigValue("login.history.reserve.days", 180);
		// build model
		AccountLoginHistory accountLoginHistoryNew = new AccountLoginHistory();
		accountLoginHistoryNew.setUsername(username);
		accountLoginHistoryNew.setRemoteIp(remoteIp);
		accountLoginHistoryNew.setUserAgent(userAgent);
		accountLoginHistoryNew.setDeviceId(deviceId);
		accountLoginHistoryNew.setLoginTime(loginTime);

		// expire : seconds
		Long expireTime = 60 * 60 * 24L * loginHistoryReserveDays;
		// timestamp, unit: milli-seconds
		long nowTimestamp = System.currentTimeMillis();

		// 1. username + deviceId
		Map<String, AccountLoginHistory> mapAccountLoginHistory =
			accountLoginHistoryRedis.loadByUsername(username);
		if (mapAccountLoginHistory != null) {
			for (Iterator<String> iterator = mapAccountLoginHistory.keySet().iterator(); iterator.hasNext();) {
				String fieldDeviceId = iterator.next();
				AccountLoginHistory accountLoginHistory = mapAccountLoginHistory.get(fieldDeviceId);
				// 移除相同 deviceId 的记录
				if (StringUtils.equals(deviceId, accountLoginHistory.getDeviceId())) {
					accountLoginHistoryRedis.delByUsernameDevice(accountLoginHistory);
					continue;
				}
				long loginTimestamp = accountLoginHistory.getLoginTime().getTime();
				// The 1000L literal keeps the product in long; for 180 days it is 15,552,000,000,
				// which would overflow int.
				if (nowTimestamp - loginTimestamp > 1000L * 60 * 60 * 24 * loginHistoryReserveDays) {
					// remove expired records
					accountLoginHistoryRedis.delByUsernameDevice(accountLoginHistory);
				}
			}
		}
		// The prune runs before this write, so no delete issued in the loop can land after the new
		// record is stored.
		accountLoginHistoryRedis.setByUsernameDevice(accountLoginHistoryNew, expireTime);

		if (StringUtils.isNotBlank(remoteIp)) {
			// 2. username + remoteIp
			Map<String, AccountLoginHistory> mapAccountLoginHistoryIP =
					accountLoginHistoryRedis.loadByUsernameRemoteIp(username);
			if (mapAccountLoginHistoryIP != null) {
				for (Iterator<String> iterator = mapAccountLoginHistoryIP.keySet().iterator(); iterator.hasNext();) {
					String fieldIp = iterator.next();

					AccountLoginHistory accountLoginHistory = mapAccountLoginHistoryIP.get(fieldIp);
					if (accountLoginHistory == null) {
						continue;
					}

					// 移除相同 remoteIp 的记录
					if (remoteIp.equals(accountLoginHistory.getRemoteIp())) {
						accountLoginHistoryRedis.delByUsernameRemoteIp(accountLoginHistory);
						continue;
					}
					// 移除超过 loginHistoryReserveDays 天的记录
					long loginTimestamp = accountLoginHistory.getLoginTime().getTime();
					if (nowTimestamp - loginTimestamp > 1000L * 60 * 60 * 24 * loginHistoryReserveDays) {
						accountLoginHistoryRedis.delByUsernameRemoteIp(accountLoginHistory);
					}
				}
			}
			accountLoginHistoryRedis.setByUsernameRemoteIp(accountLoginHistoryNew, expireTime);
		}

		// Runs only for a non-blank deviceId, which lets the loop call deviceId.equals directly;
		// otherwise it mirrors the IP block on the device-id view.
		if (StringUtils.isNotBlank(deviceId)) {
			// 3. username + deviceId
			Map<String, AccountLoginHistory> mapAccountLoginHistoryFP =
					accountLoginHistoryRedis.loadByUsernameDeviceId(username);
			if (mapAccountLoginHistoryFP != null) {
				for (Iterator<String> iterator = mapAccountLoginHistoryFP.keySet().iterator(); iterator.hasNext();) {
					String fieldFP= iterator.next();

					AccountLoginHistory accountLoginHistory = mapAccountLoginHistoryFP.get(fieldFP);
					if (accountLoginHistory == null) {
						continue;
					}

					// 移除相同 deviceId 的记录
					if (deviceId.equals(accountLoginHistory.getDeviceId())) {
						accountLoginHistoryRedis.delByUsernameDeviceId(accountLoginHistory);
						continue;
					}
					// 移除超过 loginHistoryReserveDays 天的记录
					long loginTimestamp = accountLoginHistory.getLoginTime().getTime();
					if (nowTimestamp - loginTimestamp > 1000L * 60 * 60 * 24 * loginHistoryReserveDays) {
						accountLoginHistoryRedis.delByUsernameDeviceId(accountLoginHistory);
					}
				}
			}
			accountLoginHistoryRedis.setByUsernameDeviceId(accountLoginHistoryNew, expireTime);
		}
	}

	/**
	 * 按 accountLoginHistory.loginTime 降序排列
	 */
	@Deprecated
	public List<AccountLoginHistory> loadByUsername(String username) {
		Map<String, AccountLoginHistory> mapAccountLoginHistory = accountLoginHistoryRedis.loadByUsername(username);

		// On a miss the device view is rebuilt from online-user rows of the last N days and then
		// re-read, so the result is what Redis holds, not the rows just built; rebuilt entries
		// carry only username, device id and login time.
		if (mapAccountLoginHistory == null) {
			int loginHistoryReserveDays = ConfigUtils.instance().getConfigValue("login.history.reserve.days", 180);

			// timestamp, unit: milli-seconds
			long nowTimestamp = System.currentTimeMillis();

			List<OnlineUser> onlineUsers = onlineUserService.selectListLastNDays(username, loginHistoryReserveDays);

			for (OnlineUser onlineUser : onlineUsers) {
				String deviceId = onlineUser.getDeviceId();
				Date loginTime = onlineUser.getLoginTime();

				// build model
				AccountLoginHistory accountLoginHistory = new AccountLoginHistory();
				accountLoginHistory.setUsername(username);
				accountLoginHistory.setDeviceId(deviceId);
				accountLoginHistory.setLoginTime(loginTime);

				// 移除超过 loginHistoryReserveDays 天的记录
				long loginTimestamp = accountLoginHistory.getLoginTime().getTime();
				// Rows past retention are skipped, as their remaining TTL below would be negative.
				if (nowTimestamp - loginTimestamp > 1000L * 60 * 60 * 24 * loginHistoryReserveDays) {
					continue;
				}

				// expire : seconds
				Long expireTime = (60 * 60 * 24L * loginHistoryReserveDays) - (nowTimestamp / 1000 - loginTimestamp / 1000);
				// The TTL is the retention left for that login: with 180 days and a login 10 days
				// ago, 15,552,000 - 864,000 = 14,688,000 seconds.
				accountLoginHistoryRedis.setByUsernameDevice(accountLoginHistory, expireTime);
			}

			// If nothing was written, this reload may still be null, and an empty list is then
			// returned.
			mapAccountLoginHistory = accountLoginHistoryRedis.loadByUsername(username);
			if (mapAccountLoginHistory == null) {
				return new ArrayList<>();
			}
		}

		// Values are copied into a new list and sorted newest first by comparing o2 to o1.
		List<AccountLoginHistory> accountLoginHistories = new ArrayList(mapAccountLoginHistory.values());

		accountLoginHistories.sort(new Comparator<AccountLoginHistory>() {
			@Override
			public int compare(AccountLoginHistory o1, AccountLoginHistory o2) {
				return o2.getLoginTime().compareTo(o1.getLoginTime());
			}
		});

		return accountLoginHistories;
	}

	/**
	 * 缓存中没有记录时，从远程加载历史数据并写入缓存
	 */
	public List<AccountLoginHistory> loadByUsernameRemoteIp(String username) {
		Map<String, AccountLoginHistory> mapAccountLoginHistory = accountLoginHistoryRedis.loadByUsernameRemoteIp(username);

		// On a miss, the remote IPs are cached one by one and the list built from them is returned
		// as is, in the remote's newest-first order, without re-reading Redis or sorting.
		if (mapAccountLoginHistory == null) {
			int loginHistoryReserveDays = ConfigUtils.instance().getConfigValue("login.history.reserve.days", 180);

			// expire : seconds
			Long expireTime = 60 * 60 * 24L * loginHistoryReserveDays;
			// timestamp, unit: milli-seconds
			long nowTimestamp = System.currentTimeMillis();

			List<AccountLoginHistory> accountLoginHistories = new ArrayList<>();

			List<AccountUsedIp> usedIps = casServerSaApiAccountUsedIpRemote.query(username);
			// A null from the remote, whether an error or no data, gives an empty list and writes
			// nothing.
			if (usedIps == null || usedIps.size() <= 0) {
				return accountLoginHistories;
			}

			for (AccountUsedIp usedIp : usedIps) {
				if (StringUtils.isBlank(usedIp.getIp())) {
					continue;
				}

				// 移除超过 loginHistoryReserveDays 天的记录
				if (nowTimestamp - usedIp.getLastUsedTime().getTime() > 1000L * 60 * 60 * 24 * loginHistoryReserveDays) {
					// Stops at the first entry past retention because the remote list is ordered
					// by lastUsedTime descending, so all later entries are older; entries already
					// cached stay cached.
					return accountLoginHistories;
				}

				// build model
				AccountLoginHistory accountLoginHistory = new AccountLoginHistory();
				accountLoginHistory.setUsername(username);
				accountLoginHistory.setRemoteIp(usedIp.getIp());
				accountLoginHistory.setUserAgent(usedIp.getUserAgent());
				accountLoginHistory.setLoginTime(usedIp.getLastUsedTime());
				// Each entry gets the full retention as TTL, measured from now rather than from
				// its lastUsedTime, unlike the rebuild in loadByUsername.
				accountLoginHistoryRedis.setByUsernameRemoteIp(accountLoginHistory, expireTime);

				accountLoginHistories.add(accountLoginHistory);
			}
			return accountLoginHistories;
		}

		List<AccountLoginHistory> accountLoginHistories = new ArrayList(mapAccountLoginHistory.values());

		accountLoginHistories.sort(new Comparator<AccountLoginHistory>() {
			@Override
			public int compare(AccountLoginHistory o1, AccountLoginHistory o2) {
				return o2.getLoginTime().compareTo(o1.getLoginTime());
			}
		});

		return accountLoginHistories;
	}

	/**
	 * 缓存中没有记录时，从远程加载历史数据并写入缓存
	 */
	public List<AccountLoginHistory> loadByUsernameDeviceId(String username) {
		Map<String, AccountLoginHistory> mapAccountLoginHistory = accountLoginHistoryRedis.loadByUsernameDeviceId(username);
		
		// Same miss handling as loadByUsernameRemoteIp, fed by the used-agent query; blank device
		// ids are still skipped below.
		if (mapAccountLoginHistory == null) {
			int loginHistoryReserveDays = ConfigUtils.instance().getConfigValue("login.history.reserve.days", 180);

			// expire : seconds
			Long expireTime = 60 * 60 * 24L * loginHistoryReserveDays;
			// timestamp, unit: milli-seconds
			long nowTimestamp = System.currentTimeMillis();

			List<AccountLoginHistory> accountLoginHistories = new ArrayList<>();

			List<AccountUsedAgent> usedAgents = casServerSaApiAccountUsedAgentRemote.query(username);
			if (usedAgents == null || usedAgents.size() <= 0) {
				return accountLoginHistories;
			}

			for (AccountUsedAgent usedAgent : usedAgents) {
				if (StringUtils.isBlank(usedAgent.getDeviceId())) {
					continue;
				}

				// 移除超过 loginHistoryReserveDays 天的记录
				if (nowTimestamp - usedAgent.getLastUsedTime().getTime() > 1000L * 60 * 60 * 24 * loginHistoryReserveDays) {
					// The early return relies on the same newest-first order of the remote query
					// as the IP loader.
					return accountLoginHistories;
				}

				// build model
				AccountLoginHistory accountLoginHistory = new AccountLoginHistory();
				accountLoginHistory.setUsername(username);
				accountLoginHistory.setUserAgent(usedAgent.getUserAgent());
				accountLoginHistory.setDeviceId(usedAgent.getDeviceId());
				accountLoginHistory.setLoginTime(usedAgent.getLastUsedTime());
				accountLoginHistoryRedis.setByUsernameDeviceId(accountLoginHistory, expireTime);

				accountLoginHistories.add(accountLoginHistory);
			}
			return accountLoginHistories;
		}

		List<AccountLoginHistory> accountLoginHistories = new ArrayList(mapAccountLoginHistory.values());

		accountLoginHistories.sort(new Comparator<AccountLoginHistory>() {
			@Override
			public int compare(AccountLoginHistory o1, AccountLoginHistory o2) {
				return o2.getLoginTime().compareTo(o1.getLoginTime());
			}
		});

		return accountLoginHistories;
	}

	/**
	 * Returns cached trust agents when the repository has any; an empty map counts as a miss, the
	 * same as null.
	 */
	public List<AccountUsedAgent> loadTrustAgent(String userId) {

		Map<String, AccountUsedAgent> mapAccountUsedAgent = redisAccountUsedAgentRepository.loadTrustAgentByUserId(userId);
		if (mapAccountUsedAgent == null || mapAccountUsedAgent.isEmpty()) {
			log.warn("LoginHistoryService.loadTrustAgent from remote, userId [{}]", userId);

			// The remote result, possibly null, goes back unchanged and is not cached, so each
			// miss calls the remote again.
			return casServerSaApiAccountUsedAgentRemote.queryTrustAgent(userId);
		}

		log.debug("LoginHistoryService.loadTrustAgent from redis, userId [{}]", userId);


		return new ArrayList<>(mapAccountUsedAgent.values());
	}


}
