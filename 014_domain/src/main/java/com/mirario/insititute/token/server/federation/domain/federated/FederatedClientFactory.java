/*
 * Builds and keeps a registry of federated login clients, keyed by provider name, from the
 * key/value settings returned by a config retriever. load runs once after dependency injection and
 * then on a fixed delay. Each run groups the settings under the federation prefix by their first
 * key segment and hands each group to the builder matching that provider name. A builder decides
 * whether the provider is on and, if so, puts a FederatedClient into the shared clients map. That
 * client holds a provider-specific service, credentials, extra attributes and a callback URI.
 * Clients not rebuilt in a run, or whose provider has no settings left, are removed, so getClients
 * reflects the latest load.
 */
package com.mirario.insititute.token.server.federation.domain.federated;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.account.domain.service.AccountService;
import com.mirario.insititute.token.server.config.domain.entity.cas.sa.Config;
import com.mirario.insititute.token.server.config.domain.service.ConfigRetriever;
import com.mirario.insititute.token.server.federation.domain.service.FederationManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import lombok.Getter;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;

public class FederatedClientFactory {

	private static final Logger log = LoggerFactory.getLogger(FederatedClientFactory.class);

	/**
	 * Source of every setting; it is read again on each load and by every global flag lookup, so
	 * changes there show up on the next scheduled run.
	 */
	private final ConfigRetriever casServerSaApiConfigRetriever;

	/**
	 * Only keys starting with this text are federation settings; its length is what gets cut off
	 * to expose "<provider>.<setting>".
	 */
	private final String CONFIG_PREFIX = "tokenServer.federation.";
	/**
	 * Path fixed between the token server prefix and the provider name when callback URIs are
	 * built.
	 */
	private final String CALLBACK_URI = "/federation/federatedCallback";
	
	/**
	 * Provider name to (setting key with provider name still on front, to value), e.g. "qq" to
	 * {"qq.appid" to its value}; cleared and refilled on each load.
	 */
	private Map<String, Map<String, String>> federatedConfigs = new HashMap<String, Map<String, String>>();
	/**
	 * Provider name to built client; a ConcurrentHashMap so callers holding the map from
	 * getClients can read it while a scheduled load puts and removes entries. Like any
	 * ConcurrentHashMap it rejects null keys and values.
	 */
	private Map<String, FederatedClient> clients = new ConcurrentHashMap<String, FederatedClient>();

	/**
	 * Base of every callback URI; read when builders run, so it must already be injected when load
	 * first executes.
	 */
	@Value("${token-server.prefix}")
	private String tokenServerPrefix;
	@Autowired
	private AccountService accountService;
	@Autowired
	private FederationManager remoteFederationManager;
	
