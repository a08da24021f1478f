/*
 * A lazily built singleton pool of LDAP directory contexts, configured from /openldap.properties
 * on the classpath. The constructor loads the properties, fills the JNDI environment and pool
 * limits, derives the root DNs, opens the initial connections, starts a refiller thread, and
 * creates any missing parent organizational units. getConnection hands out idle or new
 * connections, validating each one by age and by a search on root; close returns them to the idle
 * list or destroys them. All state is static, so every instance and the refiller thread share it.
 */
package com.mirario.insititute.jobs.server.jci.openldap;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.InitialDirContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LDAPConnectionPool {// 单例

    private static Log log = LogFactory.getLog(LDAPConnectionPool.class);

    /**
     * These limits are defaults; initEnvObject replaces each with its LDAPConnectionPool.*
     * property when that property is present.
     */
    private static int initidle = 10;// 初始化创建链接的个数

    private static int maxActive = 50;// 最大连接数

    private static int maxIdle = 8;// 最大存活链接数

    private static int minIdle = 2;// 最小存活链接数
    /**
     * Maximum connection age in milliseconds, measured from creation; validateIsAvailable rejects
     * anything older.
     */
    private static int minTimeout = 30000;// 连接有效时长

    private static int maxWait = 10000;// 获取连接最大等待时间

    /**
     * Counts connections handed out by getConnection and not yet closed; connections sitting in
     * the idle list are not counted.
     */
    private static int activedConnection = 0;

    private static LDAPConnectionPool lDAPConnectionPool = null;// 容器

    private static String root = "";

    private static String rootAccounts = "";
    private static String rootUsers = "";
    private static String rootGroups = "";
    private static String rootOrganizations = "";
    protected static Properties properties;

    // 空闲连接
    private static Vector<LDAPConnection> connections = new Vector<LDAPConnection>();

    // 域环境
    private static Hashtable<String, String> env = new Hashtable<String, String>();

    @SuppressWarnings("static-access")
    public LDAPConnectionPool() {

        this.initProperties("/openldap.properties");

        // This must follow initProperties because it reads properties. It also overwrites initidle
        // before the loop below uses it.
        this.initEnvObject();

        // Each OU value gets the root DN appended. For example, "ou=users" with root
        // "dc=example,dc=com" gives "ou=users,dc=example,dc=com". A missing key yields a "null,"
        // prefix.
        root = properties.getProperty("Push.OpenLDAPPushAdapter.root");

        rootAccounts = properties.getProperty("Push.OpenLDAPPushAdapter.rootOU.Accounts") + "," + root;
        rootUsers = properties.getProperty("Push.OpenLDAPPushAdapter.rootOU.Users") + "," + root;
        rootGroups = properties.getProperty("Push.OpenLDAPPushAdapter.rootOU.Groups") + "," + root;
        rootOrganizations = properties.getProperty("Push.OpenLDAPPushAdapter.rootOU.Organizations") + "," + root;



        try {
            // 初始化链接池
            for (int i = 0; i < initidle; i++) {

                // If opening a connection fails, the loop stops and keeps the connections already
                // opened. The refiller thread is then never started, because checkPoolSize is
                // called later in the same try.
                connections.add(new LDAPConnection(new Date(), new InitialDirContext(env)));
            }

            log.info("初始化Ldap连接池成功！");
            this.checkPoolSize();
        } catch (AuthenticationException e) {
            log.error("管理员认证失败！");

        } catch (Exception e) {
            log.error("初始化Ldap连接池失败：" + e.getMessage());

        }

        // 校验或者创建相应类型，每个type有自己存放的空间
        String[] userTypes = properties.getProperty("Push.OpenLDAPPushAdapter.usersOU.parentNodes").split(",");

        // Each comma-separated entry of usersOU.parentNodes names a rootOU key. For example,
        // "Users,Groups" checks rootOU.Users and rootOU.Groups under root. This runs even if pool
        // setup failed, since getConnection can open connections on its own.
        String parentName = "";
        for (String userType : userTypes) {
            parentName = properties.getProperty("Push.OpenLDAPPushAdapter.rootOU." + userType) + "," + root;

            checkParentExist(parentName, userType);
        }



    }

    /**
     * Builds the JNDI environment from the five connection properties, then sets each pool limit
     * from its property or keeps the field's default. For example, with no maxWait key, maxWait
     * stays 10000 ms. A non-numeric value throws NumberFormatException out of the constructor.
     */
    private static void initEnvObject() {
        String ldapInitalContextFactory = properties.getProperty("Push.OpenLDAPPushAdapter.ldapInitalContextFactory");
        String ldapProviderUrl = properties.getProperty("Push.OpenLDAPPushAdapter.ldapProviderUrl");
        String ldapSecurityAuthentication = properties
                .getProperty("Push.OpenLDAPPushAdapter.ldapSecurityAuthentication");
        String ldapSecurityPrincipal = properties.getProperty("Push.OpenLDAPPushAdapter.ldapSecurityPrincipal");
        String ldapSecurityCredentials = properties.getProperty("Push.OpenLDAPPushAdapter.ldapSecurityCredentials");

        env.put(Context.INITIAL_CONTEXT_FACTORY, ldapInitalContextFactory);
        env.put(Context.PROVIDER_URL, ldapProviderUrl);
        env.put(Context.SECURITY_AUTHENTICATION, ldapSecurityAuthentication);
        env.put(Context.SECURITY_PRINCIPAL, ldapSecurityPrincipal);
        env.put(Context.SECURITY_CREDENTIALS, ldapSecurityCredentials);

        initidle = Integer.valueOf((properties.getProperty("LDAPConnectionPool.initidle") == null
                ? String.valueOf(initidle) : properties.getProperty("LDAPConnectionPool.initidle")));
        maxActive = Integer.valueOf((properties.getProperty("LDAPConnectionPool.maxActive") == null
                ? String.valueOf(maxActive) : properties.getProperty("LDAPConnectionPool.maxActive")));
        maxIdle = Integer.valueOf((properties.getProperty("LDAPConnectionPool.maxIdle") == null
                ? String.valueOf(maxIdle) : properties.getProperty("LDAPConnectionPool.maxIdle")));
        minIdle = Integer.valueOf((properties.getProperty("LDAPConnectionPool.minIdle") == null
                ? String.valueOf(minIdle) : properties.getProperty("LDAPConnectionPool.minIdle")));
        minTimeout = Integer.valueOf((properties.getProperty("LDAPConnectionPool.minTimeout") == null
                ? String.valueOf(minTimeout) : properties.getProperty("LDAPConnectionPool.minTimeout")));
        maxWait = Integer.valueOf((properties.getProperty("LDAPConnectionPool.maxWait") == null
                ? String.valueOf(maxWait) : properties.getProperty("LDAPConnectionPool.maxWait")));
    }


    /**
     * A leading slash resolves the file from the classpath root. If the file is absent, only
     * "null" is printed and properties stays empty, so every later lookup returns null.
     */
    protected void initProperties(String fileName) {
        properties = new Properties();

        InputStream in = this.getClass().getResourceAsStream(fileName);

        if (in == null) {
            System.out.println("null");

        } else {
            try {
                properties.load(in);
            } catch (IOException e) {
                System.out.println(e.getMessage());
            }
        }

    }

    /**
     * A name counts as present when the search returns without throwing; a NamingException, such
     * as no such entry, means it is absent.
     */
    private Boolean exist(String name) {
        try {
            LDAPConnection con = getConnection();
            NamingEnumeration<?> en = con.getCtx().search(name, null);
            this.close(con);
            return en != null ? true : false;
        } catch (NamingException e) {

            return false;
        }
    }

    /**
     * Creates parentName as an organizationalUnit entry only when exist reports it missing. A
     * creation failure is logged and swallowed, so the other types are still checked.
     */
    private void checkParentExist(String parentName, String userType) {

        if (!exist(parentName)) {
            try {

                BasicAttributes attrs = new BasicAttributes();
                BasicAttribute objclassSet = new BasicAttribute("objectClass");
                objclassSet.add("organizationalUnit");
                attrs.put(objclassSet);

                LDAPConnection con = getConnection();
                con.getCtx().createSubcontext(parentName, attrs);
                this.close(con);
            } catch (NamingException e) {
                System.out.println("-----error new type----" + userType);
                e.printStackTrace();
                log.error("新增类型(OpenLDAP)失败！");
            }
        }

    }

    /**
     * Loops until it has a valid connection. It first takes the oldest idle connection; otherwise
     * it opens a new one while fewer than maxActive are out. When neither works, it retries at
     * once, relying on close or the refiller to add idle connections. After more than maxWait ms
     * (10000 by default), it throws RuntimeException. The method is synchronized, but close is
     * not, so returns can happen while a caller waits.
     */
    public synchronized LDAPConnection getConnection() {

        Date startTime = new Date();// 记录开始时间
        LDAPConnection con = null;

        while (null == con) {
            if (System.currentTimeMillis() - startTime.getTime() > maxWait) {// 连接超时处理

                throw new RuntimeException("获取连接超时");
            }

            if (connections.size() > 0) {
                con = connections.firstElement();
                connections.remove(con);
                activedConnection++;
            } else if (activedConnection < maxActive) {
                try {
                    con = new LDAPConnection(new Date(), new InitialDirContext(env));
                    activedConnection++;
                } catch (NamingException e) {
                    e.printStackTrace();
                }
            }

            // A connection that fails validation is closed and uncounted, so the next pass tries
            // again.
            if (null != con && !validateIsAvailable(con)) {
                con.destroy();
                con = null;
                activedConnection--;
            }

        }
        return con;
    }

    public static LDAPConnectionPool getInstance() {
        if (null == lDAPConnectionPool) {
            lDAPConnectionPool = new LDAPConnectionPool();
        }
        return lDAPConnectionPool;
    }

    public String getRootAccounts() {
        return rootAccounts;
    }

    public String getRootUsers() {
        return rootUsers;
    }

    public String getRootGroups() {
        return rootGroups;
    }

    public String getRootOrganizations() {
        return rootOrganizations;
    }

    public String getRoot() {
        return this.root;
    }

    /**
     * Starts a thread that never ends. Every 10 seconds it adds at most one connection while the
     * idle list is below minIdle. For example, with minIdle 2 and no idle connections, reaching
     * two takes about 20 s. Added connections are idle, so activedConnection is unchanged.
     */
    private static void checkPoolSize() throws InterruptedException {
        new Thread() {
            @Override
            public void run() {
                while (true) {
                    if (connections.size() < minIdle) {

                        try {
                            connections.add(new LDAPConnection(new Date(), new InitialDirContext(env)));
                        } catch (NamingException e) {
                            e.printStackTrace();
                        }

                    }
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Keeps the connection idle if it still validates or if fewer than maxIdle are idle; otherwise
     * it destroys it. An expired connection may therefore sit idle, and getConnection re-validates
     * it before handing it out. Each getConnection must be matched by exactly one close, or the
     * active count drifts.
     */
    public void close(LDAPConnection con) {
        if (validateIsAvailable(con) || connections.size() < maxIdle) {
            connections.add(con);
        } else {
            con.destroy();
        }
        activedConnection--;
    }

    /**
     * Rejects a connection older than minTimeout ms without any network call. For example, with
     * 30000, a connection created 31 s ago fails. Otherwise, the connection is usable when a
     * search on root succeeds. Age counts from creation, not last use, so connections are replaced
     * regularly.
     */
    private static boolean validateIsAvailable(LDAPConnection con) {
        if (System.currentTimeMillis() - con.getCreatedTime().getTime() > minTimeout) {
            return false;
        }

        try {
            NamingEnumeration<?> en = con.getCtx().search(root, null);
            return en != null ? true : false;
        } catch (NamingException e) {
            log.error("该ldap连接不可用！");
            return false;
        }
    }

}
