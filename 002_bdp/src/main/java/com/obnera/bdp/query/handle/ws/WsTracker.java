/*
 * Implements the query tracker hooks by passing every call straight to one CacheTracker. Each
 * WsTracker creates its own CacheTracker, so any state kept between validate, beginon, complete,
 * exception and endoff stays inside that instance.
 */
package com.obnera.bdp.query.handle.ws;

import com.obnera.bdp.query.call.Call;
import com.obnera.bdp.query.handle.IQueryTracker;
import com.obnera.bdp.query.handle.cache.CacheTracker;

public class WsTracker implements IQueryTracker {

    private CacheTracker cacheTracker = new CacheTracker();

    @Override
    public boolean validate(Call call) throws Exception {
        return cacheTracker.validate(call);
    }

    @Override
    public void beginon(Call call) throws Exception {
        cacheTracker.beginon(call);
    }

    @Override
    public void complete(Call call) throws Exception {
        cacheTracker.complete(call);
    }

    @Override
    public void exception(Call call) throws Exception {
        cacheTracker.exception(call);
    }

    @Override
    public void endoff(Call call) throws Exception {
        cacheTracker.endoff(call);
    }
}
