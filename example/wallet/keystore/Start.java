/*
 * Runs one JUnit test under Robolectric that starts a Host, makes a short sequence of module calls
 * in the order a page would, and prints each reply. The host is stopped in a finally block.
 */
package wallet.keystore;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: a short page's worth of JS calls through the module, each reply printed. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void page() throws Exception {
        // Host.start stops any running server, starts it on a fresh Store and runs setup, so each
        // run begins with no users.
        Host host = Host.start();
        try {
            show(host, "getVersion");
            show(host, "userRegister", "{\"username\": \"alice\", \"password\": \"alice-pw\", \"nickname\": \"Alice\"}");
            show(host, "userRegister", "{\"username\": \"bob\", \"password\": \"bob-pw\"}");
            show(host, "userLogin", "{\"username\": \"alice\", \"password\": \"alice-pw\"}");
            show(host, "getMyInfo");
            show(host, "sendTextMessage", "{\"type\": \"single\", \"username\": \"bob\", \"text\": \"hello bob\"}");
            show(host, "createGroup", "{\"name\": \"friends\", \"desc\": \"alice and bob\"}");
        } finally {
            host.stop();
        }
    }

    private static void show(Host host, String name, String... args) throws Exception {
        Object reply = host.call(name, args);
        // Host.call returns the module method's thrown exception as a value, so a Throwable is
        // printed by toString. Any other reply, including null, goes through JSON.toJSONString.
        System.out.println(name + " -> " + (reply instanceof Throwable ? reply : JSON.toJSONString(reply)));
    }
}