	/**
	 * With both annotations load runs once right after injection, then, when scheduling is active,
	 * first after the start delay (25000 ms by default) and again 60000 ms by default after each
	 * run finishes; both delays can be set by the properties named here.
	 */
	@Scheduled(initialDelayString = "${federatedClientFactory.schedule.startDelay:25000}", fixedDelayString = "${federatedClientFactory.schedule.repeatInterval:60000}")
	@PostConstruct
	public void load() {
		// getConfigs is called once here and its result walked twice: for the key filter and for
		// the lookups inside the loop.
		Map<String, Config> originConfigs = casServerSaApiConfigRetriever.getConfigs();
		log.debug("originConfig(s): [{}]", JSONObject.toJSONString(originConfigs.keySet()));
		// Clearing first means a provider whose settings were all deleted has no entry after this
		// pass, which the retainAll at the end relies on.
		this.federatedConfigs.clear();
		for (String key : originConfigs.keySet()) {
			if (key.startsWith(CONFIG_PREFIX)) {
				Config config = originConfigs.get(key);
				// The name comes from the Config's own key, not the map key. For
				// "tokenServer.federation.qq.appid" the substring is "qq.appid", splitting on dots
				// gives ["qq", "appid"], and index 0 yields "qq".
				String federatedName = config.getConfigKey().substring(CONFIG_PREFIX.length()).split("\\.")[0];

				// Reuses the provider's map when an earlier key of the same provider already
				// created it, so all of one provider's settings end up in a single map.
				Map<String, String> configs = new HashMap<String, String>();
				if (this.federatedConfigs.containsKey(federatedName)) {
					configs = this.federatedConfigs.get(federatedName);
				}
				// The stored key keeps the provider name, e.g. "qq.appid", which is why every
				// builder looks values up as configKeyPrefix plus a suffix.
				configs.put(config.getConfigKey().substring(CONFIG_PREFIX.length()), config.getConfigValue());

				// For a provider seen before this puts back the same map; it matters only for the
				// first key of a provider.
				this.federatedConfigs.put(federatedName, configs);
			}
		}

		log.info("Loaded [{}] federatedConfig(s) from [{}].", this.federatedConfigs.size(), this.casServerSaApiConfigRetriever);
		log.debug("federatedConfig(s): [{}]", JSONObject.toJSONString(this.federatedConfigs.keySet()));

		// Dispatch is by exact, case-sensitive provider name. A name not listed here still gets
		// its configs collected, but no client is built for it. A client that this run does not
		// build again (its provider is now switched off) is dropped.
		for (String federatedName : this.federatedConfigs.keySet()) {
			// Each group is passed to at most one builder; builders only read it.
			Map<String, String> configs = this.federatedConfigs.get(federatedName);
			// Captured before the builder runs: an enabled builder replaces the entry with a new
			// object via put, so an identity check afterwards shows whether this run rebuilt it.
			FederatedClient previous = clients.get(federatedName);
			
			if ("qq".equals(federatedName)) {
				configureQQClient(federatedName, configs);
			} else if ("qqmobile".equals(federatedName)) {
				configureQQMobileClient(federatedName, configs);
			} else if ("openweixin".equals(federatedName)) {
				configureOpenWeixinClient(federatedName, configs);
			} else if ("openweixinmobile".equals(federatedName)) {
				configureOpenWeixinMobileClient(federatedName, configs);
			} else if ("workweixin".equals(federatedName)) {
				configureWorkWeixinClient(federatedName, configs);
			} else if ("workweixinmobile".equals(federatedName)) {
				configureWorkWeixinMobileClient(federatedName, configs);
			} else if ("alipay".equals(federatedName)) {
				configureAlipayClient(federatedName, configs);
			} else if ("alipaymobile".equals(federatedName)) {
				configureAlipayMobileClient(federatedName, configs);
			}  else if ("dingtalk".equals(federatedName)) {
				configureDingTalkClient(federatedName, configs);
			} else if ("dingtalkmobile".equals(federatedName)) {
				configureDingTalkMobileClient(federatedName, configs);
			} else if ("weixinminiprogram".equals(federatedName)) {
				configureWeixinMiniprogramClient(federatedName, configs);
			} else if ("weixinmp".equals(federatedName)) {
				configureWeixinMpClient(federatedName, configs);
			} else if ("workweixinminiprogram".equals(federatedName)) {
				configureWorkWeixinMiniprogramClient(federatedName, configs);
			}
			// The same instance still being mapped means the builder created nothing. Example:
			// "qq" was built last run, now "qq.enabled" is "false" and no global flag is set;
			// configureQQClient puts nothing, previous is still there, and it is removed.
			if (previous != null && clients.get(federatedName) == previous) {
				clients.remove(federatedName);
			}
		}

		// The loop above only visits providers that still have settings; removing through the key
		// set view also drops clients whose provider vanished from the config entirely.
		clients.keySet().retainAll(this.federatedConfigs.keySet());

		log.info("Config [{}] client(s) from [{}].", this.clients.size(), this.casServerSaApiConfigRetriever);
		log.debug("client(s): [{}]", JSONObject.toJSONString(this.clients.keySet()));
	}

	/**
	 * Returns the global setting for the given key, or null if it is not configured,
	 * so that callers can fall back to their own flag.
	 */
	private Boolean isConfigEnabled(String configKey) {
		// Absence, and a key mapped to a null Config, both give null, telling the caller to keep
		// the provider's own flag.
		if (!casServerSaApiConfigRetriever.getConfigs().containsKey(configKey)) {
			return null;
		} else {
			Config config = casServerSaApiConfigRetriever.getConfigs().get(configKey);
			if (config == null) {
				return null;
			} else {
				// A present Config always yields a decision: Boolean.valueOf is true only for
				// "true" in any letter case, so "yes", "1" or a null value all switch the provider
				// off.
				return config.getConfigValue() != null ? Boolean.valueOf(config.getConfigValue()) : false;
			}
		}
	}
	
