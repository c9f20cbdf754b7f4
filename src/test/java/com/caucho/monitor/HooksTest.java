/*
 * Builds a hooks.conf under a temporary root out of hook records, runs
 * MonitorHook.checkMonitorAsync on that root, and reads the rewritten file back with XPath to
 * check each hook's state. hook() only appends one <hook> element to a shared StringBuilder, so
 * every hook() call must come before run(), which closes the root element and writes the file. The
 * first test checks the order in which synchronous hooks are applied, their effect on files and
 * the recorded completion and failure fields. The second polls until an asynchronous hook is
 * marked complete.
 */
package com.caucho.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.SAXParseException;

public class HooksTest {

	/**
	 * Given as oriMd5 to the UPDATE and DELETE hooks below; "bad" reuses MD5_OLD on a file whose
	 * content differs.
	 */
	private static final String MD5_OLD = "149603e6c03516362a8da23f624db945";
	private static final String MD5_GONE = "50c1f58be7f5e47e0f53d64c094783c2";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit makes a new instance for each test, so each test starts again from "<hooks>\n".
	 */
	private final StringBuilder hooks = new StringBuilder("<hooks>\n");

	/**
	 * Values go into the XML unescaped, so paths and uuids must not hold quotes, < or &. updateKey
	 * becomes "k-" plus the uuid, the fail fields and completeTime start at false or 0, and a null
	 * update File is written as "null".
	 */
	private void hook(String uuid, String action, long createTime, File ori, File update, String oriMd5,
			boolean async, boolean complete) {
		hooks.append("<hook oriPath=\"" + ori + "\" updateKey=\"k-" + uuid + "\" action=\"" + action + "\">")
				.append("<uuid>" + uuid + "</uuid><updatePath>" + update + "</updatePath>")
				.append("<createTime>" + createTime + "</createTime><oriMd5>" + oriMd5 + "</oriMd5>")
				.append("<async>" + async + "</async><updateDesc>fix " + uuid + "</updateDesc>")
				.append("<isComplete>" + complete + "</isComplete><completeTime>0</completeTime>")
				.append("<isFail>false</isFail><failTime>0</failTime><failType>0</failType><failDesc></failDesc>")
				.append("</hook>\n");
	}

	private File hookConf() {
		return new File(tmp.getRoot(), "hook/hooks.conf");
	}

	private void run() throws Exception {
		// field() reads hook/hooks.conf back from the same root.
		FileUtils.writeStringToFile(hookConf(), hooks + "</hooks>\n", StandardCharsets.UTF_8);
		MonitorHook.checkMonitorAsync(tmp.getRoot().getAbsolutePath(), true);
	}

	private String field(String uuid, String name) throws Exception {
		// Parses the file again on every call, so it sees what the hook code wrote last; it
		// returns "" when no hook has this uuid, and the uuid must not contain a single quote.
		return XPathFactory.newInstance().newXPath().evaluate("/hooks/hook[uuid='" + uuid + "']/" + name,
				DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(hookConf()));
	}

	private File file(String path, String content) throws Exception {
		File f = new File(tmp.getRoot(), path);
		// With null content only the path is made, for targets that must not exist before the
		// hooks run.
		if (content != null)
			FileUtils.writeStringToFile(f, content, StandardCharsets.UTF_8);
		return f;
	}

	private String read(File f) throws Exception {
		return FileUtils.readFileToString(f, StandardCharsets.UTF_8);
	}

	@Test
	public void syncHooksAreAppliedInCreateTimeOrderAndSaved() throws Exception {
		File b = file("app/b.txt", null);
		// listed first, but created after the ADD that gives b.txt the content it expects
		hook("upd", "UPDATE", 2, b, file("upd/b.txt", "new"), MD5_OLD, false, false);
		hook("add", "ADD", 1, b, file("upd/b0.txt", "old"), "0", false, false);
		File dir = file("app/static", null);
		file("upd/static/x.js", "js");
		hook("dir", "ADD", 3, dir, new File(tmp.getRoot(), "upd/static"), "0", false, false);
		File gone = file("app/gone.txt", "gone");
		hook("del", "DELETE", 4, gone, null, MD5_GONE, false, false);
		File kept = file("app/kept.txt", "kept");
		// Its content does not match MD5_OLD, so this UPDATE is expected to fail with failType 1
		// and leave kept.txt as "kept".
		hook("bad", "UPDATE", 5, kept, file("upd/kept.txt", "other"), MD5_OLD, false, false);
		// Neither file exists; this hook is expected to fail with failType 2.
		hook("nocopy", "UPDATE", 6, file("app/none.txt", null), file("upd/none.txt", null), "0", false, false);
		// Already complete, so it is expected to be skipped: completeTime stays 0 and kept.txt is
		// not overwritten.
		hook("done", "UPDATE", 7, kept, file("upd/kept2.txt", "other"), "0", false, true);

		run();

		assertEquals("new", read(b));
		assertEquals("js", read(new File(dir, "x.js")));
		assertFalse(gone.exists());
		assertEquals("kept", read(kept));
		for (String uuid : new String[] { "upd", "add", "dir", "del" }) {
			assertEquals(uuid, "true", field(uuid, "isComplete"));
			// A nonzero completeTime shows the time was set, and the updateDesc check shows the
			// rewrite keeps the other fields.
			assertFalse(uuid, "0".equals(field(uuid, "completeTime")));
			assertEquals("fix " + uuid, field(uuid, "updateDesc"));
		}
		assertEquals("true", field("bad", "isFail"));
		assertEquals("1", field("bad", "failType"));
		assertEquals("oriFile md5 invalid", field("bad", "failDesc"));
		assertEquals("false", field("bad", "isComplete"));
		assertEquals("2", field("nocopy", "failType"));
		assertEquals("0", field("done", "completeTime"));
		assertEquals("false", field("done", "isFail"));
	}

	@Test
	public void asyncHookIsAppliedOnItsOwnThread() throws Exception {
		File c = file("app/c.txt", null);
		// Async is true, so run() may return before c.txt is written.
		hook("async", "ADD", 1, c, file("upd/c.txt", "new"), "0", true, false);

		run();

		// Polls up to 100 times, 100 ms apart, which is about 10 seconds.
		for (int i = 0; i < 100; i++) {
			try {
				if ("true".equals(field("async", "isComplete")))
					break;
			} catch (SAXParseException e) {
				// read while the hook thread rewrites hooks.conf
			}
			Thread.sleep(100);
		}
		assertEquals("true", field("async", "isComplete"));
		assertEquals("new", read(c));
	}
}
