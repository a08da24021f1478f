/*
 * Gives Spring Data JPA access to stored SecurityKey rows, looked up by their SecurityKeyId; all
 * CRUD methods come from JpaRepository, with no custom queries added.
 */
package com.mirario.insititute.token.server.security.domain.securitykey.repository;

import com.mirario.insititute.token.server.security.domain.securitykey.entity.SecurityKey;
import com.mirario.insititute.token.server.security.domain.securitykey.entity.SecurityKeyId;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface SecurityKeyRepository extends JpaRepository<SecurityKey, SecurityKeyId> {
}
