package com.ec.jmx;

import com.ec.api.exception.SysException;

import java.io.IOException;

import javax.management.JMException;

import org.springframework.jmx.support.ConnectorServerFactoryBean;
import org.springframework.remoting.rmi.RmiRegistryFactoryBean;

/**
 * Spring connector server that can create an RMI registry before it starts.
 */
public class ConnectorServer extends ConnectorServerFactoryBean {

	public void start(String rmiRegistryPort) {
		try {
			// An RMI service URL needs its registry in place when the connector starts, so the
			// registry is created first.
			if (rmiRegistryPort != null) {
				RmiRegistryFactoryBean registry = new RmiRegistryFactoryBean();
				// A non-numeric port throws NumberFormatException, which ends up wrapped in
				// SysException like every other start failure.
				registry.setPort(Integer.parseInt(rmiRegistryPort));
				registry.afterPropertiesSet();
			}
			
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
}
