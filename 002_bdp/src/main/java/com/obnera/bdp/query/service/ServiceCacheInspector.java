/*
 * Owns the local cache directory and removes idle query sessions. The directory is created when
 * the class loads. startup launches a thread that, every 15 minutes, passes each expired session
 * by its query id to QueryHandler.executeRunnable, and then empties the directory on the caller's
 * thread. A session is cleared only once its last task has finished and it has been idle for at
 * least an hour.
 */
package com.obnera.bdp.query.service;

import com.obnera.bdp.common.util.FileUtil;
import com.obnera.bdp.query.common.QueryConstant;
import com.obnera.bdp.query.handle.AsyncQueryHandler;
import com.obnera.bdp.query.handle.QueryHandler;
import com.obnera.bdp.query.handle.QuerySession;
import com.obnera.bdp.query.model.SyncKeeper;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;

public class ServiceCacheInspector {
	
	private static final Logger log = Logger.getLogger(ServiceCacheInspector.class);
	
	public static final File localdir ;
	
	static{
		 try{	
		    localdir = new File(QueryConstant.cacheLocaldir);
	        // If creation fails, the RuntimeException makes class initialisation fail, so the
	        // class cannot be used at all.
	        if(!localdir.exists() && !localdir.mkdirs()){
	        	throw new Exception("创建目录失败："+localdir);
	        }  
		 }catch(Exception e){
			 log.error(e.getMessage(), e);
			 throw new RuntimeException(e);
		 }
	}
	
	public static void startup() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				while(true){
					try {
						// The sleep comes first, so the first check runs 15*60*1000 = 900,000 ms
						// after startup; an error in one pass is logged and the loop goes on.
						Thread.sleep(15*60*1000);
						List<QuerySession> expiredSessions = QuerySession.getExpiredSession();
						for (QuerySession expiredSession : expiredSessions) {
							String queryId = expiredSession.getQueryid();
							boolean removed = QueryHandler.executeRunnable(queryId, new InspectRunnable(expiredSession));
							if(removed)
							log.debug(queryId+"------>remove expired session");
						}
						log.debug("session size:"+QuerySession.size());
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
				}
			}
		}).start();
		File[] children = localdir.listFiles();
		for (File file : children) {
			FileUtil.delete(file);
		}
	}
	
	private static class InspectRunnable implements QueryHandler.ProcessRunnable<Boolean> {
		
		QuerySession session;
		
		InspectRunnable(QuerySession session){
			this.session = session;
		} 

		@Override
		public Boolean call(SyncKeeper.SyncLock lock) throws Exception {
			
			try {
				AsyncQueryHandler.waitLastTask(lock);
			} catch (Exception e) {
				log.warn(e.getMessage(), e);
			}
			// The limit is 1*60*60*1000 = 3,600,000 ms: a session last used 70 minutes ago is
			// cleared and true is returned, while one used 50 minutes ago is kept.
			if(System.currentTimeMillis() - session.getLasttime() >= 1*60*60*1000){
				QuerySession.clearSession(session.getQueryid());
				return true;
			}
			return false;
		}
		
	}

}
