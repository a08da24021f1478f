/*
 * Starts a DataX job whose JSON definition is read from a file under the DataX home's job
 * directory. triggerJob is empty, so a run starts no follow-up work.
 */
package com.mirario.insititute.jobs.server.job.account;

import com.mirario.insititute.jobs.server.job.AbstractDataXJob;
import com.mirario.insititute.jobs.server.util.DataXUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 将账号数据通过DataX任务同步给认证服务器
 */
@Deprecated
@ConditionalOnProperty(name = "accountUserSvc2CasServerJob.enabled", havingValue = "true", matchIfMissing = false)
@Component
public class AccountUserSvc2CasServerDataXJob extends AbstractDataXJob {

    private static final Logger log = LoggerFactory.getLogger(AccountUserSvc2CasServerDataXJob.class);

    /**
     * Appended directly after "/job", so the value needs a leading slash: "x.json" would give
     * ".../jobx.json".
     */
    @Value("${accountUserSvc2CasServerJob.datax.jobJsonFile:/cas-server/job_account_user2cas.json}")
    private String jobJsonFile;

    /**
     * With no cron, runs by fixedDelay after initialDelay (5000 ms by default); once a cron is
     * set, the expression blanks initialDelay, because Spring does not allow one with cron.
     */
    @Override
    @Scheduled(
        cron = "${accountUserSvc2CasServerJob.scheduled.cron:}",
        fixedDelayString = "${accountUserSvc2CasServerJob.scheduled.fixedDelay:}",
        initialDelayString = "#{'${accountUserSvc2CasServerJob.scheduled.cron:}' == '' ? '${accountUserSvc2CasServerJob.scheduled.initialDelay:5000}' : ''}"
    )
    public void handleScheduled() {
        doJob();
        triggerJob();
    }

    @Override
    public void doJob() {
        // With a DataX home of /opt/datax and the default setting, this resolves to
        // /opt/datax/job/cas-server/job_account_user2cas.json.
        String jobJsonFileName = getDataXHome() + "/job" + jobJsonFile;
        String jobJson = readFileContent(jobJsonFileName);

        DataXUtil.startDataXJob(getDataXHome(), jobJson);
    }

    @Override
    public void triggerJob() {
    }

}
