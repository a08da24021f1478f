/*
 * Base repository class that adds to Spring Data's SimpleJpaRepository the getEM accessor required
 * by BaseJpaRepository, giving that interface's default methods the EntityManager. Both
 * constructors pass their arguments to the matching superclass constructor and keep the
 * EntityManager in a field, so getEM can return the same instance the repository uses.
 */
package com.mirario.insititute.jobs.server.common.repository;

import com.mirario.insititute.jobs.server.common.domain.ABaseDomain;

import javax.persistence.EntityManager;
import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.support.JpaEntityInformation;
import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.data.repository.NoRepositoryBean;

@Transactional
@NoRepositoryBean
public class ABaseJpaRepositoryImpl<T extends ABaseDomain> extends SimpleJpaRepository<T, String> implements BaseJpaRepository<T> {

    private final EntityManager em;

    public ABaseJpaRepositoryImpl(Class<T> domainClass, EntityManager em) {
        super(domainClass, em);
        this.em = em;
    }

    public ABaseJpaRepositoryImpl(JpaEntityInformation<T, String> entityInformation, EntityManager em) {
        super(entityInformation, em);
        this.em = em;
    }

    @Override
    public EntityManager getEM() {
        return em;
    }
}
