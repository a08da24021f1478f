/*
 * Wraps one organization or account in a one-element JSON array and sends it through
 * MulticasterRemote under a configured code. Organizations and accounts differ only in that code.
 * Exceptions are caught so callers just get a boolean.
 */
package com.mirario.insititute.jobs.server.dk.domain.service;

import com.alibaba.fastjson.JSONArray;
import com.mirario.insititute.jobs.server.dk.domain.remote.MulticasterRemote;
import com.mirario.insititute.jobs.server.dk.dto.AccountDTO;
import com.mirario.insititute.jobs.server.dk.dto.OrganizationDTO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class MulticasterService {
	
	@Autowired
	private MulticasterRemote multicasterRemote;
	
	/**
	 * The publish code tells the remote service which kind of record the array holds; each has a
	 * fallback when no property is set.
	 */
	@Value("${jobs.server.dk.multicaster.publisher.code.organization:sw1000}")
	private String codeOrganization = "sw1000";
	@Value("${jobs.server.dk.multicaster.publisher.code.account:sw1001}")
	private String codeAccount = "sw1001";

	/**
	 * Sends a single organization as a one-element array under the configured organization code;
	 * false on any failure.
	 */
	public boolean publishOrganization(OrganizationDTO organizationDto) {
		try {
			JSONArray publisher = new JSONArray();
			publisher.add(organizationDto);
			return multicasterRemote.publisher(codeOrganization, publisher);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Same as publishOrganization but uses the account code, so an account can be sent with no
	 * change on the remote side.
	 */
	public boolean publishAccount(AccountDTO accountDto) {
		try {
			JSONArray publisher = new JSONArray();
			publisher.add(accountDto);
			return multicasterRemote.publisher(codeAccount, publisher);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
