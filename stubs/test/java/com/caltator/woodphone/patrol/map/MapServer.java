/*
 * Stand-in for the map server (the host that the map config's "mapurl" names): it serves a
 * folder over HTTP on 127.0.0.1 with Jetty's ResourceHandler, which answers with Content-Length
 * and honours Range requests (206), as VGFileDownloader needs. Its access log keeps each request
 * as "<path> <status> <Range header>".
 */
package com.caltator.woodphone.patrol.map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapServer {

	public final List<String> log = new CopyOnWriteArrayList<>();
	private final Server server = new Server();

	public MapServer(File folder) throws Exception {
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(0);
		server.addConnector(connector);
		ResourceHandler files = new ResourceHandler();
		files.setResourceBase(folder.getAbsolutePath());
		files.setDirectoriesListed(false);
		server.setHandler(files);
		server.setRequestLog((request, response) -> log.add(request.getRequestURI() + " "
				+ response.getCommittedMetaData().getStatus() + " " + request.getHeader("Range")));
		server.start();
	}

	public String url(String name) {
		return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/" + name;
	}

	public void stop() throws Exception {
		server.stop();
	}
}
