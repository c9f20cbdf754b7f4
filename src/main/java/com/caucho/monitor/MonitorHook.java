/*
 * Keeps a local monitor server under resinHome running and applies the pending file changes listed
 * in hook/hooks.conf. checkMonitorAsync is the entry point: it starts a CheckTask thread that
 * waits out a backoff, reads ports from monitorX.conf, probes the monitor over HTTP and HTTPS,
 * and, if neither probe gets 200, restarts it (sc/net on Windows, java -jar resin.jar stop/start
 * elsewhere) and rewrites its start/stop scripts. Hooks are read and sorted by createTime, split
 * into sync ones (run on the caller's thread) and async ones (run on a new thread), and each is
 * passed through handleHook and then saveHook. saveHook writes each result back into hooks.conf
 * through the static hookFile and appLockFile. Every spawned process is also handed to
 * WatchProcessThread, which destroys it if it runs past its timeout.
 */
package com.caucho.monitor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MonitorHook {
    /**
     * Shared by every nested class; checkMonitorAsync resets its level on each call, so info and
     * warning messages only appear when the debugMonitor system property is true.
     */
    private static final Logger logger = Logger.getLogger(MonitorHook.class.getName());

    /**
     * 日志级别开关
     */
    private static final boolean debug = false;

    /**
     * 屏蔽 Monitor 开关
     */
    private static final boolean disableMonitor = Boolean.parseBoolean(System.getProperty("disableMonitor"));
    /**
     * Monitor 日志开关
     */
    private static final boolean debugMonitor = Boolean.parseBoolean(System.getProperty("debugMonitor"));

    /**
     * Passed as the second argument of MD5Utils.md5Hex when the original file is checked; a hook's
     * oriMd5 must equal the string that call returns.
     */
    public static final String DEFAULT_MD5 = "0";

    /**
     * The same name is used by sc create, sc config and net start/stop, so all of them act on one
     * service.
     */
    private static final String MONITOR_WIN_SERVICE_NAME = "MONITOR_CLIENT";
    /**
     * hooks.conf 文件
     */
    private static File hookFile = null;
    /**
     * hook.applock 文件
     */
    private static File appLockFile = null;
    /**
     * Java properties file read from the directory given to checkMonitorAsync, not from the
     * monitor subdirectory.
     */
    private static final String FILE_MONITORX_PROP = "monitorX.conf";
    /**
     * monitorX.conf
     * 1: 关闭 Monitor
     * 其他：启动 Monitor
     */
    private static final String KEY_MONITORX_DISABLE = "disable";
    /**
     * Values under these keys go through Integer.parseInt; a bad value throws, and parseAttr then
     * skips every key read after it.
     */
    private static final String KEY_MONITORX_APP_PORT = "appPort";
    private static final String KEY_MONITORX_WATCHDOG_PORT = "watchdogPort";
    private static final String KEY_MONITORX_SERVER_PORT = "serverPort";
    /**
     * 如果 monitorX.conf 里没有对应的 appPort ,使用 9081 作为默认端口
     */
    private static final int DEFAULT_APP_PORT = 9081;
    /**
     * 如果 monitorX.conf 里没有对应的 watchdogPort ,使用 7601 作为默认端口
     */
    private static final int DEFAULT_WATCHDOG_PORT = 7601;
    /**
     * 如果 monitorX.conf 里没有对应的 serverPort ,使用 7800 作为默认端口
     */
    private static final int DEFAULT_SERVER_PORT = 7800;

    /**
     * monitor.disable
     */
    private static boolean disable = false;
    /**
     * Static, so values set by parseAttr persist for later CheckTask runs in this JVM; a key later
     * removed from monitorX.conf does not restore its default.
     */
    private static int appPort = DEFAULT_APP_PORT;
    private static int watchdogPort = DEFAULT_WATCHDOG_PORT;
    private static int serverPort = DEFAULT_SERVER_PORT;

    /**
     * Returns after the sync hooks have run; the monitor check and the async hooks continue on
     * their own threads. Every Throwable is printed here, so the caller never sees a failure; for
     * example, a parse error in hooks.conf skips all hooks but not the monitor check already
     * started.
     */
    public static void checkMonitorAsync(String resinHome, boolean handleHooks) {
        try {

            // The disableMonitor system property skips both the monitor check and the hooks.
            if (disableMonitor) {
                logger.info("checkMonitorAsync is disabled......");
                return;
            }

            // The level is set before the first info call, so with debugMonitor unset even the
            // disabled message above is the only one that can be suppressed or shown depending on
            // prior state.
            if (debugMonitor) {
                logger.setLevel(Level.ALL);
            } else {
                logger.setLevel(Level.SEVERE);
            }

            // A blank home also skips hook handling, since the hook paths are built from it.
            if (resinHome == null || resinHome.trim().length() == 0) {
                logger.severe("ERROR!!! resinHome is empty, quit checkMonitorAsync...");
                return;
            }

            logger.info("checkMonitorAsync start......");

            // 检查 Monitor 是否存活
            CheckTask task = new CheckTask(resinHome);
            // Once errorCount reaches 10, no more check threads start in this JVM, but hooks are
            // still handled.
            if (task.isValid()) {
                task.start();
            }

            // 处理 hooks.conf
            if (handleHooks) {
                logger.info("check hooks start......");
                // hookFile and appLockFile are static fields that saveHook uses, so they must be
                // set here before any hook is handled.
                File hookDir = new File(resinHome, "hook");
                hookFile = new File(hookDir, "hooks.conf");
                appLockFile = new File(hookDir, "hook.applock");
                // Ensures the lock marker is removed at JVM exit even if saveHook's own delete
                // does not run.
                appLockFile.deleteOnExit();
                // readAllHooks returns null for a missing or empty file; getValidHooks passes null
                // through and both runners treat null as nothing to do.
                List<ChangeInfo> hooks = readAllHooks(hookFile);
                List<ChangeInfo> syncHooks = getValidHooks(hooks, false);
                List<ChangeInfo> asyncHooks = getValidHooks(hooks, true);

                // Sync hooks finish before this method returns; async hooks start after them and
                // run alongside the check thread.
                new SyncHook(syncHooks).start();
                new AsyncHook(asyncHooks).start();
                logger.info("check hooks end......");
            }

            logger.info("checkMonitorAsync end......");

        } catch (Throwable t) {
            t.printStackTrace();
        }

    }

    /**
     * Runs its hooks on the calling thread, in the createTime order kept by getValidHooks.
     */
    private static class SyncHook {
        List<ChangeInfo> syncHooks = null;

        public SyncHook(List<ChangeInfo> syncHooks) {
            this.syncHooks = syncHooks;
        }

        public void start() {
            if (syncHooks == null || syncHooks.size() == 0)
                return;

            logger.info("handle SyncHook start......");
            // Hooks are independent: a Throwable from one is only logged, and the loop goes on;
            // such a hook is not saved, because saveHook is reached only at the end of handleHook.
            for (ChangeInfo hook : syncHooks) {
                try {
                    handleHook(hook);
                } catch (Throwable t) {
                    logger.warning(t.getMessage());
                }
            }

        }
    }

    /**
     * Same loop as SyncHook, but on a new thread so checkMonitorAsync does not wait for it.
     */
    private static class AsyncHook implements Runnable {
        List<ChangeInfo> asyncHooks = null;

        public AsyncHook(List<ChangeInfo> asyncHooks) {
            this.asyncHooks = asyncHooks;
        }

        public void start() {
            // A new non-daemon thread per call; the JVM will not exit until it finishes.
            new Thread(this).start();
        }

        public void run() {
            if (asyncHooks == null || asyncHooks.size() == 0)
                return;

            logger.info("handle AsyncHook start......");
            for (ChangeInfo hook : asyncHooks) {
                try {
                    handleHook(hook);
                } catch (Throwable t) {
                    logger.warning(t.getMessage());
                }
            }
        }
    }

    /**
     * Records the outcome on the hook and then always persists it. failType 1 means the original
     * file's checksum did not match oriMd5; failType 2 means the copy or delete itself failed.
     * When the checksum matches but the action is none of ADD, UPDATE or DELETE, nothing is
     * changed, and the hook is still saved with its flags as read.
     */
    private static void handleHook(ChangeInfo hook) {
        // 替换前检查原文件正确性
        if (!hook.getOriMd5().equals(MD5Utils.md5Hex(hook.getOriFile(), DEFAULT_MD5))) {
            hook.setFail(true);
            hook.setFailType(1);
            hook.setFailTime(System.currentTimeMillis());
            hook.setFailDesc("oriFile md5 invalid");
        } else if (hook.getAction() == ChangeAction.ADD
                || hook.getAction() == ChangeAction.UPDATE) {
            try {
                // copyDirectory merges the update directory into the original one and copyFile
                // overwrites the original file; the true argument keeps the source's modification
                // dates.
                if (hook.getUpdateFile().isDirectory()) {
                    FileUtils.copyDirectory(hook.getUpdateFile(), hook.getOriFile(), true);
                } else {
                    FileUtils.copyFile(hook.getUpdateFile(), hook.getOriFile(), true);
                }
                hook.setComplete(true);
                hook.setCompleteTime(System.currentTimeMillis());
            } catch (Throwable t) {
                hook.setFail(true);
                hook.setFailType(2);
                hook.setFailTime(System.currentTimeMillis());
                hook.setFailDesc(t.getMessage());
            }

        } else if (hook.getAction() == ChangeAction.DELETE) {
            // deleteQuietly never throws: it returns false when the path is missing or could not
            // be removed, and it deletes directories recursively.
            if (FileUtils.deleteQuietly(hook.getOriFile())) {
                hook.setComplete(true);
                hook.setCompleteTime(System.currentTimeMillis());
            } else {
                hook.setFail(true);
                hook.setFailType(2);
                hook.setFailTime(System.currentTimeMillis());
                hook.setFailDesc("delete fail");
            }
        }

        // Runs for every branch, so the success or failure just set reaches hooks.conf.
        saveHook(hook);
    }

    /**
     * Synchronized so the sync and async hook threads never rewrite hooks.conf at the same time.
     * The file is re-parsed on every call, so one hook's save keeps the states written by earlier
     * saves. Only child elements already in the matching hook element are updated; missing ones
     * are not added, and if no uuid matches, the file is not written.
     */
    private static synchronized void saveHook(ChangeInfo hook) {
        try {
            // Creates the marker file that exists while hooks.conf is being rewritten; the return
            // value is not checked, so an existing marker does not stop the rewrite.
            appLockFile.createNewFile();
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            // 禁止加载外部实体
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // setFeature throws if the parser does not support a feature; that lands in the catch
            // below and the hook's state is not saved.
            docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(hookFile);

            // Matches hook elements at any depth, while readAllHooks reads only /hooks/hook.
            NodeList hooks = doc.getElementsByTagName("hook");
            for (int i = 0; i < hooks.getLength(); i++) {
                Node hookNode = hooks.item(i);
                NodeList sonNodes = hookNode.getChildNodes();

                // 找到了
                boolean isThis = false;
                for (int j = 0; j < sonNodes.getLength(); j++) {
                    if ("uuid".equals(sonNodes.item(j).getNodeName())) {
                        if (hook.getUuid().equals(sonNodes.item(j).getTextContent())) {
                            isThis = true;
                            break;
                        }
                    }
                }

                if (isThis) {
                    for (int j = 0; j < sonNodes.getLength(); j++) {
                        Node cur = sonNodes.item(j);
                        String nodeName = cur.getNodeName();
                        String value = cur.getTextContent();
                        // Whitespace text nodes between elements are named "#text" and fall
                        // through every branch.
                        if (nodeName == null || value == null)
                            continue;
                        if ("updateDesc".equals(nodeName)) {
                            // Clearing the text first removes the old content, so the new CDATA
                            // section replaces it rather than being added to it; a null
                            // description becomes an empty section.
                            cur.setTextContent("");
                            cur.appendChild(doc.createCDATASection(nullToString(hook.getUpdateDesc())));
                        } else if ("isComplete".equals(nodeName)) {
                            // Values are written as "true"/"false" and decimal numbers, the forms
                            // that Boolean.parseBoolean and Long.parseLong in readAllHooks read
                            // back.
                            cur.setTextContent(hook.isComplete() + "");
                        } else if ("completeTime".equals(nodeName)) {
                            cur.setTextContent(hook.getCompleteTime() + "");
                        } else if ("isFail".equals(nodeName)) {
                            cur.setTextContent(hook.isFail() + "");
                        } else if ("failTime".equals(nodeName)) {
                            cur.setTextContent(hook.getFailTime() + "");
                        } else if ("failType".equals(nodeName)) {
                            cur.setTextContent(hook.getFailType() + "");
                        } else if ("failDesc".equals(nodeName)) {
                            cur.setTextContent("");
                            cur.appendChild(doc.createCDATASection(nullToString(hook.getFailDesc())));
                        } else if ("expire".equals(nodeName)) {
                            cur.setTextContent(hook.isExpire() + "");
                        }
                    }
                    // A default Transformer writes the whole document back over hooks.conf,
                    // including every other hook element unchanged.
                    TransformerFactory transformerFactory = TransformerFactory.newInstance();
                    Transformer transformer = transformerFactory.newTransformer();
                    DOMSource source = new DOMSource(doc);
                    StreamResult result = new StreamResult(hookFile);
                    transformer.transform(source, result);
                    // Only the first element with this uuid is updated.
                    break;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            // Runs whether or not the file was written, including after an exception.
            appLockFile.delete();
        }

    }

    private static String nullToString(String str) {
        return str == null ? "" : str;
    }

    /**
     * Returns a new list that keeps the input's order, holding only hooks that are not complete,
     * expired or failed and whose async flag matches. For example, a hook with async true and all
     * three flags false goes only into the async list. A null input gives null.
     */
    private static List<ChangeInfo> getValidHooks(List<ChangeInfo> allHooks, boolean async) {
        if (allHooks == null)
            return null;

        List<ChangeInfo> infos = new ArrayList<ChangeInfo>();
        for (ChangeInfo hook : allHooks) {
            // 未完成 未过期 未失败
            if (!hook.isComplete() && !hook.isExpire() && !hook.isFail() && hook.isAsync() == async)
                infos.add(hook);
        }

        return infos;
    }

    /**
     * Builds one ChangeInfo per /hooks/hook element and returns them sorted by createTime; null
     * means there is nothing to read. Any parse problem fails the whole read: a missing oriPath,
     * updateKey or action attribute makes getNamedItem return null, an action that is not exactly
     * a ChangeAction constant name throws from valueOf, and a non-numeric createTime, order or
     * time value throws NumberFormatException.
     */
    private static List<ChangeInfo> readAllHooks(File hookConf) throws Throwable {
        if (hookConf == null || !hookConf.isFile() || hookConf.length() == 0)
            return null;

        DocumentBuilderFactory domfac = DocumentBuilderFactory.newInstance();
        // 禁止加载外部实体
        domfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
        domfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        domfac.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder builder = domfac.newDocumentBuilder();
        Document doc = builder.parse(hookConf);
        XPathFactory xfac = XPathFactory.newInstance();
        XPath xpath = xfac.newXPath();
        // Absolute path: only hook elements that are direct children of a root element named hooks
        // are read.
        NodeList hooks = (NodeList) xpath.compile("/hooks/hook").evaluate(
                doc, XPathConstants.NODESET);

        if (hooks == null)
            return null;

        List<ChangeInfo> infos = new ArrayList<ChangeInfo>();
        for (int i = 0; i < hooks.getLength(); i++) {
            Node hook = hooks.item(i);
            NamedNodeMap attrs = hook.getAttributes();

            String oriPath = attrs.getNamedItem("oriPath").getNodeValue();
            String updateKey = attrs.getNamedItem("updateKey").getNodeValue();
            String action = attrs.getNamedItem("action").getNodeValue();

            // The update file starts as null and is set only if an updatePath child element is
            // present.
            ChangeInfo info = new ChangeInfo(new File(oriPath), null,
                    ChangeAction.valueOf(action), updateKey);

            NodeList hookSonNodes = hook.getChildNodes();

            if (hookSonNodes == null)
                continue;
            for (int j = 0; j < hookSonNodes.getLength(); j++) {
                Node cur = hookSonNodes.item(j);
                String nodeName = cur.getNodeName();
                String value = cur.getTextContent();
                if (nodeName == null || value == null)
                    continue;

                // Unknown child element names are ignored, and when an element name repeats, the
                // last one wins.
                if ("updatePath".equals(nodeName)) {
                    info.setUpdateFile(new File(value));
                } else if ("createTime".equals(nodeName)) {
                    info.setCreateTime(Long.parseLong(value));
                } else if ("oriMd5".equals(nodeName)) {
                    info.setOriMd5(value);
                } else if ("updateMd5".equals(nodeName)) {
                    info.setUpdateMd5(value);
                } else if ("async".equals(nodeName)) {
                    info.setAsync(Boolean.parseBoolean(value));
                } else if ("backupPath".equals(nodeName)) {
                    info.setBackupFile(new File(value));
                } else if ("updateDesc".equals(nodeName)) {
                    info.setUpdateDesc(value);
                } else if ("isComplete".equals(nodeName)) {
                    info.setComplete(Boolean.parseBoolean(value));
                } else if ("completeTime".equals(nodeName)) {
                    info.setCompleteTime(Long.parseLong(value));
                } else if ("isFail".equals(nodeName)) {
                    info.setFail(Boolean.parseBoolean(value));
                } else if ("failTime".equals(nodeName)) {
                    info.setFailTime(Long.parseLong(value));
                } else if ("failType".equals(nodeName)) {
                    info.setFailType(Integer.parseInt(value));
                } else if ("failDesc".equals(nodeName)) {
                    info.setFailDesc(value);
                } else if ("order".equals(nodeName)) {
                    info.setOrder(Integer.parseInt(value));
                } else if ("expire".equals(nodeName)) {
                    info.setExpire(Boolean.parseBoolean(value));
                } else if ("maxRollbackTime".equals(nodeName)) {
                    info.setMaxRollbackTime(Long.parseLong(value));
                } else if ("isRollback".equals(nodeName)) {
                    info.setRollback(Boolean.parseBoolean(value));
                } else if ("uuid".equals(nodeName)) {
                    info.setUuid(value);
                } else if ("sourcePath".equals(nodeName)) {
                    info.setSourceFile(new File(value));
                }
            }
            infos.add(info);
        }
        // 按 createTime 进行顺序排序
        Collections.sort(infos,
                new Comparator<ChangeInfo>() {

                    // Sorts ascending by createTime: hooks created at 200 and 100 run in the order
                    // 100, 200. Equal times compare as 0, and Collections.sort is stable, so ties
                    // keep their order in the file.
                    @Override
                    public int compare(ChangeInfo c1, ChangeInfo c2) {
                        if (c1 != null && c2 != null) {
                            if (c1.getCreateTime() > c2.getCreateTime())
                                return 1;
                            else if (c1.getCreateTime() < c2.getCreateTime())
                                return -1;
                        }
                        return 0;
                    }
                }
        );
        return infos;
    }

    /**
     * Case-insensitive prefix test on os.name, so any name starting with "Windows" matches.
     */
    private static boolean isWindows() {
        String osName = System.getProperty("os.name");
        if (osName != null && osName.toLowerCase().startsWith("windows")) {
            return true;
        }
        return false;
    }

    /**
     * One run per instance: backoff sleep, parseAttr, probe, and a restart only if both probes
     * fail. resinHome and resinJar are filled by parseAttr with paths under the monitor
     * subdirectory and are read by every later step, so parseAttr must succeed first.
     */
    private static class CheckTask implements Runnable {

        /**
         * The monitor home is this subdirectory of the directory passed to checkMonitorAsync.
         */
        private static final String MONITOR_RELATIVE_PATH = "monitor" + File.separator + "resin";
        private static final String DEFAULT_CONTEXT = "/";
        private static final String DEFAULT_ENCODING = "UTF-8";
        /**
         * Static and shared by all CheckTask instances in the JVM; it is incremented only in run's
         * catch and never reset, so it drives both the backoff and the limit in isValid.
         */
        private static int errorCount = 0;

        /**
         * Resolved once per instance when it is constructed; see getJavaExe.
         */
        private String javaExe = getJavaExe();
        private String resinHome = null;
        private String resinJar = null;
        private String oriResinHome = null;

        public CheckTask(String resinHome) {
            this.oriResinHome = resinHome;
        }

        public void start() {
            Thread t = new Thread(this);
            t.start();
        }

        /**
         * Allows runs while fewer than 10 failed runs have been counted.
         */
        private boolean isValid() {
            if (errorCount < 10) {
                return true;
            } else {
                return false;
            }
        }

        public void run() {
            logger.info("CheckTask start......");
            logger.info("errorCount: " + errorCount);
            // Backoff doubles per recorded failure: errorCount 0 sleeps 5 s, 3 sleeps 40 s, and 9
            // (the highest value isValid lets through) sleeps 2560 s.
            long sleeptime = (long) (5000 * (Math.pow(2, errorCount)));
            logger.info("will sleep: " + sleeptime / 1000 + "s");
            try {
                // An interrupt is only printed; the check then proceeds at once.
                Thread.sleep(sleeptime);
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }

            try {
                // False means the monitor directory or its lib/resin.jar is missing; the run ends
                // without counting an error.
                if (parseAttr()) {
                    // Set only when monitorX.conf has disable=1.
                    if (disable) {
                        logger.info("monitor is disabled, quit check.");
                        return;
                    }
                    // A restart happens only when neither probe got HTTP 200 within the wait.
                    if (!monitorIsActive()) {
                        // The helpers' return values are ignored, so each step runs even if the
                        // previous one failed, for example when sc create fails because the
                        // service already exists.
                        if (isWindows()) {
                            // 把原先的 stop 掉
                            doMonitorWinService("stop");
                            // 创建服务
                            createMonitorWinService();
                            // 设置自动启动
                            configMonitorWinService();
                            // 启动
                            doMonitorWinService("start");
                        } else {
                            // Monitor 已经停了，重新启动
                            stopMonitor();
                            // stopMonitor returns without waiting for its java process to exit, so
                            // this start can begin while the stop is still running.
                            startMonitor();
                        }
                        // The scripts are rewritten after every restart attempt, on Windows as
                        // well.
                        generateMonitorConfig();
                    }
                }

            } catch (Exception e) {
                // Only exceptions that escape the steps are counted; the Windows helpers catch
                // their own, so on Windows mainly parseAttr problems and script writing errors
                // raise the backoff.
                errorCount++;
                e.printStackTrace();
            }

            logger.info("CheckTask end......");
        }

        /**
         * Registers MONITOR_WIN_SERVICE_NAME with sc, pointing at httpd.exe in the monitor home.
         * Returns false without running anything when httpd.exe is absent.
         */
        private boolean createMonitorWinService() {
            logger.info("create monitor windows service...");

            File httpd = new File(resinHome, "httpd.exe");
            if (!httpd.isFile())
                return false;

            String httpdpath = httpd.getAbsolutePath();
            // javac is taken from the same bin directory as javaExe, which may or may not exist
            // there.
            String javac = new File(new File(javaExe).getParentFile(), "javac")
                    .getAbsolutePath();
            // The dump directory sits beside the monitor home, not inside it.
            File dumpDir = new File(new File(resinHome).getParent(), "dump");
            String dumpPath = dumpDir.getAbsolutePath();

            try {
                if (!dumpDir.exists())
                    dumpDir.mkdirs();

                ProcessBuilder serviceNameBuilder = new ProcessBuilder();
                serviceNameBuilder.directory(new File(resinHome));

                List<String> command = new ArrayList<String>();
                command.add("sc");
                command.add("create");
                command.add(MONITOR_WIN_SERVICE_NAME);
                // sc expects each option name including its "=" as one argument and the value as
                // the next; the quotes keep the whole httpd command line as a single binPath
                // value.
                command.add("binPath=");
                command.add("\"" + httpdpath + " -service -java_home "
                        + System.getProperty("java.home")
                        + " -J-Djavac_compiler=" + javac
                        + " -J-Djvm_arg_HeapDumpPath=" + dumpPath
                        + File.separator + "\"");
                command.add("start=");
                command.add("\"auto\"");
                command.add("DisplayName=");
                command.add("\"" + MONITOR_WIN_SERVICE_NAME + "\"");

                serviceNameBuilder.command(command);
                serviceNameBuilder.environment().putAll(System.getenv());
                serviceNameBuilder.redirectErrorStream(true);
                Process p = null;
                InputStream input = null;
                try {
                    p = serviceNameBuilder.start();
                    // Killed after 10 s if still running.
                    WatchProcessThread.watch(p, WatchProcessThread.DEFAULT_TIMEOUT * 1, "创建MonitorCilent windows服务");
                    input = p.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(input));
                    // 读取输出和错误
                    while (br.readLine() != null) {
                    }
                    // Output is drained first so the process cannot block on a full pipe; an exit
                    // code of 0 counts as success.
                    boolean success = p.waitFor() == 0;
                    if (success) {
                        logger.info("create monitor windows service success...");
                    } else {
                        logger.warning("create monitor windows service fail...");
                    }
                    return success;

                } finally {
                    // By now the process has normally exited; destroy only matters if reading or
                    // waiting threw.
                    IOUtils.closeQuietly(input);
                    try {
                        if (p != null)
                            p.destroy();
                    } catch (Exception ignore) {
                    }
                }
            } catch (Throwable t) {
                logger.severe("createMonitorWinService error, msg: "
                        + t.getMessage());
            }
            return false;
        }

        /**
         * Sets the existing service to start automatically; the watch timeout is 300 s.
         */
        private boolean configMonitorWinService() {
            logger.info("config monitor windows service auto start...");

            try {
                ProcessBuilder serviceConfigBuilder = new ProcessBuilder();
                serviceConfigBuilder.directory(new File(resinHome));

                List<String> command = new ArrayList<String>();
                command.add("sc");
                command.add("config");
                command.add(MONITOR_WIN_SERVICE_NAME);
                command.add("start=");
                command.add("auto");

                serviceConfigBuilder.command(command);
                serviceConfigBuilder.environment().putAll(System.getenv());
                serviceConfigBuilder.redirectErrorStream(true);
                Process p = null;
                InputStream input = null;
                try {
                    p = serviceConfigBuilder.start();
                    WatchProcessThread.watch(p, WatchProcessThread.DEFAULT_TIMEOUT * 30, "config MonitorCilent windows服务");
                    input = p.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(input));
                    // 读取输出和错误
                    while (br.readLine() != null) {
                    }
                    boolean success = p.waitFor() == 0;
                    if (success) {
                        logger.info("config monitor windows service success...");
                    } else {
                        logger.severe("config monitor windows service fail...");
                    }
                    return success;

                } finally {
                    IOUtils.closeQuietly(input);
                    try {
                        if (p != null)
                            p.destroy();
                    } catch (Exception ignore) {
                    }
                }
            } catch (Throwable t) {
                logger.severe("configMonitorWinService error, msg: "
                        + t.getMessage());
            }
            return false;
        }

        /**
         * Runs net with the given action ("start" or "stop") on the service; the watch timeout is
         * 180 s. A nonzero exit is logged and returns false, which run ignores.
         */
        private boolean doMonitorWinService(String action) {
            logger.info(action + " monitor windows service...");
            try {
                ProcessBuilder serviceNameBuilder = new ProcessBuilder();
                serviceNameBuilder.directory(new File(resinHome));

                List<String> command = new ArrayList<String>();
                command.add("net");
                command.add(action);
                command.add(MONITOR_WIN_SERVICE_NAME);

                serviceNameBuilder.command(command);
                serviceNameBuilder.environment().putAll(System.getenv());
                serviceNameBuilder.redirectErrorStream(true);
                Process p = null;
                InputStream input = null;
                try {
                    p = serviceNameBuilder.start();
                    WatchProcessThread.watch(p, WatchProcessThread.DEFAULT_TIMEOUT * 18, action + " MonitorCilent windows服务");
                    input = p.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(input));
                    // 读取输出和错误
                    while (br.readLine() != null) {
                    }
                    boolean success = p.waitFor() == 0;
                    if (success) {
                        logger.info(action + " monitor windows service success...");
                    } else {
                        logger.severe(action + " monitor windows service fail...");
                    }
                    return success;

                } finally {
                    IOUtils.closeQuietly(input);
                    try {
                        if (p != null)
                            p.destroy();
                    } catch (Exception ignore) {
                    }
                }
            } catch (Throwable t) {
                logger.severe("doMonitorWinService error, action:" + action + ", msg: "
                        + t.getMessage());
            }
            return false;
        }

        /**
         * tools.jar is taken from java.home/lib, or else from java.home/jre/lib, followed by every
         * .jar in the monitor's lib directory in listFiles order, with duplicates dropped. On Unix
         * the result looks like "/jdk/lib/tools.jar:/m/resin/lib/resin.jar". The lib directory is
         * known to exist because parseAttr checked lib/resin.jar.
         */
        private String calculateClassPath() {
            ArrayList<String> classPath = new ArrayList<String>();
            String javaHome = System.getProperty("java.home");
            String toolJar = "tools.jar";
            if (javaHome != null && javaHome.trim().length() > 0) {
                File jarFile = new File(javaHome, "lib" + File.separator
                        + toolJar);
                if (jarFile.canRead()) {
                    addClassPath(classPath, jarFile.getAbsolutePath());
                } else {
                    jarFile = new File(javaHome, "jre" + File.separator + "lib"
                            + File.separator + toolJar);
                    if (jarFile.canRead()) {
                        addClassPath(classPath, jarFile.getAbsolutePath());
                    }
                }
            }

            File resinLib = new File(resinHome, "lib");
            for (File resinLibFile : resinLib.listFiles()) {
                if (resinLibFile.getName().endsWith(".jar")) {
                    addClassPath(classPath, resinLibFile.getAbsolutePath());
                }
            }

            // Joined with the platform path separator; an empty list gives an empty string.
            String cp = "";
            for (int i = 0; i < classPath.size(); i++) {
                if (i != 0) {
                    cp += File.pathSeparatorChar;
                }
                cp += classPath.get(i);
            }
            return cp;
        }

        /**
         * Linear duplicate check, which keeps the first position of a repeated path.
         */
        private void addClassPath(ArrayList<String> cp, String item) {
            if (!cp.contains(item)) {
                cp.add(item);
            }
        }

        /**
         * Returns false only when the monitor directory or resin.jar is missing. A read or parse
         * error in monitorX.conf is logged and still returns true, with the keys read before the
         * error already applied.
         */
        private boolean parseAttr() {
            logger.info("parseAttr......");
            File resinHomeDir = new File(oriResinHome, MONITOR_RELATIVE_PATH);
            File resinJarFile = new File(resinHomeDir, "lib" + File.separator
                    + "resin.jar");

            if (!resinHomeDir.exists() || !resinJarFile.exists()) {
                logger.severe("ERROR!!! Monitor directory does not exist, please contact administrator, " + resinHomeDir.getAbsolutePath());
                return false;
            }
            resinHome = resinHomeDir.getAbsolutePath();
            resinJar = resinJarFile.getAbsolutePath();

            logger.info("javaExe: " + javaExe);
            logger.info("resinHome: " + resinHome);
            logger.info("resinJar: " + resinJar);


            File monitorConf = new File(oriResinHome, FILE_MONITORX_PROP);
            // With no or an empty monitorX.conf, the static values stay as they are: the defaults
            // on the first run, or earlier values on later runs.
            if (!monitorConf.isFile() || monitorConf.length() <= 0) //如果 monitorx.conf 文件不存在或为空, 端口取默认值 (9081, 7601, 7800)
                return true;

            InputStream input = null;
            Properties prop = new Properties();

            try {
                input = new FileInputStream(monitorConf);

                // load a properties file
                prop.load(input);
                String disableStr = prop.getProperty(KEY_MONITORX_DISABLE);
                if (disableStr != null) {
                    // Only "1" after trimming disables; any other value present sets disable back
                    // to false.
                    disable = "1".equals(disableStr.trim());
                }
                String appPortStr = prop.getProperty(KEY_MONITORX_APP_PORT);
                if (appPortStr != null) {
                    // Properties.load strips leading but not trailing whitespace from values, so
                    // "appPort=9081 " throws here, and serverPort and watchdogPort are then left
                    // unread.
                    appPort = Integer.parseInt(appPortStr);
                }
                String serverPortStr = prop.getProperty(KEY_MONITORX_SERVER_PORT);
                if (serverPortStr != null) {
                    serverPort = Integer.parseInt(serverPortStr);
                }
                String watchdogPortStr = prop.getProperty(KEY_MONITORX_WATCHDOG_PORT);
                if (watchdogPortStr != null) {
                    watchdogPort = Integer.parseInt(watchdogPortStr);
                }
            } catch (Throwable e) {
                logger.severe("parse " + monitorConf + " error, msg: " + e.getMessage());
            } finally {
                IOUtils.closeQuietly(input);
            }
            return true;
        }

        /**
         * 判断Monitor是否可用
         */
        private boolean monitorIsActive() {

            try {
                // 同时请求 http 和 https 尝试, 降低判断误差
                ExecutorService pool = Executors.newFixedThreadPool(2);
                CountDownLatch end = new CountDownLatch(2);
                List<MonitorCheckTask> checkTasks = new ArrayList<MonitorCheckTask>();

                MonitorCheckTask taskNormal = new MonitorCheckTask("http://127.0.0.1:" + appPort + DEFAULT_CONTEXT + "/error/404.jsp", end);
                MonitorCheckTask taskSec = new MonitorCheckTask("https://127.0.0.1:" + appPort + DEFAULT_CONTEXT + "/error/404.jsp", end);

                checkTasks.add(taskNormal);
                checkTasks.add(taskSec);

                pool.execute(taskNormal);
                pool.execute(taskSec);

                // The await result is ignored; a probe still running after 8 s has not set active
                // and counts as inactive.
                end.await(8000, TimeUnit.MILLISECONDS);
                // Interrupts any probe still running, so the pool's threads do not linger.
                pool.shutdownNow();

                for (MonitorCheckTask checkTask : checkTasks) {
                    if (checkTask.active)
                        return true;
                }
            } catch (Exception e) {

            }

            return false;
        }

        /**
         * active is volatile because it is written on a pool thread and read on the check thread
         * after the latch.
         */
        class MonitorCheckTask implements Runnable {

            String url;
            CountDownLatch end;
            volatile boolean active;

            MonitorCheckTask(String url, CountDownLatch end) {
                this.url = url;
                this.end = end;
            }

            public void run() {
                logger.info("monitorIsActive, url: " + url);
                try {
                    URLConnection connection = new URL(url).openConnection();
                    if (connection instanceof HttpsURLConnection) {
                        // 忽略证书检查
                        HttpsURLConnection conHttps = (HttpsURLConnection) connection;
                        // For HTTPS the probe accepts any certificate chain and any host name, so
                        // a self-signed certificate on the local port does not make the probe
                        // fail.
                        TrustManager[] trustAllCerts = {new X509TrustManager() {
                            public X509Certificate[] getAcceptedIssuers() {
                                return new X509Certificate[0];
                            }

                            public void checkClientTrusted(X509Certificate[] certs, String authType) {
                            }

                            public void checkServerTrusted(X509Certificate[] certs, String authType) {
                            }
                        }};
                        SSLContext sc = SSLContext.getInstance("SSL");
                        sc.init(null, trustAllCerts, new SecureRandom());
                        conHttps.setSSLSocketFactory(sc.getSocketFactory());
                        HostnameVerifier allHostsValid = new HostnameVerifier() {
                            public boolean verify(String hostname, SSLSession session) {
                                return true;
                            }
                        };
                        conHttps.setHostnameVerifier(allHostsValid);
                    }

                    // The cast holds for both URL forms, since HttpsURLConnection extends
                    // HttpURLConnection.
                    HttpURLConnection httpConnection = (HttpURLConnection) connection;
                    // Only the connect time is limited here; the overall wait is bounded by the 8
                    // s latch in monitorIsActive.
                    httpConnection.setConnectTimeout(8000);
                    httpConnection.setRequestMethod("GET");
                    httpConnection.connect();

                    int code = httpConnection.getResponseCode();
                    // Only status 200 counts, so the 404.jsp page must itself answer 200 for the
                    // monitor to be seen as alive.
                    active = 200 == code;
                    httpConnection.disconnect();
                } catch (Exception ignore) {

                }
                logger.info("monitorIsActive, active: " + active);
                // Reached after any outcome, so each probe counts down once and the wait can end
                // early when both are done.
                end.countDown();
            }
        }

        /**
         * Runs java -jar resin.jar stop in the monitor home, with the ports and paths passed as
         * system properties and CLASSPATH set from calculateClassPath. It returns the process
         * without waiting for it to exit.
         */
        private Process stopMonitor() throws IOException {
            logger.info("stopMonitor start......");
            String javac = new File(new File(javaExe).getParentFile(), "javac")
                    .getAbsolutePath();
            ProcessBuilder stopBuilder = new ProcessBuilder();
            stopBuilder.directory(new File(resinHome));
            List<String> stopCommand = new ArrayList<String>();
            stopCommand.add(javaExe);
            stopCommand.add("-Dserver_default_port=" + appPort);
            stopCommand.add("-Djavac_compiler=" + javac);
            stopCommand.add("-Dwatchdog_port=" + watchdogPort);
            stopCommand.add("-Dcluster_server_port=" + serverPort);
            // The dump path ends with a separator and points at the dump directory beside the
            // monitor home.
            stopCommand.add("-Djvm_arg_HeapDumpPath="
                    + new File(new File(resinHome).getParent(), "dump")
                    .getAbsolutePath() + File.separator);
            stopCommand.add("-jar");
            stopCommand.add(resinJar);
            stopCommand.add("stop");

            stopBuilder = stopBuilder.command(stopCommand);
            String classPath = calculateClassPath();
            HashMap<String, String> env = new HashMap<String, String>();
            env.putAll(System.getenv());

            env.put("CLASSPATH", classPath);
            logger.info("monitor CLASSPATH: " + classPath);

            stopBuilder.environment().putAll(env);
            stopBuilder.redirectErrorStream(true);

            Process p = stopBuilder.start();

            // Killed after 100 s if still running.
            WatchProcessThread.watch(p, WatchProcessThread.DEFAULT_TIMEOUT * 10, "stopMonitor");

            InputStream input = p.getInputStream();
            InputStream errInput = p.getErrorStream();
            OutputStream output = p.getOutputStream();
            int len;
            byte data[] = new byte[4096];

            // available() reports only bytes already buffered, so these loops stop as soon as
            // nothing is ready and do not wait for the process; later output is left unread when
            // the streams close.
            while (input.available() > 0) {
                len = input.read(data, 0, data.length);
                if (len <= 0)
                    break;
            }
            while (errInput.available() > 0) {
                len = errInput.read(data, 0, data.length);
                if (len <= 0)
                    break;
            }
            try {
                input.close();
                errInput.close();
                output.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            logger.info("stopMonitor end......");
            return p;
        }


        /**
         * Same command as stopMonitor with "start" in place of "stop"; stderr is not merged into
         * stdout here.
         */
        private Process startMonitor() throws IOException {
            logger.info("startMonitor start......");
            String javac = new File(new File(javaExe).getParentFile(), "javac")
                    .getAbsolutePath();
            ProcessBuilder startBuilder = new ProcessBuilder();
            startBuilder.directory(new File(resinHome));

            List<String> startCommand = new ArrayList<String>();
            startCommand.add(javaExe);
            startCommand.add("-Dserver_default_port=" + appPort);
            startCommand.add("-Djavac_compiler=" + javac);
            startCommand.add("-Dwatchdog_port=" + watchdogPort);
            startCommand.add("-Dcluster_server_port=" + serverPort);
            startCommand.add("-Djvm_arg_HeapDumpPath="
                    + new File(new File(resinHome).getParent(), "dump")
                    .getAbsolutePath() + File.separator);
            startCommand.add("-jar");
            startCommand.add(resinJar);
            startCommand.add("start");


            startBuilder = startBuilder.command(startCommand);
            startBuilder.environment().putAll(System.getenv());

            String classPath = calculateClassPath();
            HashMap<String, String> env = new HashMap<String, String>();
            env.putAll(System.getenv());

            env.put("CLASSPATH", classPath);
            logger.info("monitor CLASSPATH: " + classPath);
            // Applied after the plain environment, so the CLASSPATH computed above replaces any
            // inherited one.
            startBuilder.environment().putAll(env);

            Process p = startBuilder.start();

            // Killed after 100 s if still running.
            WatchProcessThread.watch(p, WatchProcessThread.DEFAULT_TIMEOUT * 10, "startMonitor");

            InputStream input = p.getInputStream();
            InputStream errInput = p.getErrorStream();
            OutputStream output = p.getOutputStream();
            int len;
            byte data[] = new byte[4096];

            while (input.available() > 0) {
                len = input.read(data, 0, data.length);
                if (len <= 0)
                    break;
            }
            while (errInput.available() > 0) {
                len = errInput.read(data, 0, data.length);
                if (len <= 0)
                    break;
            }
            try {
                input.close();
                errInput.close();
                output.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            logger.info("startMonitor end......");
            return p;
        }

        /**
         * 生成 Monitor 启动和停止的脚本
         * start.sh start.bat stop.sh stop.bat
         *
         * @throws IOException
         */
        private void generateMonitorConfig() throws IOException {
            // One command line is built and reused for all four scripts, overwriting existing
            // files, written as UTF-8 without a trailing newline. javac and the dump path are
            // quoted, while javaExe and resinJar are not. With default ports a script ends like
            // "... -Dserver_default_port=9081 ... -Dwatchdog_port=7601 -Dcluster_server_port=7800
            // ... -jar <resinJar> start".
            logger.info("generateMonitorConfig start&stop script in " + resinHome + " ......");

            String javac = new File(new File(javaExe).getParentFile(), "javac")
                    .getAbsolutePath();

            // Used for the header line stamping when each script was generated, in the local time
            // zone.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");

            StringBuilder com = new StringBuilder();
            com.append(javaExe);

            com.append(" -Dserver_default_port=" + appPort);
            com.append(" -Djavac_compiler=\"" + javac + "\"");
            com.append(" -Dwatchdog_port=" + watchdogPort);
            com.append(" -Dcluster_server_port=" + serverPort);
            com.append(" -Djvm_arg_HeapDumpPath=\""
                    + new File(new File(resinHome).getParent(), "dump")
                    .getAbsolutePath() + File.separator + "\"");
            com.append(" -jar");
            com.append(" " + resinJar);

            File startBat = new File(resinHome, "start.bat");
            // Reused for all four files; each finally closes the writer just opened, and closing
            // an already closed writer again is harmless.
            PrintWriter p = null;
            try {

                p = new PrintWriter(new OutputStreamWriter(
                        new FileOutputStream(startBat), "UTF-8"));
                p.println(":: GENERATED BY MONITOR_HOOK");
                p.println(":: " + fmt.format(new Date()));
                p.print(com.toString());
                p.print(" start");
            } finally {
                try {
                    if (p != null)
                        p.close();
                } catch (Exception e2) {
                }
            }

            File startSh = new File(resinHome, "start.sh");

            try {

                p = new PrintWriter(new OutputStreamWriter(
                        new FileOutputStream(startSh), "UTF-8"));
                p.println("#! /bin/sh");
                p.println("# GENERATED BY MONITOR_HOOK");
                p.println("# " + fmt.format(new Date()));
                // exec replaces the shell with the java process, so the script's exit status is
                // java's.
                p.print("exec ");
                p.print(com.toString());
                p.print(" start");
            } finally {
                try {
                    if (p != null)
                        p.close();
                } catch (Exception e2) {
                }
            }

            File stopBat = new File(resinHome, "stop.bat");

            try {

                p = new PrintWriter(new OutputStreamWriter(
                        new FileOutputStream(stopBat), "UTF-8"));
                p.println(":: GENERATED BY MONITOR_HOOK");
                p.println(":: " + fmt.format(new Date()));
                p.print(com.toString());
                p.print(" stop");
            } finally {
                try {
                    if (p != null)
                        p.close();
                } catch (Exception e2) {
                }
            }

            File stopSh = new File(resinHome, "stop.sh");
            try {

                p = new PrintWriter(new OutputStreamWriter(
                        new FileOutputStream(stopSh), "UTF-8"));
                p.println("#! /bin/sh");
                p.println("# GENERATED BY MONITOR_HOOK");
                p.println("# " + fmt.format(new Date()));
                p.print("exec ");
                p.print(com.toString());
                p.print(" stop");
            } finally {
                try {
                    if (p != null)
                        p.close();
                } catch (Exception e2) {
                }
            }

        }

        /**
         * Prefers javaw and then java from the JDK's bin directory. A file with or without .exe
         * counts as present, but the returned path never has the suffix. If neither exists, or
         * resolving fails, the plain name "java" is returned for the system PATH to resolve.
         */
        private static String getJavaExe() {
            try {
                String javaHome = System.getProperty("java.home");
                // java.home may point to the jre inside a JDK; use the JDK home then
                File javaHomeFile = new File(javaHome);
                if (javaHomeFile.getName().equals("jre"))
                    javaHomeFile = javaHomeFile.getParentFile();

                if (new File(javaHomeFile, "bin/javaw").canRead()
                        || new File(javaHomeFile, "bin/javaw.exe").canRead()) {
                    return new File(javaHomeFile, "bin/javaw").getAbsolutePath();
                } else if (new File(javaHomeFile, "bin/java").canRead()
                        || new File(javaHomeFile, "bin/java.exe").canRead()) {
                    return new File(javaHomeFile, "bin/java").getAbsolutePath();
                } else {
                    return "java";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "java";
        }
    }

    /**
     * One thread per watched process: it checks every 2 s and destroys the process once more than
     * the timeout has passed since the thread started. Timeouts used: sc create 10 s, sc config
     * 300 s, net 180 s, stop/start 100 s. Because of the polling, a kill can come up to about 2 s
     * late.
     */
    static class WatchProcessThread implements Runnable {

        private static final long INTERVAL = 2000;

        public static final long DEFAULT_TIMEOUT = 10 * 1000;
        private Process process = null;
        private long timeout = 0;
        private long startTime = 0;
        private String msg = null;

        public WatchProcessThread(Process process, long timeout, String msg) {
            this.process = process;
            this.timeout = timeout;
            this.msg = msg;
        }

        public void setProcess(Process process) {
            this.process = process;
        }

        public void run() {
            try {
                startTime = System.currentTimeMillis();
                while (true) {
                    if (process == null)
                        break;
                    // The sleep comes before the first check, so even a process that exits at once
                    // keeps this thread alive for one interval.
                    Thread.sleep(INTERVAL);

                    try {
                        // exitValue throws IllegalThreadStateException while the process runs;
                        // returning normally means it has exited, and the watch ends.
                        process.exitValue();
                        process = null;
                    } catch (IllegalThreadStateException e) {
                        // 说明子进程还在运行中
                        if (System.currentTimeMillis() - startTime > timeout) {
                            logger.warning("外部进程(" + msg + ")执行超时，强制终止...");
                            process.destroy();
                            process = null;
                        }
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }

        }

        public static void watch(Process process, long timeout, String msg) {
            // A zero or negative timeout falls back to 10 s.
            if (timeout <= 0) {
                timeout = DEFAULT_TIMEOUT;
            }
            // Non-daemon, so a watch can keep the JVM alive until its process exits or is killed.
            new Thread(new WatchProcessThread(process, timeout, msg)).start();
        }
    }
}
