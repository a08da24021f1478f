/*
 * Repository contract for ABaseDomain entities with String ids, combining JpaRepository CRUD with
 * specification queries. Each build* helper reads one value from a parameter map and adds at most
 * one criteria predicate to the caller's list, skipping empty values, so an override of
 * convertToSpec can assemble filters from them. selectList, selectPageList and count pass the map
 * through convertToSpec and orderBy through convertToSort. insert, update and remove fill audit
 * fields and the current user from UserContext before save; remove only flags the row.
 */
package com.mirario.insititute.jobs.server.common.repository;

import com.mirario.insititute.jobs.server.common.domain.ABaseDomain;
import com.mirario.insititute.jobs.server.common.transmit.user.UserContext;
import com.mirario.insititute.jobs.server.common.utils.MapBeanUtils;
import com.mirario.insititute.jobs.server.common.utils.UUIDUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.persistence.EntityManager;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.commons.lang3.Validate;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.repository.NoRepositoryBean;
import org.springframework.util.StringUtils;

@NoRepositoryBean
public interface BaseJpaRepository<T extends ABaseDomain> extends JpaRepository<T, String>, JpaSpecificationExecutor<T> {

    /**
     * Implemented by ABaseJpaRepositoryImpl, which returns the EntityManager it was constructed
     * with, for queries beyond the Spring Data methods.
     */
    EntityManager getEM();

    /**
     * 自定义生成id
     *
     * @return
     */
    default String generateId() {
        // insert calls this only when the entity has no id; an implementing interface can override
        // it to change the id scheme.
        return UUIDUtils.create();
    }

    default void buildIn(Root<T> root, CriteriaBuilder criteriaBuilder, List<Predicate> predicates, Map<String, Object> mapBean, String valueKey,
                         String fieldKey) {
        // Both keys must be non-null and non-empty, otherwise Validate throws; this runs before
        // the null check on mapBean, so it applies even without a map.
        Validate.notEmpty(valueKey, "valueKey.is.empty");
        Validate.notEmpty(fieldKey, "fieldKey.is.empty");
        if (mapBean != null) {
            String[] ids = MapBeanUtils.getStringValues(mapBean, valueKey);
            // A missing key or an empty array adds nothing; otherwise every value joins one IN
            // predicate, e.g. values a and b give fieldKey IN (a, b).
            if (ids != null && ids.length > 0) {
                CriteriaBuilder.In<String> inString = criteriaBuilder.in(root.get(fieldKey));
                for (String id : ids) {
                    inString.value(id);
                }
                predicates.add(inString);
            }
        }
    }

    default void buildKeyword(Root<T> root, CriteriaBuilder criteriaBuilder, List<Predicate> predicates, Map<String, Object> mapBean, String valueKey,
                              String... fieldKeys) {
        // All fields share one search value: each buildLike call adds fieldKey LIKE %value% to a
        // local list, and the OR of that list is added as one predicate, so keyword abc with
        // fields name and code matches rows where either contains abc; with no fieldKeys the OR is
        // empty, which JPA defines as false.
        if (mapBean != null && !StringUtils.isEmpty(MapBeanUtils.getString(mapBean, valueKey))) {
            List<Predicate> predicatesKeyword = new ArrayList<Predicate>();
            for (String fieldKey : fieldKeys) {
                buildLike(root, criteriaBuilder, predicatesKeyword, mapBean, valueKey, fieldKey);
            }
            predicates.add(criteriaBuilder.or(predicatesKeyword.toArray(new Predicate[predicatesKeyword.size()])));
        }
    }

    default void buildEqualString(Root<T> root, CriteriaBuilder criteriaBuilder, List<Predicate> predicates, Map<String, Object> mapBean, String valueKey,
                                  String fieldKey) {
        // An empty or missing value adds no filter; otherwise an exact match on fieldKey.
        if (mapBean != null && !StringUtils.isEmpty(MapBeanUtils.getString(mapBean, valueKey))) {
            predicates.add(criteriaBuilder.equal(root.get(fieldKey), MapBeanUtils.getString(mapBean, valueKey)));
        }
    }

