/*
 * Holds the outcome of a P2P detail query: an integer status, an optional error text and the
 * matched records, which P2PXmlHelper.toResponseXml turns into XML. The nested P2PBill is a plain
 * bean of bill fields with getters and setters.
 */
package com.obnera.bdp.query.ws.impl;

import com.obnera.bdp.query.model.DataRecord;

import java.util.List;

/**
 * P2P服务响应结实
 *
 */
public class P2PResponse {
	public P2PResponse() {}

	/**
	 * SMSServiceImpl compares this with WSConstant.SUCCESS (0) and FAILED (1); a fresh instance
	 * holds 0, so it reads as success until set.
	 */
	private int result;				//响应状态 0-success,1-failed
	/**
	 * When non-null, toResponseXml writes only this text and returns, so rowList is ignored and no
	 * bills are written.
	 */
	private String errorDesc;		//错误信息
	/**
	 * Must be non-null whenever errorDesc is null, because toResponseXml iterates it without a
	 * check.
	 */
	private List<DataRecord> rowList;	//查询结果集
	
	public int getResult() {
		return result;
	}
	public void setResult(int result) {
		this.result = result;
	}
	public String getErrorDesc() {
		return errorDesc;
	}
	public void setErrorDesc(String errorDesc) {
		this.errorDesc = errorDesc;
	}
	public List<DataRecord> getRowList() {
		return rowList;
	}
	public void setRowList(List<DataRecord> rowList) {
		this.rowList = rowList;
	}

	/**
	 * P2P事单
	 *
	 */
	@SuppressWarnings("unused")
	public static class P2PBill{
		/**
		 * The fields from sendTime to command_type match the names in WSConstant's p2pFields list;
		 * origin is not in that list.
		 */
		private String origin; 			//来源源端
		private int sendTime;			//接入计费网关的时间
		private String receiveTime;		//收到响应时间
		private String isSucc;			//是否成功
		private String smg_id;			//计费网关id
		private String dest_id;			//目的id
		private String error_code;		//错误码
		private String mo_number;		//上行号码
		private String mt_number;		//下行号码
		private String command_type;	//指令类型
		
		public String getOrigin() {
			return origin;
		}
		public void setOrigin(String origin) {
			this.origin = origin;
		}
		public int getSendTime() {
			return sendTime;
		}
		public void setSendTime(int sendTime) {
			this.sendTime = sendTime;
		}
		public String getReceiveTime() {
			return receiveTime;
		}
		public void setReceiveTime(String receiveTime) {
			this.receiveTime = receiveTime;
		}
		public String getIsSucc() {
			return isSucc;
		}
		public void setIsSucc(String isSucc) {
			this.isSucc = isSucc;
		}
		public String getSmg_id() {
			return smg_id;
		}
		public void setSmg_id(String smg_id) {
			this.smg_id = smg_id;
		}
		public String getDest_id() {
			return dest_id;
		}
		public void setDest_id(String dest_id) {
			this.dest_id = dest_id;
		}
		public String getError_code() {
			return error_code;
		}
		public void setError_code(String error_code) {
			this.error_code = error_code;
		}
		public String getMo_number() {
			return mo_number;
		}
		public void setMo_number(String mo_number) {
			this.mo_number = mo_number;
		}
		public String getMt_number() {
			return mt_number;
		}
		public void setMt_number(String mt_number) {
			this.mt_number = mt_number;
		}
		public String getCommand_type() {
			return command_type;
		}
		public void setCommand_type(String command_type) {
			this.command_type = command_type;
		}
	}
	
}
