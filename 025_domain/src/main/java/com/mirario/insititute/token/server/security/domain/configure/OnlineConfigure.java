/*
 * Activates the online package: its components are scanned, JPA entities come from its entity
 * package, and Spring Data repositories come from its repository package. Spring Data web support,
 * such as Pageable argument binding, is also enabled.
 */
package com.mirario.insititute.token.server.security.domain.configure;

import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.data.web.config.EnableSpringDataWebSupport;

@Configuration
@ComponentScan(basePackages = {"com.mirario.insititute.token.server.security.domain.online"})
@EntityScan(basePackages = {"com.mirario.insititute.token.server.security.domain.online.entity" })
@EnableJpaRepositories(basePackages = {"com.mirario.insititute.token.server.security.domain.online.repository" })
@EnableSpringDataWebSupport
public class OnlineConfigure {

}
