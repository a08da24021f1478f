/*
 * Builds and keeps a map of OAuth2 login clients from config entries read through a
 * ConfigRetriever. load runs once after the bean is initialised and again on a schedule. Each run
 * groups every entry under the prefix by the first key segment after it, then configureClient
 * builds an OAuth2Client for the names casserver and idswisedu. The clients map is shared state:
 * load writes it, and getClients hands out that same live map, so readers see clients appear,
 * change or vanish between runs.
 */
package com.mirario.insititute.token.server.oauth2.client.domain.oauth2client;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.account.domain.service.AccountService;
import com.mirario.insititute.token.server.config.domain.service.ConfigRetriever;
import com.mirario.insititute.token.server.oauth2.client.domain.oauth2client.casserver.CasServerOAuth2ClientService;
import com.mirario.insititute.token.server.oauth2.client.domain.oauth2client.idswisedu.IdswiseduOAuth2ClientService;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;

public class OAuth2ClientFactory {

    private static final Logger log = LoggerFactory.getLogger(OAuth2ClientFactory.class);

    private final ConfigRetriever casServerSaApiConfigRetriever;

    /**
     * Only keys starting with this prefix are read; the prefix is stripped before the rest is
     * split into client name and setting.
     */
    private final String CONFIG_PREFIX = "tokenServer.oauth2client.";
    private final String CALLBACK_URI = "/oauth2client/oauth2clientCallback";

    // key: oauth2ClientConfigKey(clientname), value: Map<clientConfigKey, configValue>
    private Map<String,Map<String,String>> oauth2ClientConfigs = new HashMap<>();
    
    /**
     * Clients are put or replaced by name, and removed when their config is no longer enabled.
     */
    private Map<String, OAuth2Client> clients = new ConcurrentHashMap<>();

    @Value("${token-server.prefix}")
    private String tokenServerPrefix;

    @Autowired
    private AccountService accountService;

    public OAuth2ClientFactory(final ConfigRetriever casServerSaApiConfigRetriever) {
        this.casServerSaApiConfigRetriever = casServerSaApiConfigRetriever;
    }

    /**
     * Returns the live map, not a copy, so its entries change whenever a later load runs.
     */
    public Map<String, OAuth2Client> getClients() {
        return clients;
    }

    /**
     * Runs once at bean initialisation; with Spring scheduling enabled it runs again after a
     * delay, by default 25000 ms at start and then 60000 ms after each run ends, so config edits
     * take effect without a restart.
     */
    @Scheduled(initialDelayString = "${oauth2ClientFactory.schedule.startDelay:25000}", fixedDelayString = "${oauth2ClientFactory.schedule.repeatInterval:60000}")
    @PostConstruct
    public void load() {

        Map<String, com.mirario.insititute.token.server.config.domain.entity.cas.sa.Config> originConfigs = casServerSaApiConfigRetriever.getConfigs();

        log.debug("originConfig(s): [{}]", JSONObject.toJSONString(originConfigs.keySet()));

        // The grouping is rebuilt from scratch on each run, so names dropped from the config leave
        // no stale settings here.
        oauth2ClientConfigs = new HashMap<>();

        for (String key: originConfigs.keySet()) {
            if (key.startsWith(CONFIG_PREFIX)) {
                com.mirario.insititute.token.server.config.domain.entity.cas.sa.Config config = originConfigs.get(key);
                // Example: "tokenServer.oauth2client.casserver.client_id" loses the prefix and
                // becomes "casserver.client_id", whose first dot segment "casserver" becomes
                // clientName.
                String clientName = config.getConfigKey().substring(CONFIG_PREFIX.length()).split("\\.")[0];
                Map<String,String> configs = new HashMap<>();
                if (oauth2ClientConfigs.containsKey(clientName)) {
                    configs = oauth2ClientConfigs.get(clientName);
                }
                // The stored key keeps the client name, for example "casserver.client_id", which
                // is the form configureClient looks up.
                configs.put(config.getConfigKey().substring(CONFIG_PREFIX.length()), config.getConfigValue());
                oauth2ClientConfigs.put(clientName, configs);
            }
        }

        log.info("Loaded [{}] oauth2ClientConfig(s) from [{}].", oauth2ClientConfigs.size(), casServerSaApiConfigRetriever);
        log.debug("oauth2ClientConfig(s): [{}]", JSONObject.toJSONString(oauth2ClientConfigs.keySet()));

        // Names other than casserver and idswisedu are skipped. Names absent from this run are
        // never visited, so clients keeps whatever entries it already held for them.
        for (String clientName: oauth2ClientConfigs.keySet()) {
            Map<String, String> configs = oauth2ClientConfigs.get(clientName);

            if ("casserver".equals(clientName)) {
                // A fresh service instance is created on each run and handed to the rebuilt
                // client.
                OAuth2ClientService service = new CasServerOAuth2ClientService();
                configureClient(clientName, configs, service);
                
            } else if ("idswisedu".equals(clientName)) {
                OAuth2ClientService service = new IdswiseduOAuth2ClientService();
                configureClient(clientName, configs, service);
            }
        }

        log.info("Config [{}] client(s) from [{}].", clients.size(), casServerSaApiConfigRetriever);
        log.debug("client(s): [{}]", JSONObject.toJSONString(clients.keySet()));

    }
    
