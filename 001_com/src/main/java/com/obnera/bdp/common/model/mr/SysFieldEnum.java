package com.obnera.bdp.common.model.mr;

import com.obnera.bdp.common.inputformat.hfile.HFileResult;
import com.obnera.bdp.common.inputformat.parquet.ParquetResult;

import java.util.HashSet;
import java.util.Set;

/**
 * Built-in row attributes, each constant reading its value from an HFile or Parquet row. TAB
 * returns the row's tab code from either row type. TIME and HOUR derive their value from the row
 * key bytes through the row version, and throw RuntimeException for Parquet rows.
 */
public enum SysFieldEnum{
	TAB{
		@Override
		public String getValue(HFileResult rowvalue) {
			return rowvalue.getTabCode();
		}
		
		@Override
		public String getValue(ParquetResult rowvalue) {
			return rowvalue.getTabCode();
		}
	},
	TIME{
		@Override
		public String getValue(HFileResult rowvalue) {
			return rowvalue.getRowVersion().getTime(rowvalue.getRow().get(), 
					rowvalue.getRow().getOffset());
		}
		
		@Override
		public String getValue(ParquetResult rowvalue) {
			throw new RuntimeException("Parquet不支持此系统字段");
		}
	},
	HOUR{
		@Override
		public String getValue(HFileResult rowvalue) {
			return rowvalue.getRowVersion().getHour(rowvalue.getRow().get(), 
					rowvalue.getRow().getOffset());
		}
		
		@Override
		public Set<String> getValueEnum() {
			Set<String> valueEnum = new HashSet<String>();
			for (int i = 0; i < 24; i++) {
				valueEnum.add(String.format("%02d", i));
			}
			return valueEnum;
		}
		
		@Override
		public String getValue(ParquetResult rowvalue) {
			throw new RuntimeException("Parquet不支持此系统字段");
		}
	};
	
	public abstract String getValue(HFileResult rowvalue);
	
	public abstract String getValue(ParquetResult rowvalue);
	
	public Set<String> getValueEnum(){
		// null means the constant has no fixed list of values; only HOUR overrides this.
		return null;
	}

}
