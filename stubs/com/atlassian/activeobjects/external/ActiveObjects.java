// Stand-in for the Active Objects plugin's service: hands each call on to the real AO EntityManager,
// a SQLException rethrown as ActiveObjectsException.
package com.atlassian.activeobjects.external;

import java.sql.SQLException;

import net.java.ao.ActiveObjectsException;
import net.java.ao.DBParam;
import net.java.ao.EntityManager;
import net.java.ao.Query;
import net.java.ao.RawEntity;

/**
 * A class over one EntityManager here, whereas Active Objects offers an interface.
 */
public class ActiveObjects {

    private final EntityManager entityManager;

    public ActiveObjects(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        return call(() -> entityManager.find(type, query));
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters) {
        return call(() -> entityManager.find(type, criteria, parameters));
    }

    public <K> int count(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
        return call(() -> entityManager.count(type, criteria, parameters));
    }

    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        return call(() -> entityManager.create(type, params));
    }

    public <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
        return call(() -> entityManager.deleteWithSQL(type, criteria, parameters));
    }

    private interface SqlCall<R> {
        R run() throws SQLException;
    }

    private static <R> R call(SqlCall<R> sqlCall) {
        try {
            return sqlCall.run();
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        }
    }
}
