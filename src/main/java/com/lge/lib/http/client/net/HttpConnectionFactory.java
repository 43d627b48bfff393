/*
 * Creates HttpConnection objects and keeps each in a concurrent map keyed by a unique alias, so
 * they can be cancelled one at a time, by alias prefix, or all together. A connection removes
 * itself through cleanUp when it disconnects or its request fails. The pool therefore holds only
 * connections that have not yet finished.
 */
package com.lge.lib.http.client.net;

import com.lge.lib.http.client.util.LibRestClientLog;

import java.util.concurrent.ConcurrentHashMap;

public class HttpConnectionFactory {
    private ConcurrentHashMap<String, HttpConnection> connectionPool = null;

    public HttpConnectionFactory() {
        // Initial map capacity: for example, 4 processors give 9.
        int initialCapacity = 2 * Runtime.getRuntime().availableProcessors() + 1;
        connectionPool = new ConcurrentHashMap<String, HttpConnection>(initialCapacity);
    }

    public HttpConnection newConnection() {
        return newConnection("DEFAULT" + System.nanoTime());
    }

    public synchronized HttpConnection newConnection(String alias) {
        // In the corner case, if DEFAULT alias has already exist in connectionPool,
        // get another alias until it does not exits.
        if (alias == null || alias.isEmpty()) {
            do {
                alias = "DEFAULT" + System.nanoTime();
            } while (connectionPool.containsKey(alias));
        } else {
            String baseAlias = alias;
            while (connectionPool.containsKey(alias)) {
                alias = baseAlias + System.nanoTime();
            }
        }

        LibRestClientLog.V("newConnection, alias = " + alias);

        HttpConnection conn = new HttpConnection(alias, this);
        connectionPool.put(alias, conn);

        LibRestClientLog.D("%s connection has been added, Pool size = %d", alias, connectionPool.size());
        return conn;
    }

    /**
     * Returns true once a pooled connection is found and disconnected; disconnect also removes it
     * from the pool through cleanUp.
     */
    public boolean cancel(String alias) {
        LibRestClientLog.V("Cancel,  alias = " + alias);
        if (alias == null) {
            LibRestClientLog.W("Fail to cancel, invalid alias = " + alias);
            return false;
        }

        HttpConnection conn = connectionPool.get(alias);
        if (conn == null) {
            LibRestClientLog.E("HttpConnection which has Given alias does not exist.");
            return false;
        }
        conn.disconnect();
        return true;
    }

    /**
     * Prefix "upload" cancels "upload" and any generated "upload…" aliases; an empty prefix
     * matches every alias.
     */
    public boolean cancelGroup(String prefix) {
        // Cancel all alias starting with {prefix};
        LibRestClientLog.V("CancelGroup,  prefix = " + prefix);
        if (prefix == null) {
            return false;
        }

        boolean result = false;
        for (String key : connectionPool.keySet()) {
            if (key.startsWith(prefix)) {
                HttpConnection conn = connectionPool.get(key);
                // The entry may have been removed since its key was read, hence the null check.
                if(conn != null) {
                    conn.disconnect();
                    result = true;
                }
            }
        }
        return result;
    }

    public boolean cancelAll() {
        LibRestClientLog.V("CancelAll");
        if (connectionPool.isEmpty()) {
            return true;
        }

        // ConcurrentHashMap iteration tolerates the removals that each disconnect makes through
        // cleanUp.
        for (String key : connectionPool.keySet()) {
            HttpConnection conn = connectionPool.get(key);
            if (conn != null) {
                conn.disconnect();                
            }
        }       
        // True when the pool ends up empty; a connection added during the loop makes it false.
        return connectionPool.isEmpty();
    }

    /**
     * Package-private hook that HttpConnection calls. An alias that is already gone is only
     * logged, so repeated calls just log.
     */
    void cleanUp(String alias) {
        LibRestClientLog.V("CleanUp,  alias = " + alias);
        if (alias == null) {
            LibRestClientLog.W("Fail to clean up, Invalid alias");
            return;
        }
        if (connectionPool.remove(alias) != null) {
            LibRestClientLog.V("CleanUp %s from conntionPool, PoolSize = %d", alias, connectionPool.size());
        } else {
            LibRestClientLog.D("Fail to cleanUp %s from connectionPool. %s has already removed.", alias, alias);
        }
    }    
}
