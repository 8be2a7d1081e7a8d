// Stand-in for the Xray core library (libv2ray): a loop that starts and stops but moves no traffic.
package libv2ray;

public class CoreController {
    private final CoreCallbackHandler handler;
    private boolean running;

    CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

    /** Takes the JSON config and the TUN descriptor, then reports startup through the handler. */
    public synchronized void startLoop(String config, int tunFd) throws Exception {
        if (running) throw new IllegalStateException("core already running");
        if (config == null || !config.trim().startsWith("{")) throw new IllegalArgumentException("config is not JSON");
        running = true;
        handler.onEmitStatus(0, "core started with TUN fd " + tunFd);
        handler.startup();
    }

    /** Ends the loop and reports shutdown; does nothing when it is not running. */
    public synchronized void stopLoop() {
        if (!running) return;
        running = false;
        handler.onEmitStatus(0, "core stopped");
        handler.shutdown();
    }
}
