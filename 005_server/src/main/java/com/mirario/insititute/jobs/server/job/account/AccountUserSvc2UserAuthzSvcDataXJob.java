/*
 * Reads a DataX job definition from a JSON file under the DataX home and hands its content to
 * DataXUtil to run. The empty triggerJob means a run starts nothing else afterwards.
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
 * 将用户数据服务账号数据同步给认证服务器
 */
@Deprecated
@ConditionalOnProperty(name = "accountUserSvc2UserAuthzSvcJob.enabled", havingValue = "true", matchIfMissing = false)
@Component
public class AccountUserSvc2UserAuthzSvcDataXJob extends AbstractDataXJob {

    private static final Logger log = LoggerFactory.getLogger(AccountUserSvc2UserAuthzSvcDataXJob.class);

    /**
     * Concatenated right after "/job", so the value must start with a slash or the directory and
     * file names run together.
     */
    @Value("${accountUserSvc2UserAuthzSvcJob.datax.jobJsonFile:/authz/job_account_user2authz.json}")
    private String jobJsonFile;

    /**
     * The initial delay (5000 ms by default) applies only when no cron is configured, because
     * Spring refuses an initialDelay on a cron trigger.
     */
    @Override
    @Scheduled(
        cron = "${accountUserSvc2UserAuthzSvcJob.scheduled.cron:}",
        fixedDelayString = "${accountUserSvc2UserAuthzSvcJob.scheduled.fixedDelay:}",
        initialDelayString = "#{'${accountUserSvc2UserAuthzSvcJob.scheduled.cron:}' == '' ? '${accountUserSvc2UserAuthzSvcJob.scheduled.initialDelay:5000}' : ''}"
    )
    public void handleScheduled() {
        doJob();
        triggerJob();
    }

    @Override
    public void doJob() {
        // For a DataX home of /opt/datax, the default value resolves to
        // /opt/datax/job/authz/job_account_user2authz.json.
        String jobJsonFileName = getDataXHome() + "/job" + jobJsonFile;
        String jobJson = readFileContent(jobJsonFileName);

        DataXUtil.startDataXJob(getDataXHome(), jobJson);
    }

    @Override
    public void triggerJob() {
    }

}
