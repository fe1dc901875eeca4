/*
 * Schedules a daily rebuild of the MSISDN-to-IMSI relation, with its settings read once from
 * QueryConstant properties in the static block. startup() does nothing unless the enable flag is
 * true; otherwise it calls CommonConfig.rebuildCommonJar() and runs the singleton on a new thread.
 * That thread's run() starts a java.util.Timer that fires UpdaterTask every 24 hours. UpdaterTask
 * builds a seven-element argument array for MsisdnImsiProcess.main, using the day before the run.
 * main() runs the same task once, synchronously, with a day offset given on the command line.
 */
package com.obnera.bdp.backend;

import com.obnera.bdp.backend.phone.job.MsisdnImsiProcess;
import com.obnera.bdp.common.config.CommonConfig;
import com.obnera.bdp.common.control.BizTable;
import com.obnera.bdp.common.util.CalendarUtil;
import com.obnera.bdp.query.common.QueryConstant;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MSISDN和IMSI关系更新任务启动
 *
 */
public class MsisdnImsiUpdater implements Runnable {

    private static Log log = LogFactory.getLog(MsisdnImsiUpdater.class);

    /**
     * Eagerly created singleton; startup() hands it to a Thread as the Runnable.
     */
    private static final MsisdnImsiUpdater instance = new MsisdnImsiUpdater();

    /**
     * False when the property is absent; only a value that Boolean.parseBoolean accepts as "true"
     * enables the scheduler.
     */
    public static final boolean UPDATE_ENABLE;

    //定时时间格式为HH:MM:SS
    public static String UPDATE_TIME;

    public static final int UPDATE_TASK_SPLITSIZE;

    public static final String UPDATE_TASK_TABLENAME;

    public static final boolean RUNNOW = false;

    public static final String JOB_QUEUE_NAME;

    static {
        // Every setting is read exactly once, here. A failure, such as a non-numeric splitSize, is
        // logged and rethrown, so loading the class fails with ExceptionInInitializerError.
        try {
            String enable_s = QueryConstant.getProperty("backend.msisdn_imsi_update.enable");
            UPDATE_ENABLE = enable_s != null ? Boolean.parseBoolean(enable_s) : false;

            String time = QueryConstant.getProperty("backend.msisdn_imsi_update.time");
            // Only the shape is checked (two digits per field), not the ranges, so "99:99:99"
            // passes this test.
            if (time != null && time.matches("\\d{2}:\\d{2}:\\d{2}")) {
                UPDATE_TIME = time;
            } else {
                log.warn("号码关系更新时间为空或者格式不符合要求，默认02:20:00");
                UPDATE_TIME = "02:20:00";
            }

            String task_splitSize = QueryConstant.getProperty("backend.msisdn_imsi_update.task.splitSize");
            UPDATE_TASK_SPLITSIZE = task_splitSize != null ? Integer.parseInt(task_splitSize) : 50;

            String task_tabName = QueryConstant.getProperty("backend.msisdn_imsi_update.task.tableName");
            // Upper-cased here because UpdaterTask passes this exact value to
            // BizTable.getCodeByName on every run.
            UPDATE_TASK_TABLENAME = task_tabName != null ? task_tabName.toUpperCase() : "MLTE_S10S11LOG_F2";

            String job_queueName = QueryConstant.getProperty("backend.msisdn_imsi_update.job.queueName");
            JOB_QUEUE_NAME = job_queueName != null ? job_queueName : "default";
        } catch (Exception e) {
            log.error(e.getMessage(),e);
            throw new RuntimeException(e);
        }
    }

    private MsisdnImsiUpdater() {
    }

    public static MsisdnImsiUpdater getInstance() {
        return instance;
    }


    /**
     * One day's run: plusDay shifts today's date, so -1 processes the previous calendar day and -2
     * the day before that.
     */
    static class UpdaterTask extends TimerTask {
        private int plusDay;

        public UpdaterTask(int plusDay) {
            this.plusDay = plusDay;
        }

        @Override
        public void run() {
            String []args = new String[7];

            Calendar c = Calendar.getInstance();
            c.add(Calendar.DATE, plusDay);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // The date is formatted with the JVM default time zone, as yyyy-MM-dd.
            args[0] = sdf.format(c.getTime());

            args[1] = "000000-240000";
            try {
                String tabCode = BizTable.getCodeByName(UPDATE_TASK_TABLENAME);
                // An unknown table name goes to the catch below, so MsisdnImsiProcess is never
                // called for that day. Catching here also stops the exception from escaping run(),
                // which would otherwise kill the Timer thread and cancel every later run.
                if(tabCode == null){
                    throw new RuntimeException("未知表名："+UPDATE_TASK_TABLENAME);
                }
                args[2] = "TAB="+tabCode;
                args[3] = "null";
                args[4] = "IMSI#1";
                args[5] = "/tmp/msisdn_imsi/";
                args[6] = String.valueOf(UPDATE_TASK_SPLITSIZE);

                // Runs on the Timer's single thread, so the next daily run cannot start until this
                // call returns.
                MsisdnImsiProcess.main(args);
                log.info("******complete MsisdnImsiUpdater");
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    @Override
    public void run() {

        // The scheduled job always processes yesterday's data.
        UpdaterTask task = new UpdaterTask(-1);
        Date futDate = null;
        try {
            futDate = CalendarUtil.getCustomDate(UPDATE_TIME);
            Timer timer = new Timer();
            // Repeats every 86,400,000 ms (24 h) with fixed-delay timing, so a long run pushes
            // later runs back. A start date already in the past fires at once. The non-daemon
            // Timer thread keeps the JVM alive after this method returns.
            timer.schedule(task, futDate, 24 * 60 * 60 * 1000);
            log.info("******schedule MsisdnImsiUpdater " + UPDATE_TIME);
        } catch (Exception e) {
            log.error(e.getMessage(),e);
        }

    }

    /**
     * A disabled updater returns before any jar rebuild or thread creation.
     */
    public static void startup() throws Exception {
        if (!UPDATE_ENABLE) {
            return;
        }
        CommonConfig.rebuildCommonJar();
        Thread thread = new Thread(getInstance());
        thread.start();
    }

    public static void main(String[] args) {
        //support command:java -cp xx.jar:xx.jar MsisdnImsiUpdater -2
        try {
            // A missing or non-numeric first argument throws; the exception is logged and nothing
            // runs.
            int plusDay = Integer.parseInt(args[0]);
            UpdaterTask task = new UpdaterTask(plusDay);
            task.run();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }
}
