/*
 * Stand-in for the map server (the host that the map config's "mapurl" names): it serves a
 * folder over HTTP on 127.0.0.1 with Jetty's ResourceHandler, which answers with Content-Length
 * and honours Range requests (206), as VGFileDownloader needs; after ignoreRanges() it drops the
 * Range header and sends the whole file (200), as a server without Range support does. Its access
 * log keeps each request as "<path> <status> <Range header>".
 */
package com.caltator.woodphone.patrol.map;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.server.handler.ResourceHandler;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapServer {

	public final List<String> log = new CopyOnWriteArrayList<>();
	private final Server server = new Server();
	private volatile boolean ranges = true;

	public MapServer(File folder) throws Exception {
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(0);
		server.addConnector(connector);
		ResourceHandler files = new ResourceHandler();
		files.setResourceBase(folder.getAbsolutePath());
		files.setDirectoriesListed(false);
		HandlerWrapper rangeFilter = new HandlerWrapper() {
			@Override
			public void handle(String target, Request base, javax.servlet.http.HttpServletRequest request,
					javax.servlet.http.HttpServletResponse response) throws IOException, javax.servlet.ServletException {
				if (!ranges)
					base.getHttpFields().remove(HttpHeader.RANGE);
				super.handle(target, base, request, response);
			}
		};
		rangeFilter.setHandler(files);
		server.setHandler(rangeFilter);
		server.setRequestLog((request, response) -> log.add(request.getRequestURI() + " "
				+ response.getCommittedMetaData().getStatus() + " " + request.getHeader("Range")));
		server.start();
	}

	public String url(String name) {
		return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/" + name;
	}

	public void ignoreRanges() {
		ranges = false;
	}

	public void stop() throws Exception {
		server.stop();
	}
}
