package com.obnera.bdp.query.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obnera.bdp.MiniHBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SMSService through a JAX-WS client, against the query service DataService starts in a JVM of its
 * own with the SMS configuration of src/test/resources/sms first on its classpath, on the SMS rows
 * of SmsRows in the mini HBase cluster of MiniHBase.
 */
public class SmsServiceTest {

	private static final File CONF = new File("target/test-classes/sms");

	private static Process service;
	private static SMSService port;
	private static String day;

	@BeforeClass
	public static void startService() throws Exception {
		Properties query = load("queryConf.properties");
		MiniHBase.start();
		// the test commonConf.properties (quorum of MiniHBase) under the cmConf.properties of CONF
		Files.copy(new File("target/test-classes/commonConf.properties").toPath(),
				new File(CONF, "commonConf.properties").toPath(), StandardCopyOption.REPLACE_EXISTING);

		// the rows are loaded and the service started with the configuration of CONF
		day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		List<String> command = new ArrayList<>();
		command.add(System.getProperty("java.home") + "/bin/java");
		command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		command.add("-cp");
		command.add(CONF.getAbsolutePath() + File.pathSeparator
				+ System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
		command.add(SmsRows.class.getName());
		command.add(day);
		command.add("service");
		service = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(new File("target/sms-service.log")).start();

		URL wsdl = new URL("http://" + query.getProperty("query.ws.address") + ":" + query.getProperty("query.ws.port") + "/smsQuery?wsdl");
		for (int i = 0; i < 240 && port == null && service.isAlive(); i++) {
			try {
				port = Service.create(wsdl, new QName("http://impl.ws.query.bdp.obnera.com/", "SMSService")).getPort(SMSService.class);
			} catch (Exception e) {
				Thread.sleep(500);
			}
		}
		assertTrue("service did not start, see target/sms-service.log", port != null);
	}

	@AfterClass
	public static void stopService() throws Exception {
		if (service != null) {
			service.destroy();
			service.waitFor();
		}
	}

	private static Properties load(String name) throws Exception {
		Properties properties = new Properties();
		InputStream in = new FileInputStream(new File(CONF, name));
		properties.load(in);
		in.close();
		return properties;
	}

	private static String request(String queryId, String spNumber, String userNumber, int pageLimit, int pageNum) {
		return "<?xml version=\"1.0\" encoding=\"gbk\"?><root><data>"
				+ "<queryId>" + queryId + "</queryId>"
				+ "<SPNumber>" + spNumber + "</SPNumber>"
				+ "<UserNumber>" + userNumber + "</UserNumber>"
				+ "<Firm></Firm>"
				+ "<startTime>" + day + " 00:00:00</startTime>"
				+ "<endTime>" + day + " 23:59:59</endTime>"
				+ "<pageLimit>" + pageLimit + "</pageLimit>"
				+ "<pageNum>" + pageNum + "</pageNum>"
				+ "</data></root>";
	}

	/** The bills of a successful reply. */
	@SuppressWarnings("unchecked")
	private static List<Element> bills(String reply, String list) throws Exception {
		Document document = DocumentHelper.parseText(reply);
		Element msdata = document.getRootElement().element("msdata");
		assertEquals(reply, "0", msdata.elementText("result"));
		return msdata.element(list).elements();
	}

	private static Set<String> sendTimes(List<Element> bills) {
		Set<String> times = new HashSet<>();
		for (Element bill : bills) {
			times.add(bill.elementText("SENDTIME"));
		}
		return times;
	}

	/**
	 * getSMSDetailsSP pages the four SP rows of the user (two SP tables in two domains) two by two
	 * under one queryId, the third page is empty; an SP number keeps that number's rows.
	 * getSMSDetailsPointToPoint finds the user as the sender and as the receiver.
	 */
	@Test
	public void billsOfTheUserPaged() throws Exception {
		String d = day.replace("-", "");
		List<Element> page1 = bills(port.getSPDetail(request("sp1", "", SmsRows.USER, 2, 1)), "psBillsList");
		List<Element> page2 = bills(port.getSPDetail(request("sp1", "", SmsRows.USER, 2, 2)), "psBillsList");
		assertEquals(2, page1.size());
		assertEquals(2, page2.size());
		assertEquals(0, bills(port.getSPDetail(request("sp1", "", SmsRows.USER, 2, 3)), "psBillsList").size());
		Set<String> times = sendTimes(page1);
		times.addAll(sendTimes(page2));
		assertEquals(new HashSet<>(Arrays.asList(d + "100001", d + "100002", d + "100003", d + "100005")), times);
		for (Element bill : page1) {
			if (bill.elementText("SENDTIME").equals(d + "100005")) {
				assertEquals("华为在信", bill.elementText("msgsource"));
				assertEquals(SmsRows.USER, bill.elementText("BILLINGSUBNO"));
			} else {
				assertEquals(SmsRows.USER, bill.elementText("USERNUMBER"));
			}
		}

		List<Element> sp = bills(port.getSPDetail(request("sp2", "1065800001", SmsRows.USER, 10, 1)), "psBillsList");
		assertEquals(new HashSet<>(Arrays.asList(d + "100001", d + "100003")), sendTimes(sp));

		List<Element> p2p = bills(port.getP2PDetail(request("p1", "", SmsRows.USER, 10, 1)), "pointBillsList");
		assertEquals(new HashSet<>(Arrays.asList(d + "100006", d + "100007")), sendTimes(p2p));
		assertEquals("19", p2p.get(0).elementText("logsource"));
	}

	/** A request without UserNumber, or with more than 10000 rows a page, is refused. */
	@Test
	public void missingUserOrPageTooLarge() throws Exception {
		for (String reply : new String[] { port.getSPDetail(request("e1", "", "", 10, 1)),
				port.getP2PDetail(request("e2", "", SmsRows.USER, 10001, 1)) }) {
			Element msdata = DocumentHelper.parseText(reply).getRootElement().element("msdata");
			assertEquals("1", msdata.elementText("result"));
			assertEquals("参数缺失或错误", msdata.elementText("errorDesc"));
		}
	}

	/**
	 * A request older than the 30 days the tables keep is refused, each time it is asked: the
	 * error is what the query answers, not the empty rows that follow it.
	 */
	@Test
	public void olderThanThirtyDaysRefusedEveryTime() throws Exception {
		for (int i = 0; i < 10; i++) {
			String reply = port.getSPDetail(request("old" + i, "", SmsRows.USER, 10, 1).replace(day, "2017-03-15"));
			Element msdata = DocumentHelper.parseText(reply).getRootElement().element("msdata");
			assertEquals(reply, "1", msdata.elementText("result"));
			assertEquals("请查询最近30天数据", msdata.elementText("errorDesc"));
		}
	}
}