	private void configureQQClient(String federatedName, Map<String, String> configs) {
		String configKeyPrefix = federatedName;
		// Boolean.valueOf of a missing value is false, so a provider with no ".enabled" setting
		// stays off unless the global flag turns it on.
		boolean enabled = Boolean.valueOf(configs.get(configKeyPrefix + ".enabled"));
		String federatedType = configs.get(configKeyPrefix + ".type");
		// The global key is built from the ".type" value, not the provider name; type "qq" gives
		// "login.federation.qq.enabled", and a missing type gives "login.federation.null.enabled"
		// through string concatenation.
		Boolean isEnabled = isConfigEnabled("login.federation." + federatedType + ".enabled");

		// When the global flag exists it wins in both directions: it can switch on a provider
		// whose own flag is false, or switch off one whose flag is true.
		if (isEnabled != null) {
			enabled = isEnabled;
		}
		
		if (enabled) {
			FederatedClientService service = new QQFederatedClientService(federatedType);
			boolean autoRedirect = Boolean.valueOf(configs.get(configKeyPrefix + ".autoRedirect"));
			// String.valueOf turns a missing setting into the text "null". The QQ builders
			// therefore never pass a null name, type, appid or appkey, unlike the other builders,
			// which pass values through unchanged.
			String name = String.valueOf(configs.get(configKeyPrefix + ".name"));
			String type = String.valueOf(configs.get(configKeyPrefix + ".type"));
			String appid = String.valueOf(configs.get(configKeyPrefix + ".appid"));
			String appkey = String.valueOf(configs.get(configKeyPrefix + ".appkey"));
			// With a prefix "/ts" and provider "qq" this is "/ts/federation/federatedCallback/qq";
			// the last segment equals the clients map key.
			String callbackUri = this.tokenServerPrefix + CALLBACK_URI + "/" + federatedName;

			FederatedClient client = new FederatedClient(service, name, type, appid, appkey, autoRedirect, callbackUri);
			
			clients.put(federatedName, client);
		}
	}

	/**
	 * Same steps as configureQQClient, differing only in the service class; both take appid and
	 * appkey as id and secret.
	 */
	private void configureQQMobileClient(String federatedName, Map<String, String> configs) {
		String configKeyPrefix = federatedName;
		boolean enabled = Boolean.valueOf(configs.get(configKeyPrefix + ".enabled"));
		String federatedType = configs.get(configKeyPrefix + ".type");
		Boolean isEnabled = isConfigEnabled("login.federation." + federatedType + ".enabled");

		if (isEnabled != null) {
			enabled = isEnabled;
		}
		
		if (enabled) {
			FederatedClientService service = new QQMobileFederatedClientService(federatedType);
			boolean autoRedirect = Boolean.valueOf(configs.get(configKeyPrefix + ".autoRedirect"));
			String name = String.valueOf(configs.get(configKeyPrefix + ".name"));
			String type = String.valueOf(configs.get(configKeyPrefix + ".type"));
			String appid = String.valueOf(configs.get(configKeyPrefix + ".appid"));
			String appkey = String.valueOf(configs.get(configKeyPrefix + ".appkey"));
			String callbackUri = this.tokenServerPrefix + CALLBACK_URI + "/" + federatedName;

			FederatedClient client = new FederatedClient(service, name, type, appid, appkey, autoRedirect, callbackUri);
			
			clients.put(federatedName, client);
		}
	}

