package com.obnera.bdp.query.handle;

import static org.junit.Assert.assertEquals;

import com.obnera.bdp.common.config.TableConfig;
import com.obnera.bdp.common.control.BizTable;
import com.obnera.bdp.common.control.ClusterConstant;
import com.obnera.bdp.common.control.CtlMsg;
import com.obnera.bdp.load.solr.SolrCollectionTask;
import com.obnera.bdp.query.call.Call;
import com.obnera.bdp.query.call.JsonParser;
import com.obnera.bdp.query.call.TaskType;
import com.obnera.bdp.query.coordination.MiddleController;
import com.obnera.bdp.query.model.DataRecord;
import com.obnera.bdp.query.model.ItemRange;
import com.obnera.bdp.query.model.TabQueryGroup;
import com.obnera.bdp.query.search.SearchCondition;
import com.obnera.bdp.query.solr.MiniSolrCloud;
import com.obnera.bdp.query.solr.SolrCondition;
import com.obnera.bdp.query.solr.SolrSearcher;
import com.obnera.bdp.query.ws.handle.WSQueryHandler;
import com.obnera.bdp.query.ws.impl.SPRequest;
import com.obnera.bdp.query.ws.impl.SPResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.apache.solr.client.solrj.impl.CloudSolrServer;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.cloud.SolrZkClient;
import org.junit.BeforeClass;
import org.junit.Test;

public class SolrQueryTest {

	/** CITY of table 50 and the SP number of 72 (stored as SPNUMBER) categorised, then the watchers started. */
	@BeforeClass
	public static void startSolr() throws Exception {
		MiniSolrCloud.start();
		SolrZkClient zk = new SolrZkClient(ClusterConstant.ZK_QUORUM, 30000);
		zk.makePath("/loadToHBase/solr/load/50/CITY", "fieldType=string".getBytes(), true);
		zk.makePath("/loadToHBase/solr/load/72/_row_", "alias=SPNUMBER".getBytes(), true);
		zk.close();
		MiddleController.init();
	}

	/**
	 * With CITY categorised under /loadToHBase/solr/load/50, a query on CITY picks the Solr step
	 * and returns the records of the matching documents of the day's COL2 collection, newest
	 * endtime_l first.
	 */
	@Test
	public void categorisedFieldQueryAnsweredFromSolr() throws Exception {
		CloudSolrServer cloud = collection("2016-11-15", "col2_50_2016-11-15");
		cloud.add(doc("1", "2016-11-15 11:10:00", "10314"));
		cloud.add(doc("2", "2016-11-15 11:20:00", "10318"));
		cloud.add(doc("3", "2016-11-15 11:30:00", "10999"));
		cloud.commit();
		cloud.shutdown();

		List<DataRecord> rows = search("2016-11-15", "QS1", 10, "10314,10318");
		assertEquals(2, rows.size());
		assertEquals("10318", rows.get(0).getRecordMap().get("CITY"));
		assertEquals("2016-11-15 11:10:00", rows.get(1).getRecordMap().get("STARTTIME"));
	}

	/**
	 * The SMS web service's query on an SP table with HBase off (72, SP_ZXHYWG_112 of the test
	 * config) falls back to Solr: the SP number is searched in today's COL2 collection of the
	 * table's level-2 domain (col2_1_), and only the record of that number comes back.
	 */
	@Test
	public void smsQueryOfTableWithoutHBaseAnsweredFromCol2() throws Exception {
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		CloudSolrServer cloud = collection(day, "col2_1_" + day);
		for (String sp : new String[] {"1065800007", "1065800008"}) {
			String time = day.replace("-", "") + "11000" + sp.charAt(9);
			String line = time + "|" + time + "|1|smg|dest|1|13900000000|" + sp + "|0";
			cloud.add(doc(sp, "1_72_1", line, new SimpleDateFormat("yyyyMMddHHmmss").parse(time), "SPNUMBER", sp));
		}
		cloud.commit();
		cloud.shutdown();

		SPRequest request = new SPRequest();
		request.setQueryId("sms-solr");
		request.setSpNumber("1065800007");
		request.setUserNumber("13900000000");
		request.setStartTime(day + " 00:00:00");
		request.setEndTime(day + " 23:59:59");
		request.setPageLimit(10);
		request.setPageNum(1);
		request.setTabArr(new String[] {"72"});
		SPResponse response = WSQueryHandler.handleQuery(request);
		assertEquals(0, response.getResult());
		assertEquals(1, response.getRowList().size());
		assertEquals("1065800007", response.getRowList().get(0).getRecordMap().get("SPNUMBER"));
	}

