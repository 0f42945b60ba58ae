/*
 * Stand-in for the hot-deployment service of a managed TIBCO MDM server, which can't be had here: the configurator's
 * saveRedeploy asks it (at hostName:port, CIM_HOTDEPLOYMENTSERVICE_PORT) to take an application's new configuration.
 * This plain stand-in serves JMX at service:jmx:rmi:///jndi/rmi://127.0.0.1:PORT/jmxrmi with the MBean
 * "com.tibco.mdm:type=Hot Deployment,name=Configuration", whose operation redeploy(String serverName) records the names
 * it was sent (and prints them). Run: java -cp target/classes com.tibco.mdm.hotdeploy.HotDeploymentServiceStandIn PORT
 */
package com.tibco.mdm.hotdeploy;

import java.rmi.registry.LocateRegistry;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

public final class HotDeploymentServiceStandIn {

	/** The operation the configurator calls. */
	public interface HotDeployment {
		void redeploy(String serverName);
	}

	/** The server names redeploy was sent, in order. */
	public static final List<String> RECEIVED = new CopyOnWriteArrayList<>();

	private HotDeploymentServiceStandIn() {
	}

	/** Serves on 127.0.0.1:port until the returned connector server is stopped. */
	public static JMXConnectorServer start(int port) throws Exception {
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		LocateRegistry.createRegistry(port);
		MBeanServer server = MBeanServerFactory.newMBeanServer();
		// Unlike the real hot-deployment service, which takes the application's new configuration,
		// this one only records and prints the server name.
		HotDeployment recorder = serverName -> {
			RECEIVED.add(serverName);
			System.out.println("redeploy " + serverName);
		};
		server.registerMBean(new StandardMBean(recorder, HotDeployment.class),
				new ObjectName("com.tibco.mdm:type=Hot Deployment,name=Configuration"));
		JMXConnectorServer connector = JMXConnectorServerFactory.newJMXConnectorServer(
				new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi"), null, server);
		connector.start();
		return connector;
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]));
		System.out.println("Hot-deployment stand-in on 127.0.0.1:" + args[0]);
		Thread.sleep(Long.MAX_VALUE);
	}
}
