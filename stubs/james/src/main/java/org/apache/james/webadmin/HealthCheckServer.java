/*
 * Stand-in: the one part of James's webadmin the gateway needs, the health check
 * GET /healthcheck/checks/Guice%20application%20lifecycle, answered healthy while the gateway runs.
 * Reads conf/webadmin.properties as James does (enabled, default false; port, default 8080; host,
 * default localhost) and serves on the JDK HttpServer.
 */
package org.apache.james.webadmin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.io.FileHandler;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * start(File) loads the properties and hands host and port to start(InetSocketAddress), which
 * routes the checks prefix to handle. Only a GET for the decoded component name gets 200 with a
 * fixed healthy body, unlike James, which reports the check's real status. Any other method or
 * name gets a 404 body that echoes the name.
 */
public final class HealthCheckServer implements AutoCloseable {

    static final String COMPONENT = "Guice application lifecycle";
    static final String ESCAPED_COMPONENT = "Guice%20application%20lifecycle";
    private static final String CHECKS = "/healthcheck/checks/";

    private final HttpServer server;

    private HealthCheckServer(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts the health check as conf/webadmin.properties says; empty when the file is absent or
     * {@code enabled} is not true.
     */
    public static Optional<HealthCheckServer> start(File webadminProperties) throws IOException {
        if (!webadminProperties.isFile()) {
            return Optional.empty();
        }
        PropertiesConfiguration config = new PropertiesConfiguration();
        try {
            new FileHandler(config).load(webadminProperties);
        } catch (ConfigurationException e) {
            throw new IOException("Cannot read " + webadminProperties, e);
        }
        if (!config.getBoolean("enabled", false)) {
            return Optional.empty();
        }
        return Optional.of(start(new InetSocketAddress(config.getString("host", "localhost"),
            config.getInt("port", 8080))));
    }

    public static HealthCheckServer start(InetSocketAddress address) throws IOException {
        HttpServer server = HttpServer.create(address, 0);
        server.createContext(CHECKS, HealthCheckServer::handle);
        server.start();
        return new HealthCheckServer(server);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(CHECKS.length());
        boolean known = "GET".equals(exchange.getRequestMethod()) && COMPONENT.equals(name);
        byte[] body = (known
            ? "{\"componentName\":\"" + COMPONENT + "\",\"escapedComponentName\":\"" + ESCAPED_COMPONENT
                + "\",\"status\":\"healthy\",\"cause\":null}"
            : "{\"statusCode\":404,\"type\":\"notFound\",\"message\":\"Component with name " + name
                + " cannot be found\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(known ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
