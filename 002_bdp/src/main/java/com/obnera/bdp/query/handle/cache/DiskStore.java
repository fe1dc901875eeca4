/*
 * Spills lists of records to files for one query and reads them back. Each write creates a new
 * file, named by a random UUID without hyphens, in a directory named after the query id under the
 * shared local directory. The file is returned for the caller to record on a cache unit. clear
 * deletes every unit's file and then the query directory.
 */
package com.obnera.bdp.query.handle.cache;

import com.obnera.bdp.common.control.BizDomain;
import com.obnera.bdp.common.control.DomainHelper;
import com.obnera.bdp.common.util.FileUtil;
import com.obnera.bdp.query.model.DataRecord;
import com.obnera.bdp.query.service.ServiceCacheInspector;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

public class DiskStore {
	
	private static final Logger log = Logger.getLogger(DiskStore.class);
	
	private static final File localdir;

	static {
		localdir = ServiceCacheInspector.localdir;
	}
	
	private String queryId;
	
	protected MetaCache meta;
	
	/**
	 * Set only by writeRecords, so while nothing has been written it stays null and clear skips
	 * the directory.
	 */
	private File queryDir;
	
	public DiskStore(MetaCache meta) {
		queryId = meta.queryId;
		this.meta = meta;
	}
	
	protected File writeRecords(List<DataRecord> records) throws Exception {
		queryDir = new File(localdir, queryId);
		queryDir.mkdirs();
		File file = new File(queryDir, UUID.randomUUID().toString().replace("-", ""));
		DataOutputStream output = null;
		try {
			output = new DataOutputStream(new BufferedOutputStream(
					new FileOutputStream(file)));
			// Layout: the record count, then for each record a domain flag, the domain code and
			// level when present, table code, version, byte length and the bytes. readFile must
			// read the fields in exactly this order.
			output.writeInt(records.size());
			for (DataRecord record : records) {
				BizDomain bizDomain = record.getDomain();
				if (bizDomain != null) {
					output.writeBoolean(true);
					output.writeUTF(bizDomain.getCode());
					output.writeInt(bizDomain.level());
				} else {
					output.writeBoolean(false);
				}
				// writeUTF needs non-null strings whose modified UTF-8 form fits in 65535 bytes,
				// or the write throws and leaves the file partial.
				output.writeUTF(record.getTabcode());
				output.writeUTF(record.getVersion());
				output.writeInt(record.getRecord().length);
				output.write(record.getRecord());
			}
		} 
		finally {
			if (output != null) {
				// Closing flushes the buffered stream, so the file is complete before it is
				// returned.
				output.close();
			}
		}
		log.debug(queryId + "------>file[" + file.getName() + "] write size:" + records.size());
		return file;
	}
	
	protected List<DataRecord> readFile(File file) throws Exception {
		DataInputStream input = null;
		try {
			input = new DataInputStream(new BufferedInputStream(
					new FileInputStream(file)));
			int recordSize = input.readInt();
			List<DataRecord> records = new ArrayList<DataRecord>(recordSize);
			for (int i = 0; i < recordSize; i++) {
				DataRecord record = new DataRecord();
				if (input.readBoolean()) {
					BizDomain bizDomain = DomainHelper.getDomain(input.readUTF(), 
							input.readInt());
					record.setDomain(bizDomain);
				}
				record.setTabcode(input.readUTF());
				record.setVersion(input.readUTF());
				int length = input.readInt();
				byte[] recordByt = new byte[length];
				// Reads length bytes one at a time; a truncated file ends in an EOFException.
				for (int n = 0; n < length; n++) {
					recordByt[n] = input.readByte();
				}
				record.setRecord(recordByt);
				records.add(record);
			}
			log.debug(queryId + "------>file[" + file.getName() + "] read size:" + records.size());
			return records;
		} 
		finally {
			if (input != null) {
				input.close();
			}
		}
	}
	
	protected void clear() {
		int error = 0;
		for (int index = 0; index < meta.sizeUnit(); index++) {
			MetaCache.CacheUnit<DataRecord> unit = meta.getUnit(index);
			try {
				File file = unit.getDiskFile();
				if (file != null && file.exists()) {
					file.delete();
				}
			} catch (Exception e) {
				// Only the first two failures are logged, while error is 0 and then 1; later ones
				// are counted without logging.
				if (error++ < 2) {
					log.warn(queryId + "------>delete disk:" + e.getMessage(), e);
				}
			}
		}
		if (queryDir != null && queryDir.exists()) {
			FileUtil.delete(queryDir);
		}
	}
	
}
