/*
 * Decides whether a request is authenticated and records its tenant scope in TenantStore.
 * authenticateRequest first clears the tenant, then branches on enableSecureAPI. In secure mode, a
 * GET may present an Api-Key header that is checked against a SHA-256 hash of the decrypted
 * security.key, and any other request needs an Authorization token validated by
 * ConfiguratorMngrService. In unsecure mode GET passes, and other methods need a tenant id header
 * that the service checks. initCipher runs after injection and must succeed before any Api-Key
 * check can decrypt the key.
 */
package com.tibco.fom.json.interceptors;

import com.tibco.aff.logclient.AFFLoggerFactory;
import com.tibco.aff.logclient.FOSLogger;
import com.tibco.fom.json.exception.TenantNotFoundException;
import com.tibco.mdm.configurator.modules.exception.TokenExpireException;
import com.tibco.mdm.configurator.modules.services.ConfiguratorMngrService;
import com.tibco.om.security.ed.EncrypterDecryptorUtil;
import com.tibco.om.th.TenantStore;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Optional;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.oauth2.common.exceptions.UnauthorizedUserException;
import org.springframework.stereotype.Component;

@Component
public class RequestAuthenticator {

	private static final FOSLogger LOGGER = AFFLoggerFactory.getFosLogger(RequestAuthenticator.class);

	@Autowired
	@Qualifier("configuratorMngrServiceImp")
	private ConfiguratorMngrService configuratorMngrService;

	@Autowired
	private TenantStore tenantStore;

	@Value("${enableSecureAPI}")
	private boolean enableSecureAPI;

	@Value("${security.key}")
	private String securityKey;

	/**
	 * Set once by initCipher. It stays null when getCipher throws.
	 */
	private EncrypterDecryptorUtil cipher;

	@PostConstruct
	public void initCipher() {
		try {
			cipher = EncrypterDecryptorUtil.getCipher();
		} catch (final Exception e) {
			LOGGER.error("initCipher", "Could not initialize cipher for algorithm: {}", new Object[]{cipher.getAlgorithm()});
		}
	}

	/**
	 * This method authenticates request.
	 * @param request The request to be authenticated
	 * @return <code>true</code> if the request could be authenticated, and <code>false</code> otherwise
	 * @throws TokenExpireException
	 */
	public boolean authenticateRequest(final HttpServletRequest request) throws TokenExpireException {

		// Clears any tenant id from an earlier call, so only this request's authentication path
		// can set one.
		tenantStore.setTenantId(null);
		if (enableSecureAPI) {
			return authenticateSecureApi(request);
		} else {
			return authenticateUnsecureApi(request);

		}
	}

	private boolean authenticateSecureApi(final HttpServletRequest request) throws TokenExpireException {

		final String httpMethod = request.getMethod();
		if (httpMethod.equalsIgnoreCase("GET")) {
			return authenticateGetRequest(request);
		} else {
			return authenticateReqeustWithToken(request);

		}
	}

	/**
	 * A present Api-Key header takes precedence: even when it is invalid, there is no fallback to
	 * the Authorization token.
	 */
	private boolean authenticateGetRequest(final HttpServletRequest request) throws TokenExpireException {
		final String apiKey = request.getHeader("Api-Key");
		if (apiKey != null) {
			return authenticateWithApiKey(request);
		}
		return authenticateReqeustWithToken(request);
	}

	private boolean authenticateWithApiKey(final HttpServletRequest request) {

		try {
			final String apiKey = request.getHeader("Api-Key");
			final String requestHashString = getHashString(apiKey);
			final String hashedString = hashString();
			// Compares the 64-character hex SHA-256 of the decrypted key with the part of the
			// decoded header before its first colon. The case-insensitive comparison lets
			// uppercase hex match.
			if (!hashedString.equalsIgnoreCase(requestHashString)) {
				throw new UnauthorizedUserException("Unauthorized Request");

			}
			// Only a matching key records the tenant id "*".
			tenantStore.setTenantId("*");
			return true;

		} catch (final Exception e) {
			// Every failure is rethrown wrapped in a RuntimeException, including the mismatch
			// above and an invalid Base64 header.
			throw new RuntimeException(e);
		}

	}

