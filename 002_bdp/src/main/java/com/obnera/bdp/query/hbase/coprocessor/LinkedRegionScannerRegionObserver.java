/*
 * Region observer that puts LinkedRegionScannerImpl in place of the normal scanner for scans
 * carrying the INDEX_COPROCESSOR attribute, and leaves every other scan as it is. postScannerOpen
 * builds the linked scanner on the current region, closes the scanner HBase opened, and returns
 * the replacement. The other hooks only log or pass their input through; preGetOp turns the result
 * cells into KeyValues, hands them to preGet and copies them back.
 */
package com.obnera.bdp.query.hbase.coprocessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CoprocessorEnvironment;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.KeyValueUtil;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.coprocessor.BaseRegionObserver;
import org.apache.hadoop.hbase.coprocessor.ObserverContext;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.regionserver.InternalScanner;
import org.apache.hadoop.hbase.regionserver.RegionScanner;

/**
 * 基于联表处理方式的二级索引协处理器。
 */
public class LinkedRegionScannerRegionObserver extends BaseRegionObserver {
  public static final Log log = LogFactory.getLog(LinkedRegionScannerRegionObserver.class);

  @Override
  public void start(CoprocessorEnvironment coprocessorenvironment) throws IOException {
    log.info("^^^^^^^^^^^^^^^^^^start");
  }

  @Override
  public void stop(CoprocessorEnvironment coprocessorenvironment) throws IOException {
    log.info("^^^^^^^^^^^^^^^^^^stop");
  }

  @Override
  public void preOpen(ObserverContext<RegionCoprocessorEnvironment> e) throws IOException {
  }

  @Override
  public void preGetOp(final ObserverContext<RegionCoprocessorEnvironment> e, final Get get, final List<Cell> results)
          throws IOException {
    log.info("^^^^^^^^^^^^^^^^^^preGetOp");
    // A new list is built because preGet takes KeyValues; clearing and refilling results
    // afterwards keeps any changes preGet made visible to the caller.
    List<KeyValue> kvs = new ArrayList<>(results.size());
    for (Cell c : results) {
      kvs.add(KeyValueUtil.ensureKeyValue(c));
    }
    preGet(e, get, kvs);
    results.clear();
    results.addAll(kvs);
  }

  // ---------- Scan

  @Override
  public RegionScanner preScannerOpen(final ObserverContext<RegionCoprocessorEnvironment> c, final Scan scan,
                                      final RegionScanner s) throws IOException {
    log.info("^^^^^^^^^^^^^^^^^^preScannerOpen");
    return s;
  }

  @Override
  public RegionScanner postScannerOpen(final ObserverContext<RegionCoprocessorEnvironment> c, final Scan scan,
                                       final RegionScanner s) throws IOException {
    log.info("^^^^^^^^^^^^^^^^^^postScannerOpen:" + s.getClass());
    // Only whether the attribute is present matters, not its value.
    if (scan.getAttribute("INDEX_COPROCESSOR") == null) {
      // 普通scan
      return s;
    } else {
      // 采用link表进行scan
      RegionScanner linked = new LinkedRegionScannerImpl(scan, ((RegionCoprocessorEnvironment) c.getEnvironment()).getRegion());
      // The default scanner is no longer returned to HBase, so it is closed here to release its
      // resources.
      s.close();
      return linked;
    }
  }

  @Override
  public boolean preScannerNext(final ObserverContext<RegionCoprocessorEnvironment> e, final InternalScanner s,
                                final List<Result> results, final int limit, final boolean hasMore) throws IOException {
    // hasMore is returned unchanged and nothing is bypassed, so normal next processing carries on.
    return hasMore;
  }

  // --------------------------- close

  @Override
  public void preScannerClose(ObserverContext<RegionCoprocessorEnvironment> c, InternalScanner s) throws IOException {
    log.info("^^^^^^^^^^^^^^^^^^preScannerClose");
  }

}