    default void buildBetweenString(Root<T> root, CriteriaBuilder criteriaBuilder, List<Predicate> predicates, Map<String, Object> mapBean, String startKey,
                                    String endKey, String fieldKey) {
        if (mapBean != null) {
            // Both dates give an inclusive BETWEEN; only a start gives greater-or-equal; only an
            // end gives less-or-equal; neither adds nothing.
            if (!StringUtils.isEmpty(MapBeanUtils.getDate(mapBean, startKey)) && !StringUtils.isEmpty(MapBeanUtils.getDate(mapBean, endKey))) {
                predicates.add(
                        criteriaBuilder.between(root.get(fieldKey), MapBeanUtils.getDate(mapBean, startKey), MapBeanUtils.getDate(mapBean, endKey)));
            } else if (!StringUtils.isEmpty(MapBeanUtils.getString(mapBean, startKey))) {
                predicates.add(
                        criteriaBuilder.greaterThanOrEqualTo(root.get(fieldKey), MapBeanUtils.getDate(mapBean, startKey)));
            } else if (!StringUtils.isEmpty(MapBeanUtils.getString(mapBean, endKey))) {
                predicates.add(
                        criteriaBuilder.lessThanOrEqualTo(root.get(fieldKey), MapBeanUtils.getDate(mapBean, endKey)));
            }
        }
    }

    default void buildNotEqualString(Root<T> root, CriteriaBuilder criteriaBuilder, List<Predicate> predicates, Map<String, Object> mapBean,
                                     String valueKey,
                                     String fieldKey) {
        // Same emptiness rule as buildEqualString, but keeps rows whose field differs from the
        // value.
        if (mapBean != null && !StringUtils.isEmpty(MapBeanUtils.getString(mapBean, valueKey))) {
            predicates.add(criteriaBuilder.notEqual(root.get(fieldKey), MapBeanUtils.getString(mapBean, valueKey)));
        }
    }

    default void buildEqualBoolean(Root<T> root, CriteriaBuilder criteriaBuilder, List<Predicate> predicates, Map<String, Object> mapBean, String valueKey,
                                   String fieldKey) {
        // Presence is checked on the string form, while the compared value comes from
        // MapBeanUtils.getBoolean, which decides what counts as true.
        if (mapBean != null && !StringUtils.isEmpty(MapBeanUtils.getString(mapBean, valueKey))) {
            predicates.add(criteriaBuilder.equal(root.get(fieldKey), MapBeanUtils.getBoolean(mapBean, valueKey)));
        }
    }

    default void buildLike(Root<T> root, CriteriaBuilder criteriaBuilder, List<Predicate> predicates, Map<String, Object> mapBean, String valueKey,
                           String fieldKey) {
        if (mapBean != null && !StringUtils.isEmpty(MapBeanUtils.getString(mapBean, valueKey))) {
            // The value is wrapped in % on both ends, so ab matches abc and cab; any % or _ inside
            // the value also act as wildcards.
            predicates.add(criteriaBuilder.like(root.get(fieldKey), "%" + MapBeanUtils.getString(mapBean, valueKey) + "%"));
        }
    }

    /**
     * 查询筛选特例
     *
     * @param mapBean
     * @return
     */
    default Specification<T> convertToSpec(Map<String, Object> mapBean) {
        // Returns null, which Spring Data treats as no filter, so find, page and count queries
        // cover all rows unless an implementation overrides this, for instance with the build*
        // helpers.
        return null;
    }

    /**
     * 排序条件特例
     *
     * @param orderBy
     * @return
     */
    default Sort convertToSort(Map<String, String> orderBy) {
        // null tells callers to query with no ordering.
        if (orderBy == null || orderBy.isEmpty()) {
            return null;
        }
        //查询排序
        List<Sort.Order> orders = new ArrayList<Sort.Order>();
        // Map iteration order sets sort priority, so a LinkedHashMap gives a predictable
        // multi-field order and a HashMap does not.
        for (String field : orderBy.keySet()) {
            String direction = orderBy.get(field);
            // fromString accepts asc or desc in any letter case and throws
            // IllegalArgumentException for any other value, including null.
            Sort.Order order = new Sort.Order(Sort.Direction.fromString(direction), field);
            orders.add(order);
        }
        return Sort.by(orders);
    }