	private String getHashString(final String apiKey) {
		// Uses the basic Base64 decoder, which rejects URL-safe characters and line breaks by
		// throwing IllegalArgumentException.
		final byte[] decodedBytes = Base64.getDecoder().decode(apiKey);
		final String decodedString = new String(decodedBytes);
		// With no colon the whole decoded string is kept. An empty decoded string yields "".
		return decodedString.split(":")[0];
	}

	private String hashString() throws Exception {

		final MessageDigest mg = MessageDigest.getInstance("SHA-256");
		final String decodedSecurityKey = decodeSecurityKey();
		return bytesToHex(mg.digest(decodedSecurityKey.getBytes(StandardCharsets.UTF_8)));
	}

	private String decodeSecurityKey() throws Exception {
		return cipher.decrypt(securityKey);

	}

	/**
	 * Each byte is masked with 0xff to get 0 to 255 and written as two hex digits. For example,
	 * byte 0x0a gives "a", padded to "0a", and byte -1 gives "ff".
	 */
	private String bytesToHex(final byte[] hash) {
		final StringBuilder hexString = new StringBuilder(2 * hash.length);
		for (final byte b : hash) {
			final String hex = Integer.toHexString(0xff & b);
			if (hex.length() == 1) {
				hexString.append('0');
			}
			hexString.append(hex);
		}

		return hexString.toString();
	}

	private boolean authenticateReqeustWithToken(final HttpServletRequest request) throws TokenExpireException {

		String authorizationHeaderValue = request.getHeader("Authorization");
		// A missing Authorization header fails at once, before the service is consulted.
		if (authorizationHeaderValue == null) {
			throw new UnauthorizedUserException("Unauthorized Request");

		}

		if (authorizationHeaderValue.startsWith("Bearer")) {
			// Drops "Bearer" plus one separator character, so "Bearer abc" becomes "abc". A header
			// without that prefix is passed on unchanged.
			authorizationHeaderValue = authorizationHeaderValue.substring("Bearer".length() + 1);
		}

		// In secure mode the token is checked with no tenant id. A false result is turned into an
		// exception, so this method never returns false.
		final boolean authenticated = configuratorMngrService.userAuthentication(enableSecureAPI, authorizationHeaderValue, null);
		if (!authenticated) {
			throw new UnauthorizedUserException("Invalid token");

		}
		return true;
	}

	private boolean authenticateUnsecureApi(final HttpServletRequest request) throws TokenExpireException {

		final String httpMethod = request.getMethod();
		if (httpMethod.equalsIgnoreCase("GET")) {
			// An unsecure GET is always accepted. The Api-Key value is not checked; it only marks
			// the tenant as "*".
			final String apiKey = request.getHeader("Api-Key");
			if (apiKey != null) {
				tenantStore.setTenantId("*");
			}
			return true;
		}

		final Optional<String> tenantIDOptional = extractTenantID(request);
		if (tenantIDOptional.isEmpty()) {
			throw new TenantNotFoundException("Tenant id not found.");
		} else {
			// Unlike the secure path, a false result from the service is returned as is, and the
			// interceptor then throws Unauthorized.
			return configuratorMngrService.userAuthentication(enableSecureAPI, null, tenantIDOptional.get());
		}

	}

	private Optional<String> extractTenantID(final HttpServletRequest request) {

		String tenantID = request.getHeader("tenantID");
		// The tenantID header wins unless it is missing or blank, in which case tenant_id is used.
		// A blank tenant_id is still returned as a present value, while a missing one gives an
		// empty Optional.
		if (tenantID == null || tenantID.isBlank()) {
			tenantID = request.getHeader("tenant_id");
		}
		return Optional.ofNullable(tenantID);
	}

}
