/*
 * Guards every request except GET with an edit lock kept by ConfiguratorMngrService and keyed by
 * the HTTP session id. acquireEditLock first requires an applicationid path variable, except on
 * the replicateTenantProperties URI. It then asks the service for the lock and throws
 * ResourceAquiredException if the lock is refused. releaseEditLock deletes the lock entry for the
 * same session id, so acquire and release must run in the same session.
 */
package com.tibco.fom.json.interceptors;

import com.tibco.fom.json.exception.ResourceAquiredException;
import com.tibco.fom.json.exception.ServerNameNotFoundException;
import com.tibco.mdm.configurator.modules.services.ConfiguratorMngrService;
import com.tibco.mdm.configurator.modules.services.utlities.ConfigUtil;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerMapping;

@Component
public class EditLockAdapter {

	@Autowired
	@Qualifier("configuratorMngrServiceImp")
	private ConfiguratorMngrService configuratorMngrService;

	public boolean acquireEditLock(final HttpServletRequest request) {

		final String httpMethod = request.getMethod();
		// The method name is compared case-insensitively, so "GET" and "get" both skip validation
		// and locking.
		if (!httpMethod.equalsIgnoreCase("Get")) {
			validateApplicationId(request);
			final boolean lockAcquired = tryLock(request);

			if (!lockAcquired) {
				throw new ResourceAquiredException("Lock is aquired by another user, Max wait 10 Minutes.");
			}
		}

		// Returns true both for GET and for a granted lock, because every failure path throws
		// instead.
		return true;

	}

	private void validateApplicationId(final HttpServletRequest request) {
		// Validate the application id path variable
		String applicationId = null;
		// Spring's handler mapping stores the matched URI template variables under this attribute.
		// The attribute can be absent, which leaves applicationId null.
		final Map<String, String> pathVariables = (Map<String, String>) request
				.getAttribute(HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE);

		if (pathVariables != null) {
			applicationId = pathVariables.get("applicationid");
		}

		// For example, a POST to /v1/configuration/replicateTenantProperties without applicationid
		// passes, because the URI check ignores case. The same request on any other URI gets a
		// 404.
		if (!ConfigUtil.isNotEmptyOrNull(applicationId)
				&& !request.getRequestURI().equalsIgnoreCase("/v1/configuration/replicateTenantProperties")) {
			throw new ServerNameNotFoundException("applicationid not found.");
		}

	}

	private boolean tryLock(final HttpServletRequest request) {

		// getSession() creates a session when none exists, so a lock key is always available, but
		// a client without a session cookie gets a new key each time.
		final String sessionId = request.getSession().getId();
		return configuratorMngrService.editLockStatus(sessionId);
	}

	public void releaseEditLock(final HttpServletRequest request) {
		configuratorMngrService.deleteLockEntery(request.getSession().getId());
	}

}
