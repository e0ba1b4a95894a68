/**
 * A stand-in for the forum's server (not part of the product), used by tests and the start
 * command: the forum's mobile XML-RPC API over HTTP at http://127.0.0.1:PORT/mobiquo, PORT from
 * the system property forum.stub.port (default 18090, where res/raw/metadata.json points). The
 * forum itself (users, forums, topics, conversations) lives in memory in {@link ForumStubForum}.
 */
package stubs.forum;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcNoSuchHandlerException;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ForumStubServer {
    public static final int DEFAULT_PORT = 18090;

    private static HttpServer server;
    private static ExecutorService executor;

    private ForumStubServer() {
    }

    public static int port() {
        return Integer.getInteger("forum.stub.port", DEFAULT_PORT);
    }

    /**
     * Starts the server with a freshly seeded forum; does nothing while it runs.
     */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        int port = port();
        final ForumStubForum forum = new ForumStubForum("http://127.0.0.1:" + port);
        final XmlRpcStreamServer rpc = new XmlRpcStreamServer() {
        };
        rpc.setHandlerMapping(new XmlRpcHandlerMapping() {
            @Override
            public XmlRpcHandler getHandler(final String method) throws XmlRpcException {
                if (!forum.serves(method)) {
                    throw new XmlRpcNoSuchHandlerException("No such method: " + method);
                }
                return new XmlRpcHandler() {
                    @Override
                    public Object execute(XmlRpcRequest request) throws XmlRpcException {
                        Object[] params = new Object[request.getParameterCount()];
                        for (int i = 0; i < params.length; i++) {
                            params[i] = request.getParameter(i);
                        }
                        return forum.call(method, params, ((ExchangeConfig) request.getConfig()).exchange);
                    }
                };
            }
        });

        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/mobiquo", new HttpHandler() {
            @Override
            public void handle(final HttpExchange exchange) throws IOException {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    exchange.sendResponseHeaders(HttpURLConnection.HTTP_BAD_METHOD, -1);
                    exchange.close();
                    return;
                }
                ExchangeConfig config = new ExchangeConfig(exchange);
                try {
                    rpc.execute(config, new ServerStreamConnection() {
                        @Override
                        public InputStream newInputStream() {
                            return exchange.getRequestBody();
                        }

                        @Override
                        public OutputStream newOutputStream() throws IOException {
                            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
                            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
                            return exchange.getResponseBody();
                        }

                        @Override
                        public void close() {
                            exchange.close();
                        }
                    });
                } catch (XmlRpcException ex) {
                    throw new IOException(ex);
                }
            }
        });
        executor = Executors.newFixedThreadPool(4);
        http.setExecutor(executor);
        http.start();
        server = http;
    }

    public static synchronized void stop() {
        if (server == null) {
            return;
        }
        server.stop(0);
        executor.shutdownNow();
        server = null;
        executor = null;
    }

    /**
     * A request's config, carrying its HTTP exchange to the forum (cookies, codes, Set-Cookie).
     */
    static class ExchangeConfig extends XmlRpcHttpRequestConfigImpl {
        final HttpExchange exchange;

        ExchangeConfig(HttpExchange exchange) {
            this.exchange = exchange;
            setEncoding("UTF-8");
        }
    }
}