	private void configureOpenWeixinClient(String federatedName, Map<String, String> configs) {
		String configKeyPrefix = federatedName;
		boolean enabled = Boolean.valueOf(configs.get(configKeyPrefix + ".enabled"));
		String federatedType = configs.get(configKeyPrefix + ".type");
		Boolean isEnabled = isConfigEnabled("login.federation." + federatedType + ".enabled");
		
		if (isEnabled != null) {
			enabled = isEnabled;
		}
		
		if (enabled) {
			FederatedClientService service = new OpenWeixinFederatedClientService(federatedType);
			boolean autoRedirect = Boolean.valueOf(configs.get(configKeyPrefix + ".autoRedirect"));
			String callbackUri = this.tokenServerPrefix + CALLBACK_URI + "/" + federatedName;

			// Values go in unconverted, so a missing setting arrives as null; the secret is read
			// from ".appsecret" rather than ".appkey".
			FederatedClient client = new FederatedClient(service, 
					configs.get(configKeyPrefix + ".name"), configs.get(configKeyPrefix + ".type"), configs.get(configKeyPrefix + ".appid"), configs.get(configKeyPrefix + ".appsecret"), 
					autoRedirect, callbackUri);
			
			clients.put(federatedName, client);
		}
	}

	private void configureOpenWeixinMobileClient(String federatedName, Map<String, String> configs) {
		String configKeyPrefix = federatedName;
		boolean enabled = Boolean.valueOf(configs.get(configKeyPrefix + ".enabled"));
		String federatedType = configs.get(configKeyPrefix + ".type");
		Boolean isEnabled = isConfigEnabled("login.federation." + federatedType + ".enabled");
		
		if (isEnabled != null) {
			enabled = isEnabled;
		}
		
		if (enabled) {
			FederatedClientService service = new OpenWeixinMobileFederatedClientService(federatedType);
			boolean autoRedirect = Boolean.valueOf(configs.get(configKeyPrefix + ".autoRedirect"));
			String callbackUri = this.tokenServerPrefix + CALLBACK_URI + "/" + federatedName;

			FederatedClient client = new FederatedClient(service, 
					configs.get(configKeyPrefix + ".name"), configs.get(configKeyPrefix + ".type"), configs.get(configKeyPrefix + ".appid"), configs.get(configKeyPrefix + ".appsecret"), 
					autoRedirect, callbackUri);

			clients.put(federatedName, client);
		}
	}

	private void configureWorkWeixinClient(String federatedName, Map<String, String> configs) {
		String configKeyPrefix = federatedName;
		boolean enabled = Boolean.valueOf(configs.get(configKeyPrefix + ".enabled"));
		String federatedType = configs.get(configKeyPrefix + ".type");
		Boolean isEnabled = isConfigEnabled("login.federation." + federatedType + ".enabled");
		
		if (isEnabled != null) {
			enabled = isEnabled;
		}
		
		if (enabled) {
			// The enterprise Weixin services receive the account service and remote federation
			// manager, which the QQ, open Weixin, Alipay, mini-program and MP services do not.
			FederatedClientService service = new WorkWeixinFederatedClientService(federatedType, accountService, remoteFederationManager);
			boolean autoRedirect = Boolean.valueOf(configs.get(configKeyPrefix + ".autoRedirect"));
			String callbackUri = this.tokenServerPrefix + CALLBACK_URI + "/" + federatedName;

			// Client id comes from ".agentid" and client secret from ".secret".
			FederatedClient client = new FederatedClient(service, 
					configs.get(configKeyPrefix + ".name"), configs.get(configKeyPrefix + ".type"), configs.get(configKeyPrefix + ".agentid"), configs.get(configKeyPrefix + ".secret"), 
					autoRedirect, callbackUri);
			// Attributes are added after construction because the constructor has no slot for
			// them.
			client.setAttribute("corpId", configs.get(configKeyPrefix + ".corpid"));
			// This repeats the ".secret" value already passed as the client secret, so both
			// accessors return the same text.
			client.setAttribute("corpSecret", configs.get(configKeyPrefix + ".secret"));

			clients.put(federatedName, client);
		}
	}

