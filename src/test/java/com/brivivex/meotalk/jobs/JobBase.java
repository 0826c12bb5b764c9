package com.brivivex.meotalk.jobs;

import com.brivivex.meotalk.AppHost;
import com.brivivex.meotalk.MeoTalkTestRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;

/** A job test: the app in a new process, hosted by AppHost, against the chat server stand-in. */
@RunWith(MeoTalkTestRunner.class)
public abstract class JobBase {

    protected final AppHost host = new AppHost();

    @Before
    public void newProcess() throws Exception {
        Jobs.newProcess();
    }

    @After
    public void close() {
        host.close();
    }
}
