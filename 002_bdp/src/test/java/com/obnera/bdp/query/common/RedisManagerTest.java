/*
 * Writes one part file mixing a tab-separated line, a junk line, a short IMSI and a padded pair,
 * then runs RedisManager.main on the folder and reads the keys back. Deleting the keys first
 * clears anything left by a previous run, so each assert sees only this load.
 */
package com.obnera.bdp.query.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import redis.clients.jedis.Jedis;

/**
 * RedisManager main over a folder of IMSI<ws>PHONE files: both directions stored, F padding and a
 * leading 86 dropped, malformed lines skipped. Needs Redis on 127.0.0.1:6379 (.ci/run starts it).
 */
public class RedisManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void loadsPairsBothWaysAndSkipsMalformedLines() throws Exception {
		Jedis jedis = new Jedis("127.0.0.1", 6379);
		jedis.del("460991600000001", "13991600001", "460991600000002", "13991600002", "13991600009");
		Files.write(new File(tmp.getRoot(), "part-r-00000").toPath(), ("460991600000001\t13991600001\t3\t\n"
				+ "nonsense\n"
				+ "46099160000009 13991600009\n"
				+ "460991600000002FF 8613991600002F\n").getBytes(StandardCharsets.UTF_8));

		RedisManager.main(new String[] {tmp.getRoot().getPath()});

		assertEquals("13991600001", jedis.get("460991600000001"));
		assertEquals("460991600000001", jedis.get("13991600001"));
		// From 460991600000002FF and 8613991600002F: the trailing F padding and the leading 86 are
		// stripped before both keys are stored.
		assertEquals("13991600002", jedis.get("460991600000002"));
		assertEquals("460991600000002", jedis.get("13991600002"));
		// The IMSI 46099160000009 has 14 digits, so its line is skipped and no phone key is
		// written.
		assertNull(jedis.get("13991600009"));
		jedis.disconnect();
	}
}
