package wallet.keystore;

import cn.zensaro.biz.UserSession;

import org.junit.After;
import org.junit.Before;

// The job tests' start: the host with a fresh server, nobody logged in whatever ran before.
public abstract class OnHost {
    protected Host host;

    @Before
    public void start() throws Exception {
        // User id 0 stands for nobody. It is set before the host starts, so a login from an
        // earlier test is not seen.
        UserSession.setUserId(0L);
        host = Host.start();
    }

    @After
    public void stop() throws Exception {
        host.stop();
    }
}
