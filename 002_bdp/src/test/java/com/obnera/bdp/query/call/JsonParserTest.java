/*
 * Checks that JsonParser.parseCall turns a socket query body into a Call. Task type, row limit,
 * table code, field list and time range come straight out of the JSON, and the remaining
 * conditions become Compare objects. The body is assembled from fixed pieces, so the second test
 * can drop only the STARTTIME condition and see the parse report it.
 */
package com.obnera.bdp.query.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.obnera.bdp.common.condition.Compare;
import com.obnera.bdp.query.handle.Command;
import com.obnera.bdp.query.search.SearchCondition;

import java.text.SimpleDateFormat;

import org.junit.Test;

public class JsonParserTest {

	/**
	 * STARTTIME with logic 4 becomes the search's start time rather than a compare: four
	 * conditions go in and only two come out as compares.
	 */
	private static final String START = "{\"datatype\":0,\"field\":\"STARTTIME\",\"logic\":4,\"value\":\"2016-11-15 11:00:00\"},";
	/**
	 * REST closes the condition array and the outer object, so body(REST) on its own is still
	 * complete JSON.
	 */
	private static final String REST = "{\"datatype\":0,\"field\":\"ENDTIME\",\"logic\":1,\"value\":\"2016-11-15 12:00:00\"},"
			+ "{\"datatype\":1,\"field\":\"CITY\",\"logic\":7,\"value\":\"10314,10318\"},"
			+ "{\"datatype\":1,\"field\":\"URI\",\"logic\":97,\"value\":\"http\"}]}";

	/**
	 * tasktype "2" is expected to map to TaskType.XDR and datanum "10" to a limit of 10; the field
	 * names come out upper-cased as CITY and URI.
	 */
	private static String body(String conditions) {
		return "{\"moduleid\":\"2304\",\"queryid\":\"Q1\",\"tasktype\":\"2\",\"datanum\":\"10\","
				+ "\"table\":\"50\",\"fields\":\"city,uri\",\"condition\":[" + conditions;
	}

	@Test
	public void parsesQueryBodyIntoCall() throws Exception {
		Call call = new JsonParser().parseCall(Command.MSG_QUERY, body(START + REST));
		assertNull(call.getException());
		assertEquals(TaskType.XDR, call.getParam().getTasktype());
		assertEquals(10, call.getParam().getLimit());

		SearchCondition search = call.getSearchs().get(0);
		assertEquals("50", search.getTabmsgs().get(0).tableCode);
		assertEquals("[CITY, URI]", search.getFieldnames().toString());
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		assertEquals("2016-11-15 11:00:00", format.format(search.getStarttime()));
		assertEquals("2016-11-15 12:00:00", format.format(search.getEndtime()));

		// the time bounds become the search's range; IN is an equal over the list, like gets a '*'
		assertEquals(2, search.getCondition().size());
		// Compares keep the body's order: CITY with logic 7 and the list 10314,10318 comes first
		// as an equal in the multiple scene.
		Compare city = (Compare) search.getCondition().get(0);
		assertEquals("CITY", city.left.getName());
		assertEquals(Compare.Logic.equal, city.getLogic());
		assertEquals(Compare.Scene.multiple, city.getScene());
		Compare uri = (Compare) search.getCondition().get(1);
		assertEquals(Compare.Logic.like, uri.getLogic());
		assertEquals("http*", uri.right.value);
	}

	@Test
	public void rejectsBodyWithoutStartTime() throws Exception {
		// Without STARTTIME the parser records the error on the Call instead of throwing, so the
		// test reads its message.
		Call call = new JsonParser().parseCall(Command.MSG_QUERY, body(REST));
		assertNotNull(call.getException());
		assertEquals("缺失时间范围条件", call.getException().getMessage());
	}
}
