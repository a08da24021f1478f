/*
 * Pairs a JNDI directory context with its creation time, which the pool uses to age out
 * connections. destroy closes the context and sets the timestamp to zero.
 */
package com.mirario.insititute.jobs.server.jci.openldap;

import java.util.Date;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

public class LDAPConnection {
	
	private Date createdTime;
	
	private DirContext ctx;
	
	public LDAPConnection(Date createdTime, DirContext connection) {
		this.createdTime = createdTime;
		this.ctx = connection;
	}
	public DirContext getCtx() {
		return ctx;
	}

	public void setConnection(DirContext ctx) {
		this.ctx = ctx;
	}

	public Date getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(Date createdTime) {
		this.createdTime = createdTime;
	}
	
	public void destroy()
	{
		try {
			ctx.close();
			
		} catch (NamingException e) {
			e.printStackTrace();
		}
		// With the time at zero, any later age check sees this connection as long expired.
		createdTime.setTime(0);
		
	}
	


}
