// Stand-in for the Android 5 TLS socket factory of Java-WebSocket clients, which no served
// Java-WebSocket holds; on this JVM the library's own TLS factory does the work.
package org.java_websocket.client;

import javax.net.ssl.SSLContext;

public class LollipopSSLWebSocketClientFactory extends DefaultSSLWebSocketClientFactory {
    public LollipopSSLWebSocketClientFactory(SSLContext sslContext) {
        super(sslContext);
    }
}