	/**
	 * Identical to configureWorkWeixinClient except for the service class.
	 */
	private void configureWorkWeixinMobileClient(String federatedName, Map<String, String> configs) {
		String configKeyPrefix = federatedName;
		boolean enabled = Boolean.valueOf(configs.get(configKeyPrefix + ".enabled"));
		String federatedType = configs.get(configKeyPrefix + ".type");
		Boolean isEnabled = isConfigEnabled("login.federation." + federatedType + ".enabled");
		
		if (isEnabled != null) {
			enabled = isEnabled;
		}
		
		if (enabled) {
			FederatedClientService service = new WorkWeixinMobileFederatedClientService(federatedType, accountService, remoteFederationManager);
			boolean autoRedirect = Boolean.valueOf(configs.get(configKeyPrefix + ".autoRedirect"));
			String callbackUri = this.tokenServerPrefix + CALLBACK_URI + "/" + federatedName;

			FederatedClient client = new FederatedClient(service, 
					configs.get(configKeyPrefix + ".name"), configs.get(configKeyPrefix + ".type"), configs.get(configKeyPrefix + ".agentid"), configs.get(configKeyPrefix + ".secret"), 
					autoRedirect, callbackUri);
			client.setAttribute("corpId", configs.get(configKeyPrefix + ".corpid"));
			client.setAttribute("corpSecret", configs.get(configKeyPrefix + ".secret"));

			clients.put(federatedName, client);
		}
	}

	/**
	 * Same settings and attributes as the other enterprise Weixin builders, built with the
	 * mini-program service.
	 */
	private void configureWorkWeixinMiniprogramClient(String federatedName, Map<String, String> configs) {
		String configKeyPrefix = federatedName;
		boolean enabled = Boolean.valueOf(configs.get(configKeyPrefix + ".enabled"));
		String federatedType = configs.get(configKeyPrefix + ".type");
		Boolean isEnabled = isConfigEnabled("login.federation." + federatedType + ".enabled");
		
		if (isEnabled != null) {
			enabled = isEnabled;
		}
		
		if (enabled) {
			FederatedClientService service = new WorkWeixinMiniprogramFederatedClientService(federatedType, accountService, remoteFederationManager);
			boolean autoRedirect = Boolean.valueOf(configs.get(configKeyPrefix + ".autoRedirect"));
			String callbackUri = this.tokenServerPrefix + CALLBACK_URI + "/" + federatedName;

			FederatedClient client = new FederatedClient(service, 
					configs.get(configKeyPrefix + ".name"), configs.get(configKeyPrefix + ".type"), configs.get(configKeyPrefix + ".agentid"), configs.get(configKeyPrefix + ".secret"), 
					autoRedirect, callbackUri);
			client.setAttribute("corpId", configs.get(configKeyPrefix + ".corpid"));
			client.setAttribute("corpSecret", configs.get(configKeyPrefix + ".secret"));

			clients.put(federatedName, client);
		}
	}

	private void configureAlipayClient(String federatedName, Map<String, String> configs) {
		String configKeyPrefix = federatedName;
		boolean enabled = Boolean.valueOf(configs.get(configKeyPrefix + ".enabled"));
		String federatedType = configs.get(configKeyPrefix + ".type");
		Boolean isEnabled = isConfigEnabled("login.federation." + federatedType + ".enabled");

		if (isEnabled != null) {
			enabled = isEnabled;
		}
		
		if (enabled) {
			FederatedClientService service = new AlipayFederatedClientService(federatedType);
			boolean autoRedirect = Boolean.valueOf(configs.get(configKeyPrefix + ".autoRedirect"));
			String callbackUri = this.tokenServerPrefix + CALLBACK_URI + "/" + federatedName;

			// No client secret exists for Alipay, so null is passed; the key pair travels in the
			// attributes instead.
			FederatedClient client = new FederatedClient(service, 
					configs.get(configKeyPrefix + ".name"), configs.get(configKeyPrefix + ".type"), configs.get(configKeyPrefix + ".appid"), null, 
					autoRedirect, callbackUri);
			// Setting keys are lowercase (".appprivatekey") while attribute names are camel case
			// ("appPrivateKey"); services read the attribute names.
			client.setAttribute("appPrivateKey", configs.get(configKeyPrefix + ".appprivatekey"));
			client.setAttribute("alipayPublicKey", configs.get(configKeyPrefix + ".alipaypublickey"));

			clients.put(federatedName, client);
		}
	}

