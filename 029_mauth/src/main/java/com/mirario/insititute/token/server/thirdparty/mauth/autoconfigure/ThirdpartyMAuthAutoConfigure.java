package com.mirario.insititute.token.server.thirdparty.mauth.autoconfigure;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * 自动化配置
 * 
 *
 */
@Configuration
//配置是否开启
@ConditionalOnProperty(name = "com.mirario.insititute.token.server.thirdparty.mauth.autoconfigure.enabled", havingValue = "true" , matchIfMissing = false)
//扫描包
@ComponentScan({"com.mirario.insititute.token.server.thirdparty.mauth"})
public class ThirdpartyMAuthAutoConfigure {
    
}
