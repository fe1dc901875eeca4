/*
 * Caches one table handle per table name, taken from the shared connection of the HBaseSource in
 * the common control package. Each getInstance call returns a new pool, so handles are never
 * shared between pools.
 */
package com.obnera.bdp.query.hbase;

import com.obnera.bdp.common.control.HBaseSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.client.HTableInterface;

public class HTablePool {
    public static final Log log = LogFactory.getLog(HTablePool.class);
    
    private HTablePool() {}
    
    public static HTablePool getInstance() {
        return new HTablePool();
    }
    
    private Map<String, HTableInterface> htableMap = new HashMap<>();
    
    /**
     * Synchronized because the cache is a plain HashMap, which concurrent callers would corrupt.
     */
    public synchronized HTableInterface getHTable(String htableName) throws IOException {
    	HTableInterface htable = htableMap.get(htableName);
		if(htable == null) {
			htable = HBaseSource.getHConnection().getTable(htableName);
			htableMap.put(htableName, htable);
			log.debug("get htable:" + htableName);
		}
		return htable;
    }
    
    /**
     * Closes each cached table and logs any failure, so that one bad table does not stop the rest
     * from closing.
     */
    public synchronized void close() {
    	for(Map.Entry<String, HTableInterface> entry : htableMap.entrySet()) {
    		try {
				HTableInterface htable = entry.getValue();
				if(htable != null) {
					htable.close();
				}
			} catch (Exception e) {
				log.warn(e.getMessage(), e);
			}
    	}
    }

}
