package com.tibco.mdm.configurator;

import com.tibco.mdm.configurator.modules.controllers.ConfiguratorMngrController;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The configuration manager at its older URL /ConfiguratorManager: every request is handed to
 * /ConfiguratorManager.do. Its sessions are those that logged in there.
 */
public class ConfiguratorManager extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * This is the controller's map object as it stands when this class is loaded, so both URLs see
	 * the same logins.
	 */
	public static Map<String, String> authenticatedSession = ConfiguratorMngrController.authenticatedSession;

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// A forward keeps the request and response, so the browser still shows
		// /ConfiguratorManager.
		request.getRequestDispatcher("/ConfiguratorManager.do").forward(request, response);
	}
}
