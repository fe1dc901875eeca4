/*
 * Holds the result codes, two fixed field-name lists and two lookups that gather control messages
 * for tables. Each lookup walks every TableDomain, keeps those whose domain at the given
 * BizDomain's level is that same object, and fetches the latest CtlMsg for each table code.
 */
package com.obnera.bdp.query.ws.impl;

import com.obnera.bdp.common.control.BizDomain;
import com.obnera.bdp.common.control.CtlMsg;
import com.obnera.bdp.query.domain.Domain2;
import com.obnera.bdp.query.domain.TableDomain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WSConstant {

	/**
	 * Compared with SPResponse and P2PResponse getResult; any value other than 0 is logged as a
	 * failure by SMSServiceImpl.
	 */
	public static final int SUCCESS = 0;
	public static final int FAILED = 1;

	/**
	 * Both lists are filled once in the static block, and the getters return these same mutable
	 * lists, so a caller's change is seen by every later caller.
	 */
	private static final List<String> spFields = new ArrayList<String>();
	private static final List<String> p2pFields = new ArrayList<String>();
	
	static {
		spFields.addAll( Arrays.asList( new String[]{"sendTime",
	            "receiveTime",
	            "isSucc",
	            "smg_id",
	            "dest_id",
	            "command_type",
	            "sp_number",
	            "user_number",
	            "error_code"
	    }));
		
		p2pFields.addAll( Arrays.asList( new String[]{
				"sendTime",
	            "receiveTime",
	            "isSucc",
	            "smg_id",
	            "dest_id",
	            "command_type",
	            "mo_number",
	            "mt_number",
	            "error_code"
		}));
	}
	
	/**
	 * Compares by reference, so only the very object returned by getDomain matches. Tables with no
	 * latest CtlMsg are skipped, entries follow the order of TableDomain.values(), and the list is
	 * empty if nothing matches.
	 */
	public static List<CtlMsg> getSpTabmsgs(BizDomain domain) throws Exception{
		List<CtlMsg> tabLst = new ArrayList<CtlMsg>();
		CtlMsg tabMsg;
		for(TableDomain tabDomain : TableDomain.values()) {
			if( domain == tabDomain.getDomain(domain.level()) ) {
				tabMsg = CtlMsg.getLatestCtlMsg(tabDomain.table.getCode());
				if(tabMsg!=null) {
					tabLst.add(tabMsg);
				}
			}
		}
		return tabLst;
	}
	
	/**
	 * Same body as getSpTabmsgs, so both return equal lists for the same domain.
	 */
	public static List<CtlMsg> getP2pTabmsgs(BizDomain domain) throws Exception{
		List<CtlMsg> tabLst = new ArrayList<CtlMsg>();
		CtlMsg tabMsg;
		for(TableDomain tabDomain : TableDomain.values()) {
			if( domain == tabDomain.getDomain(domain.level()) ) {
				tabMsg = CtlMsg.getLatestCtlMsg(tabDomain.table.getCode());
				if(tabMsg!=null) {
					tabLst.add(tabMsg);
				}
			}
		}
		return tabLst;
	}
	
	/**
	 * @return the spFields
	 */
	@Deprecated
	public static List<String> getSpFields() {
		return spFields;
	}

	/**
	 * @return the p2pFields
	 */
	@Deprecated
	public static List<String> getP2pFields() {
		return p2pFields;
	}

	/**
	 * Prints the SP lookup for Domain2.SP_HW, and any exception from the lookup escapes main.
	 */
	public static void main(String[] args) throws Exception {
		System.out.println( getSpTabmsgs(Domain2.SP_HW) );
	}
}