    default List<T> selectList(Map<String, Object> mapBean, Map<String, String> orderBy) {
        //查询过滤
        Specification<T> spec = convertToSpec(mapBean);
        //查询排序
        Sort sort = convertToSort(orderBy);
        if (sort != null) {
            return this.findAll(spec, sort);
        } else {
            return this.findAll(spec);
        }
    }

    /**
     * 分页查询
     *
     * @param loadAll
     * @param pageIndex 起始页序号
     * @param pageSize  每页查询条数
     * @param mapBean   查询参数
     * @param orderBy   排序参数
     * @return
     */
    default Page<T> selectPageList(boolean loadAll, int pageIndex, int pageSize, Map<String, Object> mapBean, Map<String,
            String> orderBy) {
        //查询过滤
        Specification<T> spec = convertToSpec(mapBean);

        // pageIndex -1 is shorthand for loading everything, as loadAll true does.
        if (pageIndex == -1) {
            loadAll = true;
        }
        if (loadAll) {
            pageIndex = 0;
            // Everything lands in one page: page 0 holding up to Integer.MAX_VALUE rows. Pages are
            // zero-based, and PageRequest.of rejects a negative index or a size below one.
            pageSize = Integer.MAX_VALUE;
        }

        //查询排序
        Sort sort = convertToSort(orderBy);

        //分页参数：页码和条数
        PageRequest pageRequest = PageRequest.of(pageIndex, pageSize);
        // Rebuilt with the sort when ordering is given, keeping index and size.
        if (sort != null) {
            pageRequest = PageRequest.of(pageIndex, pageSize, sort);
        }

        return this.findAll(spec, pageRequest);
    }

    /**
     * 查询计数
     *
     * @param mapBean 查询参数
     * @return
     */
    default long count(Map<String, Object> mapBean) {
        //查询过滤
        Specification<T> spec = convertToSpec(mapBean);
        // Counts with the same filter that selectList and selectPageList would use for this map.
        return this.count(spec);
    }

    /**
     * 查询单个数据，不存在时返回null
     *
     * @param id
     * @return
     */
    default T selectById(String id) {
        T entity = null;
        try {
            Optional<T> entityOptional = this.findById(id);
            // Optional.get throws NoSuchElementException for an unknown id, and findById rejects a
            // null id with a runtime exception; both branches print the message to standard output
            // and the method returns null.
            entity = entityOptional.get();
        } catch (RuntimeException e) {
            System.out.println("RuntimeException:" + e.getMessage());
        } catch (Exception e) {
            System.out.println("Exception:" + e.getMessage());
        }
        return entity;
    }

    /**
     * 增加
     *
     * @param entity
     * @return
     */
    default T insert(T entity) {
        // Blank id, company and creator are filled, while values set by the caller are kept;
        // deleted and addTime are set on every call.
        if (entity.getId() == null || entity.getId().isEmpty()) {
            entity.setId(generateId());
        }
        if (entity.getCompanyId() == null || entity.getCompanyId().isEmpty()) {
            entity.setCompanyId("1");
        }
        entity.setDeleted(false);
        if (entity.getAddAccount() == null || entity.getAddAccount().isEmpty()) {
            entity.setAddAccount(UserContext.getUsername());
        }
        entity.setAddTime(Calendar.getInstance().getTime());
        return this.save(entity);
    }

    /**
     * 修改
     *
     * @param entity
     * @return
     */
    default T update(T entity) {
        // Only the edit fields are stamped before the whole entity is saved, so any other field
        // changed on it is written too.
        entity.setEditAccount(UserContext.getUsername());
        entity.setEditTime(Calendar.getInstance().getTime());
        return this.save(entity);
    }

    /**
     * 逻辑删除
     *
     * @param entity
     * @return
     */
    default T remove(T entity) {
        // Soft delete: the row stays, flagged deleted with who and when; reads see it unless a
        // specification filters on deleted.
        entity.setDeleted(true);
        entity.setDeleteAccount(UserContext.getUsername());
        entity.setDeleteTime(Calendar.getInstance().getTime());
        return this.save(entity);
    }

    /**
     * 物理删除
     *
     * @param id
     */
    default void delete(String id) {
        // Physical removal by id, unlike remove, which only flags the row.
        this.deleteById(id);
    }

}
