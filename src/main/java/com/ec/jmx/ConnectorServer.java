package com.ec.jmx;

import com.ec.api.exception.SysException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.ExportException;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.Collections;

import javax.management.JMException;
import javax.management.remote.rmi.RMIConnectorServer;

import org.springframework.jmx.support.ConnectorServerFactoryBean;

/**
 * Spring connector server that can create an RMI registry before it starts.
 */
public class ConnectorServer extends ConnectorServerFactoryBean {

	/** The registry this server created; it is unexported at destroy. */
	private Registry registry;

	public void start(String rmiRegistryPort) {
		try {
			// An RMI service URL needs its registry in place when the connector starts, so the
			// registry is created first.
			// The registry and the connector listen on the loopback address only.
			RMIServerSocketFactory loopback = new RMIServerSocketFactory() {
				public ServerSocket createServerSocket(int port) throws IOException {
					return new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
				}
			};
			if (rmiRegistryPort != null) {
				try {
					// A non-numeric port throws NumberFormatException, which ends up wrapped in
					// SysException like every other start failure.
					registry = LocateRegistry.createRegistry(Integer.parseInt(rmiRegistryPort), null, loopback);
				} catch (ExportException e) {
					// A registry started earlier in this JVM on that port is used again.
				}
			}
			setEnvironmentMap(Collections.singletonMap(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopback));
			
			super.afterPropertiesSet();
			
		} catch (JMException e) {
			e.printStackTrace();
			throw new SysException("Start connector server error.", e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new SysException("Start connector server error.", e);
		} catch (Exception e) {
			e.printStackTrace();
			throw new SysException("Start connector server error.", e);
		}
	}

	public void destroy() throws IOException {
		super.destroy();
		if (registry != null) {
			UnicastRemoteObject.unexportObject(registry, true);
			registry = null;
		}
	}
}
