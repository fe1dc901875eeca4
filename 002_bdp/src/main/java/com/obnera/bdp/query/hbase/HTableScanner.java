/*
 * Gives one next() loop over two kinds of reads. A Scan is passed to the table's ResultScanner. An
 * index Get is followed row by row, because the complex column of each row holds the keys of the
 * rows that follow. The Get mode uses the attributes set by CelldataRowSchema.buildIndexScan for
 * the start row, the key position and the time range.
 */
package com.obnera.bdp.query.hbase;

import com.obnera.bdp.common.control.ClusterConstant;
import com.obnera.bdp.common.control.HRowVersion;
import com.obnera.bdp.common.control.TimeRange;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;

public class HTableScanner {

    private final static Log log = LogFactory.getLog(HTableScanner.class);

    private HTableInterface htable;

    private ResultScanner scanner;

    private byte[] nextRow;

    private int indexRowPosition;

    private HRowVersion rowVersion;

    private TimeRange timeRange;

    public HTableScanner(HTableInterface htable, Scan scan) throws Exception {
        this.htable = htable;
        this.scanner = htable.getScanner(scan);
    }

    public HTableScanner(HTableInterface htable, Get get, HRowSchema rowSchema) {
        this.htable = htable;
        this.nextRow = get.getRow();
        // INDEX_POSITION selects which of the keys stored in the complex column value to follow.
        this.indexRowPosition = Bytes.toInt(get.getAttribute("INDEX_POSITION"));
        this.rowVersion = rowSchema.getHRowVersion(nextRow);
        this.timeRange = new TimeRange(get.getAttribute("INDEX_STARTTIME"),
                get.getAttribute("INDEX_ENDTIME"));
    }

    public Result next() throws Exception {
        if (scanner != null) {
            return this.scanner.next();
        } else {
            // A null nextRow means the chain has already ended, so every further call returns
            // null.
            if (nextRow == null) {
                return null;
            }
            Get get;
            Result result;
            Cell cell;
            while (true) {
                get = new Get(nextRow);
                result = htable.get(get);
                if (result == null) {
                    log.warn("不存在记录：" + rowVersion.toString(nextRow));
                    return null;
                }

                cell = result.getColumnLatestCell(ClusterConstant.COMPLEX_FAMILY_BYTES,ClusterConstant.COMPLEX_COLUMN_BYTES);
                if(cell == null) {
                    log.warn("不存在索引列：" + rowVersion.toString(nextRow));
                    return null;
                }

                // Rows outside the time range are skipped. Only a row whose key falls within the
                // range is returned.
                if (rowVersion.between(nextRow, 0, timeRange)) {
                    break;
                }

                // Keys are packed at fixed width after one leading byte. For a key length of 20
                // and position 2, the next key is the 20 bytes starting at value offset 41.
                nextRow = Bytes.copy(cell.getValueArray(),
                        cell.getValueOffset() + rowVersion.length() * indexRowPosition + 1, rowVersion.length());
                // A next key whose first byte is -1 marks the end of the chain while skipping, so
                // null is returned at once.
                if (-1 == nextRow[0]) {
                    //region结束行
                    return null;
                }
            }

            nextRow = Bytes.copy(cell.getValueArray(),
                    cell.getValueOffset() + rowVersion.length() * indexRowPosition + 1, rowVersion.length());
            // Here the end marker is stored as a null nextRow, so this row is still returned and
            // the following call returns null.
            if (-1 == nextRow[0]) {
                nextRow = null;
            }
            return result;
        }
    }

    /**
     * Only the Scan mode holds a scanner to close. The table handle is not closed here.
     */
    public void close() {
        if(scanner != null) {
            scanner.close();
        }
    }
}
