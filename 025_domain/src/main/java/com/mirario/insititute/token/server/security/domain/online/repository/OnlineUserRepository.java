/*
 * Spring Data JPA repository for OnlineUser records, keyed by a String id, with lookups by
 * username, by idToken and by login time.
 */
package com.mirario.insititute.token.server.security.domain.online.repository;

import com.mirario.insititute.token.server.security.domain.online.entity.OnlineUser;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface OnlineUserRepository extends JpaRepository<OnlineUser, String> {

    /**
     * Only rows whose logoutTime is null match, so this query and the next list sessions still
     * open; each returns a list because more than one row can match.
     */
    @Query("select ou from OnlineUser ou where username=:username and logoutTime is null")
    public List<OnlineUser> selectListByUsername(@Param("username") String username);

    @Query("select ou from OnlineUser ou where idToken=:idToken and logoutTime is null")
    public List<OnlineUser> selectListByIdToken(@Param("idToken") String idToken);

    /**
     * Spring Data derives this query from the method name: username equals the argument and
     * loginTime is strictly later than the given date, with no filter on logoutTime.
     */
    public List<OnlineUser> findByUsernameAndLoginTimeAfter(String username, Date loginTime);

}