	/**
	 * Same as Alipay, with the additional "pid" and "authType" attributes.
	 */
	private void configureAlipayMobileClient(String federatedName, Map<String, String> configs) {
		String configKeyPrefix = federatedName;
		boolean enabled = Boolean.valueOf(configs.get(configKeyPrefix + ".enabled"));
		String federatedType = configs.get(configKeyPrefix + ".type");
		Boolean isEnabled = isConfigEnabled("login.federation." + federatedType + ".enabled");

		if (isEnabled != null) {
			enabled = isEnabled;
		}
		
		if (enabled) {
			FederatedClientService service = new AlipayMobileFederatedClientService(federatedType);
			boolean autoRedirect = Boolean.valueOf(configs.get(configKeyPrefix + ".autoRedirect"));
			String callbackUri = this.tokenServerPrefix + CALLBACK_URI + "/" + federatedName;

			FederatedClient client = new FederatedClient(service, 
					configs.get(configKeyPrefix + ".name"), configs.get(configKeyPrefix + ".type"), configs.get(configKeyPrefix + ".appid"), null, 
					autoRedirect, callbackUri);
			// These two come first, so in the attribute map's insertion order they precede the key
			// pair.
			client.setAttribute("pid", configs.get(configKeyPrefix + ".pid"));
			client.setAttribute("authType", configs.get(configKeyPrefix + ".authtype"));
			client.setAttribute("appPrivateKey", configs.get(configKeyPrefix + ".appprivatekey"));
			client.setAttribute("alipayPublicKey", configs.get(configKeyPrefix + ".alipaypublickey"));

			clients.put(federatedName, client);
		}
	}

	private void configureDingTalkClient(String federatedName, Map<String, String> configs) {
		String configKeyPrefix = federatedName;
		boolean enabled = Boolean.valueOf(configs.get(configKeyPrefix + ".enabled"));
		String federatedType = configs.get(configKeyPrefix + ".type");
		Boolean isEnabled = isConfigEnabled("login.federation." + federatedType + ".enabled");
		
		if (isEnabled != null) {
			enabled = isEnabled;
		}
		
		if (enabled) {
			// DingTalk services take the same two extra dependencies as the enterprise Weixin
			// ones; id and secret come from ".appid" and ".appsecret".
			FederatedClientService service = new DingTalkFederatedClientService(federatedType, accountService, remoteFederationManager);
			boolean autoRedirect = Boolean.valueOf(configs.get(configKeyPrefix + ".autoRedirect"));
			String callbackUri = this.tokenServerPrefix + CALLBACK_URI + "/" + federatedName;

			FederatedClient client = new FederatedClient(service, 
					configs.get(configKeyPrefix + ".name"), configs.get(configKeyPrefix + ".type"), configs.get(configKeyPrefix + ".appid"), configs.get(configKeyPrefix + ".appsecret"), 
					autoRedirect, callbackUri);

			clients.put(federatedName, client);
		}
	}

	private void configureDingTalkMobileClient(String federatedName, Map<String, String> configs) {
		String configKeyPrefix = federatedName;
		boolean enabled = Boolean.valueOf(configs.get(configKeyPrefix + ".enabled"));
		String federatedType = configs.get(configKeyPrefix + ".type");
		Boolean isEnabled = isConfigEnabled("login.federation." + federatedType + ".enabled");
		
		if (isEnabled != null) {
			enabled = isEnabled;
		}
		
		if (enabled) {
			FederatedClientService service = new DingTalkMobileFederatedClientService(federatedType, accountService, remoteFederationManager);
			boolean autoRedirect = Boolean.valueOf(configs.get(configKeyPrefix + ".autoRedirect"));
			String callbackUri = this.tokenServerPrefix + CALLBACK_URI + "/" + federatedName;

			FederatedClient client = new FederatedClient(service, 
					configs.get(configKeyPrefix + ".name"), configs.get(configKeyPrefix + ".type"), configs.get(configKeyPrefix + ".appid"), configs.get(configKeyPrefix + ".appsecret"), 
					autoRedirect, callbackUri);

			clients.put(federatedName, client);
		}
	}

