// Stand-in for the Xray core library (libv2ray): the callbacks the core reports its state through.
package libv2ray;

public interface CoreCallbackHandler {
    long onEmitStatus(long severity, String message);

    long shutdown();

    long startup();
}
