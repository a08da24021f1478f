/*
 * Bundles five separately set parts (login modes, priority login, login page, version information
 * and environment) into one serializable object. Each part has a plain setter and getter with no
 * checks, so any part that was never set stays null, and callers must allow for that.
 */
package com.mirario.insititute.token.server.config.domain.entity.cas.sa;

import com.mirario.insititute.token.server.core.env.EnvConfig;
import com.mirario.insititute.token.server.core.version.VersionInfo;

import java.io.Serializable;

/**
 * <p>Title:登录配置对象</p>
 * <p>Description: 返回给前端的登录相关的配置，也为服务端各处组件提供配置支持</p>
 */
public class LoginConfig implements Serializable {
    /**
     * Kept fixed so a serialized form stays readable after compatible field changes; changing it
     * makes previously serialized instances fail to deserialize with an InvalidClassException.
     */
    private static final long serialVersionUID = -9135087382735221925L;

    /**
     * The parts are held by reference, so a getter returns the very instance passed to its setter,
     * and changes made through it show up here too.
     */
    private LoginModeConfig loginModeConfig;
    private PriorityLoginConfig priorityLoginConfig;
    private LoginPageConfig loginPageConfig;
    private VersionInfo versionInfo;
    private EnvConfig envConfig;


    public void setLoginModeConfig(LoginModeConfig loginModeConfig) {
        this.loginModeConfig = loginModeConfig;
    }

    public LoginModeConfig getLoginModeConfig() {
        return loginModeConfig;
    }

    public void setPriorityLoginConfig(PriorityLoginConfig priorityLoginConfig) {
        this.priorityLoginConfig = priorityLoginConfig;
    }

    public PriorityLoginConfig getPriorityLoginConfig() {
        return priorityLoginConfig;
    }

    public void setLoginPageConfig(LoginPageConfig loginPageConfig) {
        this.loginPageConfig = loginPageConfig;
    }

    public LoginPageConfig getLoginPageConfig() {
        return loginPageConfig;
    }

    public void setVersionInfo(VersionInfo versionInfo) {
        this.versionInfo = versionInfo;
    }

    public VersionInfo getVersionInfo() {
        return versionInfo;
    }

    public void setEnvConfig(EnvConfig envConfig) {
        this.envConfig = envConfig;
    }

    public EnvConfig getEnvConfig() {
        return envConfig;
    }

}