    /**
     * Returns null when the key is absent or maps to a null config. Otherwise it returns true only
     * when the value reads as "true" in any case, and false in every other case.
     */
    private Boolean isConfigEnabled(String configKey){
        if(! casServerSaApiConfigRetriever.getConfigs().containsKey(configKey)){
            return null;
        }
        com.mirario.insititute.token.server.config.domain.entity.cas.sa.Config config = casServerSaApiConfigRetriever.getConfigs().get(configKey);
        if (config == null) {
            return null;
        }
        return config.getConfigValue() != null && Boolean.valueOf(config.getConfigValue());
    }

    private void configureClient(String clientName, Map<String, String> configs,
                                 OAuth2ClientService service) {
        String configKeyPrefix = clientName;
        // A missing or non-"true" enabled value drops the client, also one built in an earlier
        // load.
        boolean enabled = Boolean.valueOf(configs.get(configKeyPrefix + ".enabled"));
        if (!enabled) {
            clients.remove(clientName);
            return;
        }
        // Boolean.valueOf is true only for "true" in any case, so a missing autoRedirect setting
        // means false.
        boolean autoRedirect = Boolean.valueOf(configs.get(configKeyPrefix + ".autoRedirect"));
        // String.valueOf on a missing setting yields the text "null" rather than a null reference,
        // so every string field of the client is non-null.
        String name = String.valueOf(configs.get(configKeyPrefix + ".name"));
        String type = String.valueOf(configs.get(configKeyPrefix + ".type"));
        String clientId = String.valueOf(configs.get(configKeyPrefix + ".client_id"));
        String clientSecret = String.valueOf(configs.get(configKeyPrefix + ".client_secret"));
        String redirectUri = String.valueOf(configs.get(configKeyPrefix + ".redirect_uri"));
        String authorizeUrl = String.valueOf(configs.get(configKeyPrefix + ".authorize_url"));
        String accessTokenUrl = String.valueOf(configs.get(configKeyPrefix + ".access_token_url"));
        String profileUrl = String.valueOf(configs.get(configKeyPrefix + ".profile_url"));

        // For example, with prefix "/ts" and client casserver this gives
        // "/ts/oauth2client/oauth2clientCallback/casserver".
        String callbackUri = tokenServerPrefix + CALLBACK_URI + "/" + clientName;

        OAuth2Client client = new OAuth2Client(
                service,
                name,
                type,
                clientId,
                clientSecret,
                authorizeUrl,
                accessTokenUrl,
                profileUrl,
                autoRedirect,
                redirectUri,
                callbackUri
        );
        // The put replaces any same-named client from an earlier run as a whole, so attributes set
        // on the old instance are not carried over.
        clients.put(clientName, client);
    }

    /**
     * Fixed settings of one configured client plus a mutable attributes map; as an inner class,
     * each instance holds a reference to the factory that built it.
     */
    @ToString
    public class OAuth2Client implements Serializable{

        private static final long serialVersionUID = -6302839499081618350L;
        
        private final OAuth2ClientService service;
        private final String name;
        private final String type;
        private final String clientId;
        private final String clientSecret;
        private final String authorizeUrl;
        private final String accessTokenUrl;
        private final String profileUrl;
        private final boolean autoRedirect;
        private final String redirectUri;
        private final String callbackUri;
        /**
         * A LinkedHashMap keeps attributes in insertion order; getAttributes hands out this map
         * itself, so changes made through it show in getAttribute.
         */
        private Map<String, String> attributes = new LinkedHashMap<>();
        
        public void setAttribute(String key, String value) {
        	this.attributes.put(key, value);
        }
        
        public String getAttribute(String key) {
        	// Returns null both for an absent key and for a key stored with a null value.
        	return this.attributes.containsKey(key) ? this.attributes.get(key) : null;
        }
        
        public  OAuth2Client(
                final OAuth2ClientService service,
                final String name,
                final String type,
                final String clientId,
                final String clientSecret,
                final String authorizeUrl,
                final String accessTokenUrl,
                final String profileUrl,
                final boolean autoRedirect,
                final String redirectUri,
                final String callbackUri) {
            this.service = service;
            this.name = name;
            this.type = type;
            this.clientId = clientId;
            this.clientSecret = clientSecret;
            this.authorizeUrl = authorizeUrl;
            this.accessTokenUrl = accessTokenUrl;
            this.profileUrl = profileUrl;
            this.autoRedirect = autoRedirect;
            this.redirectUri = redirectUri;
            this.callbackUri = callbackUri;
        }

		public OAuth2ClientService getService() {
			return service;
		}

		public String getName() {
			return name;
		}

		public String getType() {
			return type;
		}

		public String getClientId() {
			return clientId;
		}

		public String getClientSecret() {
			return clientSecret;
		}

		public String getAuthorizeUrl() {
			return authorizeUrl;
		}

		public String getAccessTokenUrl() {
			return accessTokenUrl;
		}

		public String getProfileUrl() {
			return profileUrl;
		}

		public boolean isAutoRedirect() {
			return autoRedirect;
		}

		public String getRedirectUri() {
			return redirectUri;
		}

		public String getCallbackUri() {
			return callbackUri;
		}

		public Map<String, String> getAttributes() {
			return attributes;
		}
    }

}