	/**
	 * Documents without the record line give no record, so a page of datanum+1 documents can leave
	 * the limit unfilled; the next page starts after the documents read, and no record comes twice.
	 */
	@Test
	public void nextPageStartsAfterDocumentsRead() throws Exception {
		CloudSolrServer cloud = collection("2016-11-16", "col2_50_2016-11-16");
		for (int m = 1; m <= 5; m++) {
			String time = "2016-11-16 11:4" + m + ":00";
			cloud.add(m == 3 || m == 4 ? doc("n" + m, "50_50_1", null, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time),
					"CITY", "10500") : doc("d" + m, time, "10500"));
		}
		cloud.commit();
		cloud.shutdown();

		List<String> times = new ArrayList<String>();
		for (DataRecord row : search("2016-11-16", "QS2", 3, "10500")) {
			times.add(row.getRecordMap().get("STARTTIME").substring(11));
		}
		assertEquals(Arrays.asList("11:45:00", "11:42:00", "11:41:00"), times);
	}

	/** Creates the day's collections and opens the named one once it is active. */
	private static CloudSolrServer collection(String day, String name) throws Exception {
		SolrCollectionTask.main(new String[] {day});
		CloudSolrServer cloud = new CloudSolrServer(ClusterConstant.ZK_QUORUM + "/solr");
		cloud.setDefaultCollection(name);
		MiniSolrCloud.awaitActive(cloud, name);
		return cloud;
	}

	/** A socket query on CITY of table 50, 11:00 to 12:00 of the day, grouped as QuerySchema.SOLR does, through SolrSearcher. */
	private static List<DataRecord> search(String day, String queryId, int datanum, String cities) throws Exception {
		Call call = new JsonParser().parseCall(Command.MSG_QUERY, "{\"moduleid\":\"2304\",\"queryid\":\"" + queryId + "\","
				+ "\"tasktype\":\"2\",\"datanum\":\"" + datanum + "\",\"table\":\"50\",\"fields\":\"city,uri\",\"condition\":["
				+ "{\"datatype\":0,\"field\":\"STARTTIME\",\"logic\":4,\"value\":\"" + day + " 11:00:00\"},"
				+ "{\"datatype\":0,\"field\":\"ENDTIME\",\"logic\":1,\"value\":\"" + day + " 12:00:00\"},"
				+ "{\"datatype\":1,\"field\":\"CITY\",\"logic\":7,\"value\":\"" + cities + "\"}]}");
		SearchCondition search = call.getSearchs().get(0);
		assertEquals(QuerySchema.SOLR, QuerySchema.getQuerySchema(call, search));

		// as QuerySchema.SOLR builds it, with the table itself as the group's domain
		CtlMsg ctlMsg = search.getTabmsgs().get(0);
		TabQueryGroup group = new TabQueryGroup();
		group.setTabGroupMsg(new ArrayList<CtlMsg>(search.getSolrFilterMap().keySet()));
		group.setTabDomain(BizTable.getTableByCode("50"));
		group.setTabGroupQuery(search.getSolrFilterMap().get(ctlMsg).getCondition());
		group.setConfigGroup(TableConfig.getTableConfig("50"));
		List<TabQueryGroup> groups = new ArrayList<TabQueryGroup>();
		groups.add(group);
		SolrCondition condition = new SolrCondition();
		condition.setSearchCondition(search);
		condition.setParam(call.getParam());
		condition.setItemRange(new ItemRange(0, datanum, datanum));
		condition.setTabQueryGroups(groups);

		return new SolrSearcher(condition, null).perform(
				new QuerySession("a", queryId, TaskType.XDR, false), 0).getRows();
	}

	private static SolrInputDocument doc(String id, String time, String city) throws Exception {
		String line = time + "|" + time + "|460001234567890|13800000000|" + city + "|4C20301|http://a";
		return doc(id, "50_50_1", line, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time), "CITY", city);
	}

	/** A document as the load side writes it: the record line in base64, the system fields and one categorised field. */
	private static SolrInputDocument doc(String id, String syscomplex, String line, Date endtime, String field, String value) throws Exception {
		SolrInputDocument doc = new SolrInputDocument();
		doc.addField("id", id);
		doc.addField("syscomplex_s", syscomplex);
		if (line != null) {
			doc.addField("tabcomplex_st", Base64.getEncoder().encodeToString(line.getBytes("UTF-8")));
		}
		doc.addField("endtime_l", endtime.getTime());
		doc.addField(field + "_s", value);
		return doc;
	}
}
