/*
 * Spring MVC interceptor that wraps each handled request: preHandle authenticates it and then
 * takes the edit lock, and afterCompletion releases that lock for non-GET requests. Authentication
 * must succeed before any lock is requested. Spring calls afterCompletion only when preHandle
 * returned true, so a release follows only a request that passed both steps.
 */
package com.tibco.fom.json.interceptors;

import com.tibco.mdm.configurator.modules.exception.TokenExpireException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

@Component
public class ConfiguratorInterceptor extends HandlerInterceptorAdapter {

	private final RequestAuthenticator requestAuthenticator;
	private final EditLockAdapter editLockAdapter;

	public ConfiguratorInterceptor(final RequestAuthenticator requestAuthenticator, final EditLockAdapter editLockAdapter) {
		this.requestAuthenticator = requestAuthenticator;
		this.editLockAdapter = editLockAdapter;
	}

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws TokenExpireException {

		final boolean authenticated = requestAuthenticator.authenticateRequest(request);
		if (authenticated) {
			return editLockAdapter.acquireEditLock(request);
		} else {
			// A failed authentication throws instead of returning false, so the request ends
			// through exception handling rather than as a silently skipped handler.
			throw new RuntimeException("Unauthorized");
		}
	}

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {

		// acquireEditLock takes no lock for GET, so only other methods release one. This runs even
		// when the handler threw, which frees the lock on errors too.
		final String httpMethod = request.getMethod();
		if (!httpMethod.equalsIgnoreCase("GET")) {
			editLockAdapter.releaseEditLock(request);
		}
	}
}