	private void configureWeixinMiniprogramClient(String federatedName, Map<String, String> configs) {
		String configKeyPrefix = federatedName;
		// Unlike the other builders, this one and configureWeixinMpClient ignore the global login
		// flag; only the provider's own ".enabled" setting decides.
		boolean enabled = Boolean.valueOf(configs.get(configKeyPrefix + ".enabled"));
		
		if (enabled) {
			String federatedType = configs.get(configKeyPrefix + ".type");
			FederatedClientService service = new WeixinMiniprogramFederatedClientService(federatedType);
			// Auto redirect is fixed off here; an ".autoRedirect" setting for this provider is
			// never read.
			boolean autoRedirect = false;
			String callbackUri = this.tokenServerPrefix + CALLBACK_URI + "/" + federatedName;

			FederatedClient client = new FederatedClient(service,
					configs.get(configKeyPrefix + ".name"), configs.get(configKeyPrefix + ".type"), configs.get(configKeyPrefix + ".appid"), configs.get(configKeyPrefix + ".appsecret"), 
					autoRedirect, callbackUri);

			clients.put(federatedName, client);
		}
	}

	private void configureWeixinMpClient(String federatedName, Map<String, String> configs) {
		String configKeyPrefix = federatedName;
		boolean enabled = Boolean.valueOf(configs.get(configKeyPrefix + ".enabled"));
		
		if (enabled) {
			// Type is read only once the provider is enabled, because nothing before this point
			// needs it.
			String federatedType = configs.get(configKeyPrefix + ".type");
			FederatedClientService service = new WeixinMPFederatedClientService(federatedType);
			boolean autoRedirect = false;
			String callbackUri = this.tokenServerPrefix + CALLBACK_URI + "/" + federatedName;

			FederatedClient client = new FederatedClient(service,
					configs.get(configKeyPrefix + ".name"), configs.get(configKeyPrefix + ".type"), configs.get(configKeyPrefix + ".appid"), configs.get(configKeyPrefix + ".appsecret"), 
					autoRedirect, callbackUri);

			clients.put(federatedName, client);
		}
	}

	/**
	 * Only the retriever arrives through the constructor; the prefix and the two services are
	 * injected into fields afterwards, and builders use them only when load runs.
	 */
	public FederatedClientFactory(final ConfigRetriever casServerSaApiConfigRetriever) {
		this.casServerSaApiConfigRetriever = casServerSaApiConfigRetriever;
	}
	
	/**
	 * Returns the live map rather than a copy: entries change as later loads put and remove
	 * clients, and anything a caller changes affects the registry.
	 */
	public Map<String, FederatedClient> getClients() {
		return this.clients;
	}

	@ToString
	public class FederatedClient implements Serializable {

		private static final long serialVersionUID = -6302839499081618350L;

		@Getter
		private final FederatedClientService service;
		@Getter
		private final String name;
		@Getter
		private final String type;
		@Getter
		private final String clientId;
		@Getter
		private final String clientSecret;
		@Getter
		private final boolean autoRedirect;
		@Getter
		private final String callbackUri;

		/**
		 * A LinkedHashMap keeps the order in which builders set attributes, which is also the
		 * order toString prints them.
		 */
		@Getter
		private Map<String, String> attributes = new LinkedHashMap<String, String>();
		
		/**
		 * Overwrites an existing value for the same key.
		 */
		public void setAttribute(String key, String value) {
			this.attributes.put(key, value);
		}
		
		/**
		 * Returns null both for an absent key and for a key explicitly mapped to null, so callers
		 * cannot tell the two apart.
		 */
		public String getAttribute(String key) {
			return this.attributes.containsKey(key) ? this.attributes.get(key) : null;
		}
		
		/**
		 * All arguments are stored as given, with no checks; depending on the builder the strings
		 * may be null, or, from the QQ builders, the text "null".
		 */
		public FederatedClient(final FederatedClientService service, final String name, final String type, final String clientId, final String clientSecret, final boolean autoRedirect, final String callbackUri) {
			this.service = service;
			this.name = name;
			this.type = type;
			this.clientId = clientId;
			this.clientSecret = clientSecret;
			this.autoRedirect = autoRedirect;
			this.callbackUri = callbackUri;
		}
	}

}
