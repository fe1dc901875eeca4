/*
 * Region scanner that follows a chain of linked rows in its own table instead of scanning the
 * region. It starts at the scan's start row, reads each row's latest complex-column cell with a
 * client Get, and takes the next row key from a slot in that cell's value chosen by the
 * INDEX_POSITION attribute. Rows that fail the version check against the
 * INDEX_STARTTIME/INDEX_ENDTIME range are skipped, and a next key whose first byte is 0xFF ends
 * the chain. Each nextRaw call adds at most one cell. The wrapped region scanner only answers
 * metadata, reseek and filter-done calls, and it is closed together with the table handle.
 */
package com.obnera.bdp.query.hbase.coprocessor;

import com.obnera.bdp.common.control.ClusterConstant;
import com.obnera.bdp.common.control.HRowVersion;
import com.obnera.bdp.common.control.TimeRange;
import com.obnera.bdp.common.control.HBaseSource;
import com.obnera.bdp.query.hbase.XdataRowSchema;

import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.KeyValueScanner;
import org.apache.hadoop.hbase.regionserver.RegionScanner;
import org.apache.hadoop.hbase.util.Bytes;

public class LinkedRegionScannerImpl implements RegionScanner {
  public static final Log log = LogFactory.getLog(LinkedRegionScannerImpl.class);


  @Override
  public HRegionInfo getRegionInfo() {
    // Region info comes from the region the scan was opened on, even though the chain's Gets go
    // through a client table and may read rows outside this region.
    return firstRegion.getRegionInfo();
  }


  /**
   * This is the scan's batch, passed as the limit by the next variants that take no limit; nextRaw
   * adds one cell whatever the limit.
   */
  private int batch;
  private HRegion firstRegion;
  private RegionScanner firstRegionScanner;
  /**
   * Zero-based slot in an index cell's value that holds the next row key; the constructor rejects
   * negative values.
   */
  private int indexRowPosition;
  private HTableInterface htable;
  /**
   * Key of the row the next nextRaw call will read; it starts at the scan's start row and advances
   * after each step.
   */
  private byte[] indexRow;
  private Filter filter;
  /**
   * The version layout is taken once from the start row; its length() is the width of every
   * row-key slot.
   */
  private HRowVersion rowVersion;
  private TimeRange timeRange;

  public LinkedRegionScannerImpl(Scan scan, List<KeyValueScanner> additionalScanners, HRegion region) throws IOException {
    this.batch = scan.getBatch();
    byte[] position = scan.getAttribute("INDEX_POSITION");
    // Fewer than four bytes cannot hold an int, so the scan fails at once and the client does not
    // retry it.
    if (position == null || position.length < Bytes.SIZEOF_INT) {
      throw new DoNotRetryIOException("INDEX_POSITION attribute is missing or malformed");
    }
    this.indexRowPosition = Bytes.toInt(position);
    if (this.indexRowPosition < 0) {
      throw new DoNotRetryIOException("INDEX_POSITION must not be negative: " + this.indexRowPosition);
    }
    this.firstRegion = region;
    // A normal region scanner is still opened so the delegating RegionScanner methods have
    // something to answer from.
    this.firstRegionScanner = firstRegion.getScanner(scan);
    this.indexRow = scan.getStartRow();

    // 二级索引的Hbase
    String htableName = this.firstRegion.getRegionInfo().getTable().getNameAsString();
    // Client handle to this region's own table, used for the Gets that walk the chain; close()
    // releases it.
    this.htable = HBaseSource.getHConnection().getTable(htableName);

    this.filter = scan.getFilter();
    this.rowVersion = XdataRowSchema.getInstance().getHRowVersion(indexRow);
    this.timeRange = new TimeRange(scan.getAttribute("INDEX_STARTTIME"),
            scan.getAttribute("INDEX_ENDTIME"));
  }

  public LinkedRegionScannerImpl(Scan scan, HRegion region) throws IOException {
    this(scan, null, region);
  }


  @Override
  public long getMaxResultSize() {
    return firstRegionScanner.getMaxResultSize();
  }

  @Override
  public long getMvccReadPoint() {
    return firstRegionScanner.getMvccReadPoint();
  }

  @Override
  public boolean next(List<Cell> outResults) throws IOException {
    return next(outResults, batch);
  }

  @Override
  public synchronized boolean next(List<Cell> outResults, int limit) throws IOException {
    return nextRaw(outResults, limit);
  }

  @Override
  public boolean nextRaw(List<Cell> outResults) throws IOException {
    return nextRaw(outResults, batch);
  }

  /**
   * 实现要scan的索引表的索引的遍历，每次返回一个满足时间范围的索引行.
   */
  @Override
  public boolean nextRaw(List<Cell> outResults, int limit) throws IOException {
    Cell cell;
    while (true) {
      // --------------------------- 索引表执行逻辑
      Get get = new Get(indexRow);
      // Each step is a separate client Get, not a read through the region scanner.
      Result result = htable.get(get);
      if (result == null) {
        log.warn("不存在记录：" + indexRow);
        return false;
      }

      // Only the newest version of the complex column is used, and a row without that column ends
      // the scan.
      cell = result.getColumnLatestCell(ClusterConstant.COMPLEX_FAMILY_BYTES,
              ClusterConstant.COMPLEX_COLUMN_BYTES);
      if (cell == null) {
        return false;
      }

      // --------------------------- 过滤
      boolean isSatisfied = rowVersion.between(indexRow, 0, timeRange);
      if (!isSatisfied) {
        // A rejected row is skipped by following its link, so the loop runs until a row matches or
        // the end marker appears.
        indexRow = nextIndexRow(cell);
        if ((byte) -1 == indexRow[0]) {
          return false;
        }
      } else {
        break;
      }
    }

    // --------------------------- 封装结果集
    outResults.add(cell);
    // The next key is fetched early so the return value can say whether more rows follow; a false
    // return still delivers the cell just added.
    indexRow = nextIndexRow(cell);
    if ((byte) -1 == indexRow[0]) {
      return false;
    }
    return true;
  }

  private byte[] nextIndexRow(Cell cell) throws IOException {
    int length = rowVersion.length();
    // The value has one leading byte followed by slots of length bytes each; for example, length
    // 10 and position 2 read value bytes 21 to 30. The offset is a long so a large position cannot
    // overflow int before the bound check.
    long offset = (long) length * indexRowPosition + 1;
    // A slot that runs past the end of the value fails the scan without retry instead of copying
    // out of bounds.
    if (length < 0 || offset + length > cell.getValueLength()) {
      throw new DoNotRetryIOException("INDEX_POSITION " + indexRowPosition + " exceeds index cell value");
    }
    return Bytes.copy(cell.getValueArray(), cell.getValueOffset() + (int) offset, length);
  }

  @Override
  public synchronized boolean isFilterDone() throws IOException {
    return firstRegionScanner.isFilterDone();
  }

  @Override
  public synchronized void close() throws IOException {
    try {
      // The finally closes the table handle even when closing the region scanner throws.
      firstRegionScanner.close();
    } finally {
      this.htable.close();
    }

  }

  @Override
  public synchronized boolean reseek(byte[] row) throws IOException {
    return firstRegionScanner.reseek(row);
  }

}
