/*
 * Keeps an in-memory copy of attest settings and of applications with their scenes, read from two
 * remote clients, and answers lookups from that copy. load() is annotated to run once after
 * construction and then on a fixed delay. Each run builds new maps locally and swaps them into the
 * shared ConcurrentHashMaps only when the remote reads return data, so a failed read leaves the
 * last loaded data in place. The three lookup methods only read the maps and never call the
 * remotes.
 */
package com.mirario.insititute.attest.server.remote.domain.attest.service;

import com.mirario.insititute.attest.server.remote.domain.attest.entity.AttestApplication;
import com.mirario.insititute.attest.server.remote.domain.attest.entity.AttestScene;
import com.mirario.insititute.attest.server.remote.domain.attest.entity.AttestSetting;
import com.mirario.insititute.attest.server.remote.domain.attest.remote.cas.sa.CasSaAttestApplicationRemote;
import com.mirario.insititute.attest.server.remote.domain.attest.remote.cas.sa.CasSaAttestSettingRemote;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * 本地缓存应用、场景等
 */
public class CasSaAttestService {
	
	// 日志
	private static final Logger log = LoggerFactory.getLogger(CasSaAttestService.class);
	
	private final CasSaAttestApplicationRemote casSaAttestApplicationRemote ;
	private final CasSaAttestSettingRemote casSaAttestSettingRemote ;

	/**
	 * 本地应用信息，key为{应用ID}
	 */
	private final Map<String, AttestApplication> applications = new ConcurrentHashMap<>();
	/**
	 * 本地通用设置
	 */
	private final Map<String, AttestSetting> settings = new ConcurrentHashMap<>();
	
	/**
	 * 周期性加载（同步）到本地
	 */
    @Scheduled(initialDelayString = "${cas-server-sa-api.config.schedule.startDelay:20000}",
            fixedDelayString = "${cas-server-sa-api.config.schedule.repeatInterval:60000}")
    @PostConstruct
	public void load() {
		log.info("Loading applications from [{}]", casSaAttestApplicationRemote);

		// Built apart from the shared map, so readers keep the old settings until the new set is
		// complete; on a repeated attestId the later entry wins.
		Map<String, AttestSetting> settings = new HashMap<>();
		// Only the first 1000 settings are fetched, with no paging; a null result keeps the
		// current settings.
		List<AttestSetting> attestSettings =  casSaAttestSettingRemote.query(0, 1000);
		if(attestSettings != null) {
			for (AttestSetting attestSetting : attestSettings) {
				settings.put(attestSetting.getAttestId(), attestSetting);
			}
		}
		
		if(attestSettings != null) {
			this.settings.clear();
			this.settings.putAll(settings);
		}

		Map<String, AttestApplication> applications = new HashMap<>();
		
		// Pages of 100 are fetched from index 0. Example: 250 applications come back as pages 0, 1
		// and 2 with 100, 100 and 50 items, and the 50 ends the loop; with exactly 200, page 2 is
		// empty and the while condition ends it.
		int pageIndex = 0;
		int pageSize = 100;
		List<AttestApplication> attestApplications = casSaAttestApplicationRemote.query(pageIndex, pageSize);
		while (attestApplications != null && attestApplications.size() > 0) {
			for (AttestApplication attestApplication : attestApplications) {
				// Each application gets a fresh insertion-ordered scene map, so scenes keep the
				// remote's order and a repeated sceneId keeps the last one.
				attestApplication.setScenes(new LinkedHashMap<>());
				List<AttestScene> attestScenes = casSaAttestApplicationRemote.queryApplicationScene(attestApplication.getId());
				// A null scene list from the remote keeps the previously cached application, if any.
				if (attestScenes == null) {
					// The previous entry is found by getAppId(), while scenes are fetched by
					// getId(); with no previous entry the application is kept with an empty scene
					// map.
					AttestApplication previous = this.applications.get(attestApplication.getAppId());
					applications.put(attestApplication.getAppId(), previous != null ? previous : attestApplication);
					continue;
				}
				for (AttestScene attestScene : attestScenes) {
					attestApplication.getScenes().put(attestScene.getSceneId(), attestScene);
				}
				
				applications.put(attestApplication.getAppId(), attestApplication);
			}
			
			// 已到达最后一页
			if(attestApplications.size() < pageSize) {
				break;
			}
			
			pageIndex++;
			attestApplications = casSaAttestApplicationRemote.query(pageIndex, pageSize);
		}
		
		// Null here means a page read failed, even after earlier pages loaded, and every
		// application gathered in this run is dropped.
		if (attestApplications == null) {
			log.warn("Failed to load applications from [{}], keeping current cache.", casSaAttestApplicationRemote);
			return;
		}
		
		// Clearing before putAll removes applications the remote no longer returns; the settings
		// swap above works the same way.
		this.applications.clear();
		this.applications.putAll(applications);

		log.info("Loaded [{}] applications(s) from [{}].", this.applications.size(), casSaAttestApplicationRemote);
		log.debug("applications: {}", this.applications);
	}
	
	/**
	 * 返回相应的设置
	 * @param attestId
	 * @return
	 */
	public AttestSetting loadSettingByAttestId(String attestId) {
		// An unknown id yields null; a null id makes ConcurrentHashMap.containsKey throw
		// NullPointerException.
		if(settings.containsKey(attestId)) {
			return settings.get(attestId);
		}
		return null;
	}
	
	/**
	 * 返回相应的应用
	 * @param appId
	 * @return
	 */
	public AttestApplication loadApplicationByAppId(String appId) {
		if(applications.containsKey(appId)) {
			return applications.get(appId);
		}
		return null;
	}	
	
	/**
	 * 返回相应的场景
	 * @param appId
	 * @param sceneId
	 * @return
	 */
	public AttestScene loadSceneByAppSceneId(String appId, String sceneId) {
		// Null when either the application or the scene within it is not cached.
		if(applications.containsKey(appId) && applications.get(appId).getScenes().containsKey(sceneId)) {
			return applications.get(appId).getScenes().get(sceneId);
		}
		return null;
	}	
	
	public CasSaAttestService(final CasSaAttestApplicationRemote casSaAttestApplicationRemote,
			final CasSaAttestSettingRemote casSaAttestSettingRemote) {
		this.casSaAttestApplicationRemote = casSaAttestApplicationRemote;
		this.casSaAttestSettingRemote = casSaAttestSettingRemote;
	}
	
}
