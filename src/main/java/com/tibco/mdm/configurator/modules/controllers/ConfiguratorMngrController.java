/*
 * Serves the configurator's browser client as JSON actions on one URL. Each POST is routed by its
 * "action" parameter, and a plain GET answers with an empty success reply. Login is the one action
 * without a session check: it records the session id in authenticatedSession, and every other
 * handler first calls sessionExpired and returns its reply when the session is new or
 * unregistered. Past that check, a handler validates request parameters, calls
 * ConfiguratorMngrService, and wraps the outcome as success, message, level and type in a JSON
 * string stored under "data" for the "json" view. Actions that change the document read back the
 * part they touched and return it as the message.
 */
package com.tibco.mdm.configurator.modules.controllers;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;
import com.tibco.mdm.configurator.ConfiguratorManager;
import com.tibco.mdm.configurator.modules.services.ConfiguratorMngrService;
import com.tibco.mdm.configurator.modules.services.utlities.ConfigUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

import springfox.documentation.annotations.ApiIgnore;

/**
 * Controller class for Configurator Manager.
 */
@Controller
@RequestMapping("/ConfiguratorManager.do")
@ApiIgnore
public class ConfiguratorMngrController {

	/**
	 * Maps a session id to the user name that logged in under it; sessionExpired accepts a session
	 * only while its id is a key here. Being static, one map serves every request and every
	 * instance of this controller, and ConcurrentHashMap lets concurrent requests read and change
	 * it. In this class, login adds entries while logout and sessionExpired remove them.
	 * ConcurrentHashMap rejects null keys and values; login's non-empty user name check keeps
	 * nulls out.
	 */
	public static Map<String, String> authenticatedSession = new ConcurrentHashMap<String, String>();

	static AFFLogger logger = AFFLoggerFactory.getLogger(ConfiguratorManager.class);

	/**
	 * The qualifier selects the bean named configuratorMngrServiceImp, so another implementation
	 * of the interface in the context does not make injection ambiguous; every action hands its
	 * document work to this service.
	 */
	@Autowired
	@Qualifier("configuratorMngrServiceImp")
	private ConfiguratorMngrService configuratorMngrService;
	
	/**
	 * Replaces the injected service, so every handler below calls whatever instance is set here.
	 */
	public void setConfiguratorMngrService(ConfiguratorMngrService configuratorMngrService) {
        this.configuratorMngrService = configuratorMngrService;
    }

	/**
	 * Source of the user-facing texts, looked up by keys under login.error.*; every lookup in this
	 * class passes "ERROR" as the default, so a missing key still yields a message rather than
	 * null.
	 */
	@Autowired
	private Properties configProperties;
	
	private String sessionId = null;
	
	private HttpSession session = null;

	/**
	 * This function handles GET request
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(method = RequestMethod.GET)
	public ModelAndView getRequest(final HttpServletRequest request, final HttpServletResponse response) throws Exception {

		// GET goes through the same session check as the POST actions, so a caller that has not
		// logged in receives the logout-typed expiry reply instead of the reply below.
		ModelAndView mv = sessionExpired(request);
		if (mv != null) {
			return mv;
		}

		// The message is an empty object; the reply carries no data beyond the fact that the
		// session check passed.
		JSONObject obj = new JSONObject();
		JSONObject jobj = new JSONObject();
		obj.put("success", true);
		obj.put("message", jobj);
		obj.put("level", "info");
		obj.put("type", "GET");
		HashMap<String, String> model = new HashMap<String, String>();
		model.put("data", obj.toString());
		// View name and model name are both "json", and the serialized envelope travels as the
		// single "data" entry; every handler in this class builds its reply the same way.
		return new ModelAndView("json", "json", model);
	}

	/**
	 * This function handles the login request for Configurator Manager.
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 * @throws JSONException
	 */
	@RequestMapping(method = RequestMethod.POST, params = { "action=login" })
	public ModelAndView login(final HttpServletRequest request, final HttpServletResponse response)
			throws JSONException, Exception {

		// There is no sessionExpired call here, since the caller has no registered session yet;
		// every other handler, GET included, requires one.
		JSONObject obj = new JSONObject();

		String username = request.getParameter("userName");
		String password = request.getParameter("password");
		// Read once and used twice: passed to the service login and stored in the session and
		// reply as isCloudMode.
		boolean isCloudMode = PluginsHandler.isCloudMode();

		// Both fields must be non-empty; otherwise the service is never called and the
		// usernamePassMissing text is returned with success false.
		if (!ConfigUtil.isEmptyOrNull(username) && !ConfigUtil.isEmptyOrNull(password)) {
			String msg = "";
			// Credentials are checked by the service against MQ_HOME and the current config file
			// as reported by PluginsHandler, together with the cloud-mode flag.
			boolean isSuccess = configuratorMngrService.login(username, password, PluginsHandler.getMQ_HOME(),
					PluginsHandler.getMQ_CONFIG_FILE(), isCloudMode);
			if (isSuccess) {
				// Uses the default application name when no config file is set, so a null config
				// file name does not reach the document load below.
				String appName = PluginsHandler.getMQ_CONFIG_FILE() != null ? PluginsHandler.getMQ_CONFIG_FILE()
						: PluginsHandler.getDefaultApp();
				// Valid credentials alone do not complete the login; the session configuration
				// document must also load, and its outcome replaces isSuccess.
				JSONObject jobj = configuratorMngrService.loadSessionConfigDoc(PluginsHandler.getMQ_HOME(), appName, true);

				// A reply without "success" counts as failure; "msg" is kept so a load error can
				// be shown instead of the generic credential error text.
				isSuccess = jobj.has("success") ? jobj.getBoolean("success") : false;
				msg = jobj.has("msg") ? jobj.getString("msg") : "";
			}
			obj.put("success", isSuccess);
			obj.put("level", "info");

			// Example: accepted credentials but a document reply of {"success":false} with no msg
			// ends in the else branch with the worngUsernamePass text, and no session is
			// registered.
			if (isSuccess) {

				JSONObject configObj = new JSONObject();
				configObj.put("isCloudMode", isCloudMode);
				obj.put("message", configObj);

				// getSession creates a session when the request has none, so the id removed next
				// is either a fresh one or the id the client brought.
				HttpSession session = request.getSession();
				// Drops any entry under the pre-login id; without this, an id registered by an
				// earlier login in the same session would keep its entry after the id change
				// below.
				authenticatedSession.remove(session.getId());
				// a new session id once logged in, so that an id known before the login is worth nothing
				String sessionId = request.changeSessionId();
				// The attribute is stored on the session object, which changeSessionId keeps, so
				// it stays readable under the new id.
				session.setAttribute("isCloudMode", isCloudMode);
				// Stores the user only when no entry exists under the new id, so an entry already
				// present is not overwritten.
				if (authenticatedSession.get(sessionId) == null) {
					authenticatedSession.put(sessionId, username);
				}
			} else {
				// Prefers the service's message, such as one from a failed document load; when it
				// is empty the worngUsernamePass text is used.
				obj.put("message",
						ConfigUtil.isNotEmptyOrNull(msg) ? msg
								: configProperties.getProperty("login.error.worngUsernamePass", "ERROR"));
			}
		} else {
			// The level is "info" here, as in the failure path above, while most other handlers
			// use "error" for missing parameters.
			obj.put("success", false);
			obj.put("message", configProperties.getProperty("login.error.usernamePassMissing", "ERROR"));
			obj.put("level", "info");
		}

		// Echoes the submitted user name, or an empty string when it was missing, on success and
		// failure alike.
		obj.put("username", ConfigUtil.isNotEmptyOrNull(username) ? username : "");
		obj.put("type", "login");

		HashMap<String, String> model = new HashMap<String, String>();
		model.put("data", obj.toString());
		return new ModelAndView("json", "json", model);
	}

	/**
	 * This function handles the logout request for Configurator Manager.
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 * @throws JSONException
	 */
	@RequestMapping(method = RequestMethod.POST, params = { "action=logout" })
	public ModelAndView logout(final HttpServletRequest request, final HttpServletResponse response)
			throws JSONException, Exception {

		// Only a registered session can log out; an unregistered or new one gets the expiry reply,
		// which itself invalidates the session and clears the map.
		ModelAndView mv = sessionExpired(request);
		if (mv != null) {
			return mv;
		}

		JSONObject obj = new JSONObject();
		JSONObject jobj = new JSONObject();

		HttpSession session = request.getSession();
		// The id is read before invalidation, so the map removal below still has the right key
		// after the session is gone.
		String sessionId = session.getId();

		// Clear the cache from session
		if (authenticatedSession.get(sessionId) != null) {
			session.invalidate();
			authenticatedSession.remove(sessionId);
		}

		// The edit lock is not released in this handler; deleteLockEntery is a separate action,
		// and sessionExpired releases the lock on expiry.
		obj.put("success", true);
		obj.put("message", jobj);
		obj.put("level", "info");
		obj.put("type", "logout");
		HashMap<String, String> model = new HashMap<String, String>();
		model.put("data", obj.toString());
		return new ModelAndView("json", "json", model);
	}

	/**
	 * This function returns the server list from configuration document.
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 * @throws JSONException
	 */
	@RequestMapping(method = RequestMethod.POST, params = { "action=cluster" })
	public ModelAndView cluster(final HttpServletRequest request, final HttpServletResponse response)
			throws JSONException, Exception {

		ModelAndView mv = sessionExpired(request);
		if (mv != null) {
			return mv;
		}

		// Takes no parameters; the whole server list from the service becomes the message, and
		// success is true unless the service throws.
		JSONObject obj = new JSONObject();
		JSONObject jobj = configuratorMngrService.getClusterJson();
		obj.put("message", jobj);
		obj.put("success", true);
		obj.put("level", "info");
		obj.put("type", "cluster");
		HashMap<String, String> model = new HashMap<String, String>();
		model.put("data", obj.toString());
		return new ModelAndView("json", "json", model);
	}

	/**
	 * This function returns the category list from configuration document.
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 * @throws JSONException
	 */
	@RequestMapping(method = RequestMethod.POST, params = { "action=getCategory" })
	public ModelAndView getCategory(final HttpServletRequest request, final HttpServletResponse response)
			throws JSONException, Exception {

		ModelAndView mv = sessionExpired(request);
		if (mv != null) {
			return mv;
		}

		JSONObject obj = new JSONObject();

		// Both serverName and visibility are required and handed to the service unchanged; the
		// category list it returns becomes the message.
		String serverName = request.getParameter("serverName");
		String visibility = request.getParameter("visibility");

		if (ConfigUtil.isNotEmptyOrNull(serverName) && ConfigUtil.isNotEmptyOrNull(visibility)) {
			JSONObject jobj = configuratorMngrService.getCategoryJson(serverName, visibility);
			obj.put("message", jobj);
			obj.put("success", true);
			obj.put("level", "info");
		} else {
			// Missing parameters give success false and level "error" with the missingParameters
			// text; the service is not called.
			obj.put("message", configProperties.getProperty("login.error.missingParameters", "ERROR"));
			obj.put("success", false);
			obj.put("level", "error");
		}
		obj.put("type", "getCategory");
		HashMap<String, String> model = new HashMap<String, String>();
		model.put("data", obj.toString());
		return new ModelAndView("json", "json", model);
	}

	/**
	 * This function returns the configuration details from configuration document
	 * for a category.
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 * @throws JSONException
	 */
	@RequestMapping(method = RequestMethod.POST, params = { "action=getConfigValue" })
	public ModelAndView getConfigValue(final HttpServletRequest request, final HttpServletResponse response)
			throws JSONException, Exception {

		ModelAndView mv = sessionExpired(request);
		if (mv != null) {
			return mv;
		}

		JSONObject obj = new JSONObject();

		String serverName = request.getParameter("serverName");
		String categoryName = request.getParameter("categoryName");
		String visibility = request.getParameter("visibility");
		// parentCategory is optional: it is never checked and reaches the service as null when the
		// client leaves it out, here and in every handler below that reads it.
		String parentCategory = request.getParameter("parentCategory");

		if (ConfigUtil.isNotEmptyOrNull(serverName) && ConfigUtil.isNotEmptyOrNull(categoryName)
				&& ConfigUtil.isNotEmptyOrNull(visibility)) {
			// The last argument is false here and true in loadDefault; apart from the type tag,
			// that is the only difference between the two actions.
			JSONObject jobj = configuratorMngrService.getConfigValueJson(serverName, parentCategory, categoryName,
					visibility, false);
			obj.put("message", jobj);
			obj.put("success", true);
			obj.put("level", "info");

		} else {
			obj.put("message", configProperties.getProperty("login.error.missingParameters", "ERROR"));
			obj.put("success", false);
			obj.put("level", "error");
		}

		obj.put("type", "getConfigValue");
		HashMap<String, String> model = new HashMap<String, String>();
		model.put("data", obj.toString());
		return new ModelAndView("json", "json", model);
	}

	/**
	 * This function returns the default configuration details for a category from
	 * configuration document.
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 * @throws JSONException
	 */
	@RequestMapping(method = RequestMethod.POST, params = { "action=loadDefault" })
	public ModelAndView loadDefault(final HttpServletRequest request, final HttpServletResponse response)
			throws JSONException, Exception {

		ModelAndView mv = sessionExpired(request);
		if (mv != null) {
			return mv;
		}

		JSONObject obj = new JSONObject();

		String serverName = request.getParameter("serverName");
		String categoryName = request.getParameter("categoryName");
		String visibility = request.getParameter("visibility");
		String parentCategory = request.getParameter("parentCategory");

		if (ConfigUtil.isNotEmptyOrNull(serverName) && ConfigUtil.isNotEmptyOrNull(categoryName)
				&& ConfigUtil.isNotEmptyOrNull(visibility)) {
			// Same lookup as getConfigValue but with true as the last argument.
			JSONObject jobj = configuratorMngrService.getConfigValueJson(serverName, parentCategory, categoryName,
					visibility, true);
			obj.put("message", jobj);
			obj.put("success", true);
			obj.put("level", "info");
		} else {
			obj.put("message", configProperties.getProperty("login.error.missingParameters", "ERROR"));
			obj.put("success", false);
			obj.put("level", "error");
		}

		// The reply is tagged "getCategory", the same tag getCategory uses, so a client that tells
		// replies apart by type sees both under that name.
		obj.put("type", "getCategory");
		HashMap<String, String> model = new HashMap<String, String>();
		model.put("data", obj.toString());
		return new ModelAndView("json", "json", model);
	}

	/**
	 * This function adds a configuration value for a category in configuration
	 * document.
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 * @throws JSONException
	 */
	@RequestMapping(method = RequestMethod.POST, params = { "action=addConfigValue" })
	public ModelAndView addConfigValue(final HttpServletRequest request, final HttpServletResponse response)
			throws JSONException, Exception {

		ModelAndView mv = sessionExpired(request);
		if (mv != null) {
			return mv;
		}

		JSONObject obj = new JSONObject();

		String serverName = request.getParameter("serverName");
		String categoryName = request.getParameter("categoryName");
		String configJson = request.getParameter("configJson");
		String visibility = request.getParameter("visibility");
		String parentCategory = request.getParameter("parentCategory");

		// Requires configJson besides server, category and visibility; configJson is passed to the
		// service as raw text and is not parsed here.
		if (ConfigUtil.isNotEmptyOrNull(serverName) && ConfigUtil.isNotEmptyOrNull(categoryName)
				&& ConfigUtil.isNotEmptyOrNull(configJson) && ConfigUtil.isNotEmptyOrNull(visibility)) {
			boolean isSaved = configuratorMngrService.addConfigValue(serverName, parentCategory, categoryName,
					configJson);

			// The values are read back even when saving failed; in that case the message is the
			// saveConfigValueErrorMsg text and the object fetched here goes unused.
			JSONObject jobj = configuratorMngrService.getConfigValueJson(serverName, parentCategory, categoryName,
					visibility, false);
			obj.put("message", isSaved ? jobj
					: configProperties.getProperty("login.error.saveConfigValueErrorMsg", "ERROR"));
			obj.put("success", isSaved);
			obj.put("level", "info");
		} else {
			// Missing parameters use the save error text rather than missingParameters, with level
			// "error".
			obj.put("message", configProperties.getProperty("login.error.saveConfigValueErrorMsg", "ERROR"));
			obj.put("success", false);
			obj.put("level", "error");
		}
		// The tag is "addConfigValues", which differs from the action name addConfigValue.
		obj.put("type", "addConfigValues");
		HashMap<String, String> model = new HashMap<String, String>();
		model.put("data", obj.toString());
		return new ModelAndView("json", "json", model);
	}

	/**
	 * This function edits a server attribute in configuration document.
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 * @throws JSONException
	 */
	@RequestMapping(method = RequestMethod.POST, params = { "action=editServer" })
	public ModelAndView editServer(final HttpServletRequest request, final HttpServletResponse response)
			throws JSONException, Exception {

		ModelAndView mv = sessionExpired(request);
		if (mv != null) {
			return mv;
		}

		JSONObject obj = new JSONObject();

		String serverName = request.getParameter("serverName");
		String serverJson = request.getParameter("serverJson");

		// Both the server name and its JSON are required; serverJson goes to the service as raw
		// text.
		if (ConfigUtil.isNotEmptyOrNull(serverName) && ConfigUtil.isNotEmptyOrNull(serverJson)) {
			boolean isSaved = configuratorMngrService.editServer(serverName, serverJson);

			// On success the message is the full cluster JSON read after the edit; on failure it
			// is the errorMsg text and success is false.
			JSONObject jobj = configuratorMngrService.getClusterJson();
			obj.put("message", isSaved ? jobj : configProperties.getProperty("login.error.errorMsg", "ERROR"));
			obj.put("success", isSaved);
			obj.put("level", "info");
		} else {
			obj.put("message", configProperties.getProperty("login.error.missingParameters", "ERROR"));
			obj.put("success", false);
			obj.put("level", "error");
		}
		obj.put("type", "editServer");
		HashMap<String, String> model = new HashMap<String, String>();
		model.put("data", obj.toString());
		return new ModelAndView("json", "json", model);
	}

	/**
	 * This function edits category information in configuration document.
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 * @throws JSONException
	 */
	@RequestMapping(method = RequestMethod.POST, params = { "action=editCategory" })
	public ModelAndView editCategory(final HttpServletRequest request, final HttpServletResponse response)
			throws JSONException, Exception {

		ModelAndView mv = sessionExpired(request);
		if (mv != null) {
			return mv;
		}

		JSONObject obj = new JSONObject();

		String serverName = request.getParameter("serverName");
		String categoryName = request.getParameter("categoryName");
		String categoryJson = request.getParameter("categoryJson");
		String visibility = request.getParameter("visibility");
		String parentCategory = request.getParameter("parentCategory");

		if (ConfigUtil.isNotEmptyOrNull(serverName) && ConfigUtil.isNotEmptyOrNull(categoryName)
				&& ConfigUtil.isNotEmptyOrNull(categoryJson) && ConfigUtil.isNotEmptyOrNull(visibility)) {
			// The category JSON is applied under the optional parent; afterwards the category list
			// for this server and visibility is read back as the reply.
			boolean isSaved = configuratorMngrService.editCategory(serverName, parentCategory, categoryName,
					categoryJson);

			JSONObject jobj = configuratorMngrService.getCategoryJson(serverName, visibility);
			obj.put("message", isSaved ? jobj : configProperties.getProperty("login.error.errorMsg", "ERROR"));
			obj.put("success", isSaved);
			obj.put("level", "info");
		} else {
			obj.put("message", configProperties.getProperty("login.error.missingParameters", "ERROR"));
			obj.put("success", false);
			obj.put("level", "error");
		}
		obj.put("type", "editCategory");
		HashMap<String, String> model = new HashMap<String, String>();
		model.put("data", obj.toString());
		return new ModelAndView("json", "json", model);
	}

	/**
	 * This function edits a category configuration value in configuration document.
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 * @throws JSONException
	 */
	@RequestMapping(method = RequestMethod.POST, params = { "action=editConfigValue" })
	public ModelAndView editConfigValue(final HttpServletRequest request, final HttpServletResponse response)
			throws JSONException, Exception {

		ModelAndView mv = sessionExpired(request);
		if (mv != null) {
			return mv;
		}

		JSONObject obj = new JSONObject();

		String serverName = request.getParameter("serverName");
		String categoryName = request.getParameter("categoryName");
		String configJson = request.getParameter("configJson");
		String visibility = request.getParameter("visibility");
		String parentCategory = request.getParameter("parentCategory");

		if (ConfigUtil.isNotEmptyOrNull(serverName) && ConfigUtil.isNotEmptyOrNull(categoryName)
				&& ConfigUtil.isNotEmptyOrNull(configJson) && ConfigUtil.isNotEmptyOrNull(visibility)) {
			// Same flow as addConfigValue, with editConfigValue as the changing call and the same
			// read-back of the category's values.
			boolean isSaved = configuratorMngrService.editConfigValue(serverName, parentCategory, categoryName,
					configJson);

			JSONObject jobj = configuratorMngrService.getConfigValueJson(serverName, parentCategory, categoryName,
					visibility, false);
			obj.put("message", isSaved ? jobj
					: configProperties.getProperty("login.error.saveConfigValueErrorMsg", "ERROR"));
			obj.put("success", isSaved);
			obj.put("level", "info");
		} else {
			// Missing parameters again use the save error text, not missingParameters.
			obj.put("message", configProperties.getProperty("login.error.saveConfigValueErrorMsg", "ERROR"));
			obj.put("success", false);
			obj.put("level", "error");
		}
		obj.put("type", "editConfigValue");
		HashMap<String, String> model = new HashMap<String, String>();
		model.put("data", obj.toString());
		return new ModelAndView("json", "json", model);
	}

	/**
	 * This function saves a default category configuration value in configuration
	 * document.
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 * @throws JSONException
	 */
	@RequestMapping(method = RequestMethod.POST, params = { "action=saveDefaultConfigValues" })
	public ModelAndView saveDefaultConfigValues(final HttpServletRequest request, final HttpServletResponse response)
			throws JSONException, Exception {

		ModelAndView mv = sessionExpired(request);
		if (mv != null) {
			return mv;
		}

		JSONObject obj = new JSONObject();

		String serverName = request.getParameter("serverName");
		String categoryName = request.getParameter("categoryName");
		String configJson = request.getParameter("configJson");
		String visibility = request.getParameter("visibility");
		String parentCategory = request.getParameter("parentCategory");

		if (ConfigUtil.isNotEmptyOrNull(serverName) && ConfigUtil.isNotEmptyOrNull(categoryName)
				&& ConfigUtil.isNotEmptyOrNull(configJson) && ConfigUtil.isNotEmptyOrNull(visibility)) {
			// Stores configJson as the category's defaults through the service.
			boolean isSaved = configuratorMngrService.saveDefaultConfigValues(serverName, parentCategory, categoryName,
					configJson);

			// The read-back passes false, as getConfigValue does, not true as loadDefault does.
			JSONObject jobj = configuratorMngrService.getConfigValueJson(serverName, parentCategory, categoryName,
					visibility, false);
			obj.put("message", isSaved ? jobj
					: configProperties.getProperty("login.error.saveConfigValueErrorMsg", "ERROR"));
			obj.put("success", isSaved);
			obj.put("level", "info");
		} else {
			obj.put("message", configProperties.getProperty("login.error.saveConfigValueErrorMsg", "ERROR"));
			obj.put("success", false);
			obj.put("level", "error");
		}
		obj.put("type", "saveDefaultConfigValues");
		HashMap<String, String> model = new HashMap<String, String>();
		model.put("data", obj.toString());
		return new ModelAndView("json", "json", model);
	}

	/**
	 * This function saves the configuration document.
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 * @throws JSONException
	 */
	@RequestMapping(method = RequestMethod.POST, params = { "action=save" })
	public ModelAndView save(final HttpServletRequest request, final HttpServletResponse response)
			throws JSONException, Exception {

		ModelAndView mv = sessionExpired(request);
		if (mv != null) {
			return mv;
		}

		JSONObject obj = new JSONObject();
		JSONObject jobj = new JSONObject();

		// The description is optional and may reach the service as null.
		String description = request.getParameter("description");
		// The configuration name is a constant, so the check on the next line always holds and the
		// reply always carries message, success and level.
		String configurationName = "InitialConfig";
		if (ConfigUtil.isNotEmptyOrNull(configurationName)) {
			// Writes the document for MQ_HOME and the current config file; the message stays an
			// empty object, so only success reports the outcome.
			boolean success = configuratorMngrService.saveConfiguration(PluginsHandler.getMQ_HOME(),
					PluginsHandler.getMQ_CONFIG_FILE(), configurationName, description);
			obj.put("message", jobj);
			obj.put("success", success);
			obj.put("level", "info");
		}

		obj.put("type", "save");
		HashMap<String, String> model = new HashMap<String, String>();
		model.put("data", obj.toString());
		return new ModelAndView("json", "json", model);
	}

	/**
	 * This function handles the Edit/View button request.
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 * @throws JSONException
	 */
	@RequestMapping(method = RequestMethod.POST, params = { "action=editStatus" })
	public ModelAndView editStatus(final HttpServletRequest request, final HttpServletResponse response)
			throws JSONException, Exception {

		ModelAndView mv = sessionExpired(request);
		if (mv != null) {
			return mv;
		}

		JSONObject obj = new JSONObject();

		HttpSession session = request.getSession();
		String sessionId = session.getId();
		String msg = "";
		boolean editStatusResult = false;
		// Users for whom checkROLEofUser is false never reach editLockStatus, so they get
		// isEditEnabled false and no lock request is made.
		boolean isRoleAdmin = configuratorMngrService.checkROLEofUser();
		if (isRoleAdmin) {
			// The lock request is keyed by the session id, the same key deleteLockEntery and
			// sessionExpired use to release it.
			editStatusResult = configuratorMngrService.editLockStatus(sessionId);
		}
		// Success is true even when the lock is refused; the result sits in isEditEnabled.
		// Example: a non-admin receives {"isRoleAdmin":false,"isEditEnabled":false}.
		obj.put("success", true);
		obj.put("level", "info");
		JSONObject configObj = new JSONObject();
		configObj.put("isRoleAdmin", isRoleAdmin);
		configObj.put("isEditEnabled", editStatusResult);
		obj.put("message", configObj);
		obj.put("type", "editStatus");
		HashMap<String, String> model = new HashMap<String, String>();
		model.put("data", obj.toString());
		return new ModelAndView("json", "json", model);
	}

	/**
	 * This functions delete's the edit lock entry of the current session.
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 * @throws JSONException
	 */
	@RequestMapping(method = RequestMethod.POST, params = { "action=deleteLockEntery" })
	public ModelAndView deleteLockEntery(final HttpServletRequest request, final HttpServletResponse response)
			throws JSONException, Exception {

		ModelAndView mv = sessionExpired(request);
		if (mv != null) {
			return mv;
		}

		JSONObject obj = new JSONObject();

		HttpSession session = request.getSession();
		String sessionId = session.getId();
		String msg = "";
		// Releases the lock held under this session id; the service's boolean is reported as
		// isEditEnabled, and the reply carries the "editStatus" tag, not this action's name.
		boolean editStatusResult = configuratorMngrService.deleteLockEntery(sessionId);
		obj.put("success", true);
		obj.put("level", "info");
		JSONObject configObj = new JSONObject();
		configObj.put("isEditEnabled", editStatusResult);
		obj.put("message", configObj);
		obj.put("type", "editStatus");
		HashMap<String, String> model = new HashMap<String, String>();
		model.put("data", obj.toString());
		return new ModelAndView("json", "json", model);
	}

	/**
	 * This function saves the configuration document and redeploy's it to the
	 * given server.
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 * @throws JSONException
	 */
	@RequestMapping(method = RequestMethod.POST, params = { "action=saveRedeploy" })
	public ModelAndView saveRedeploy(final HttpServletRequest request, final HttpServletResponse response)
			throws JSONException, Exception {

		ModelAndView mv = sessionExpired(request);
		if (mv != null) {
			return mv;
		}

		JSONObject obj = new JSONObject();
		JSONObject jobj = new JSONObject();

		// Declared outside the try so the catch can tell whether the save had already succeeded
		// when an exception arrived.
		boolean isSaved = false;

		// Unlike most handlers, this one catches any exception and still returns a JSON reply
		// instead of letting the exception propagate.
		try {
			String serverName = request.getParameter("serverName");
			String hostName = request.getParameter("hostName");
			// The port is optional; an empty one is replaced below.
			String cimHotdeploymentServicePort = request.getParameter("port");
			String description = request.getParameter("description");
			String configurationName = "InitialConfig";

			// serverName and hostName are required; since configurationName is a constant, only
			// those two request values decide this branch.
			if (ConfigUtil.isNotEmptyOrNull(serverName) && ConfigUtil.isNotEmptyOrNull(hostName)
					&& ConfigUtil.isNotEmptyOrNull(configurationName)) {
				// The save runs first, and redeployConfiguration is called only when it succeeds,
				// so a failed save never reaches the redeploy.
				isSaved = configuratorMngrService.saveConfiguration(PluginsHandler.getMQ_HOME(),
						PluginsHandler.getMQ_CONFIG_FILE(), configurationName, description);
				if (isSaved) {
					// An empty port falls back to the system property
					// CIM_HOTDEPLOYMENTSERVICE_PORT, which is null when that property is unset.
					if (ConfigUtil.isEmptyOrNull(cimHotdeploymentServicePort))
						cimHotdeploymentServicePort = System.getProperty("CIM_HOTDEPLOYMENTSERVICE_PORT");

					boolean isRedeploy = configuratorMngrService.redeployConfiguration(serverName, hostName,
							cimHotdeploymentServicePort);
					// Success and message follow the redeploy; a failed redeploy after a good save
					// reports success false with the redeployErrorMsg text, even though the save
					// has already been written.
					obj.put("message", isRedeploy ? jobj
							: configProperties.getProperty("login.error.redeployErrorMsg", "ERROR"));
					obj.put("success", isRedeploy);
					obj.put("level", "info");
				} else {
					// A save that returns false gives the saveErrorMsg text with level "info".
					obj.put("message", configProperties.getProperty("login.error.saveErrorMsg", "ERROR"));
					obj.put("success", false);
					obj.put("level", "info");
				}
			} else {
				// A missing server or host name uses the redeployErrorMsg text with level "error".
				obj.put("message", configProperties.getProperty("login.error.redeployErrorMsg", "ERROR"));
				obj.put("success", false);
				obj.put("level", "error");
			}
			obj.put("type", "saveRedeploy");
		} catch (Exception e) {
			try {
				// Example: the save returns true, then redeployConfiguration throws; isSaved is
				// true, so the message is the redeployErrorMsg text. Had the save itself thrown,
				// isSaved would still be false and the saveErrorMsg text would be used.
				obj.put("message", isSaved ? configProperties.getProperty("login.error.redeployErrorMsg", "ERROR")
						: configProperties.getProperty("login.error.saveErrorMsg", "ERROR"));
				obj.put("success", false);
				obj.put("level", "error");
				// In this path the reply is tagged "save", not "saveRedeploy".
				obj.put("type", "save");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// Both exceptions are only printed with printStackTrace; the reply built so far is
			// still returned below.
			e.printStackTrace();
		}
		HashMap<String, String> model = new HashMap<String, String>();
		model.put("data", obj.toString());
		return new ModelAndView("json", "json", model);
	}

	/**
	 * This function delete's a server from configuration document.
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 * @throws JSONException
	 */
	@RequestMapping(method = RequestMethod.POST, params = { "action=deleteServer" })
	public ModelAndView deleteServer(final HttpServletRequest request, final HttpServletResponse response)
			throws JSONException, Exception {

		ModelAndView mv = sessionExpired(request);
		if (mv != null) {
			return mv;
		}

		JSONObject obj = new JSONObject();

		String serverName = request.getParameter("serverName");
		if (ConfigUtil.isNotEmptyOrNull(serverName)) {
			// Unlike the other edits, the service returns a JSON result here, so the handler reads
			// "success", with an absent key counting as failure, and "msg" from it.
			JSONObject resJobj = configuratorMngrService.deleteServer(serverName);
			boolean isSaved = resJobj.has("success") ? resJobj.getBoolean("success") : false;
			if (isSaved) {
				// The cluster list is read only on success, unlike the other edit handlers, which
				// read back in both cases.
				JSONObject jobj = configuratorMngrService.getClusterJson();
				obj.put("message", jobj);
			} else {
				// A non-empty "msg" from the service wins over errorMsg. Example:
				// {"success":false} with no msg gives the errorMsg text.
				String msg = resJobj.has("msg") && ConfigUtil.isNotEmptyOrNull(resJobj.getString("msg"))
						? resJobj.getString("msg")
						: configProperties.getProperty("login.error.errorMsg", "ERROR");
				obj.put("message", msg);
			}
			obj.put("success", isSaved);
			obj.put("level", "info");

		} else {
			obj.put("message", configProperties.getProperty("login.error.missingParameters", "ERROR"));
			obj.put("success", false);
			obj.put("level", "error");
		}
		obj.put("type", "deleteServer");
		HashMap<String, String> model = new HashMap<String, String>();
		model.put("data", obj.toString());
		return new ModelAndView("json", "json", model);
	}

	/**
	 * This function delete's a category from configuration document.
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 * @throws JSONException
	 */
	@RequestMapping(method = RequestMethod.POST, params = { "action=deleteCategory" })
	public ModelAndView deleteCategory(final HttpServletRequest request, final HttpServletResponse response)
			throws JSONException, Exception {

		ModelAndView mv = sessionExpired(request);
		if (mv != null) {
			return mv;
		}

		JSONObject obj = new JSONObject();

		String serverName = request.getParameter("serverName");
		String categoryName = request.getParameter("categoryName");
		String visibility = request.getParameter("visibility");
		String parentCategory = request.getParameter("parentCategory");

		if (ConfigUtil.isNotEmptyOrNull(serverName) && ConfigUtil.isNotEmptyOrNull(categoryName)
				&& ConfigUtil.isNotEmptyOrNull(visibility)) {
			// Deletes the category under the optional parent; the category list for the server and
			// visibility is then read back as the reply.
			boolean isSaved = configuratorMngrService.deleteCategory(serverName, parentCategory, categoryName);

			JSONObject jobj = configuratorMngrService.getCategoryJson(serverName, visibility);
			obj.put("message", isSaved ? jobj : configProperties.getProperty("login.error.errorMsg", "ERROR"));
			obj.put("success", isSaved);
			obj.put("level", "info");

		} else {
			obj.put("message", configProperties.getProperty("login.error.missingParameters", "ERROR"));
			obj.put("success", false);
			obj.put("level", "error");
		}
		obj.put("type", "deleteCategory");
		HashMap<String, String> model = new HashMap<String, String>();
		model.put("data", obj.toString());
		return new ModelAndView("json", "json", model);
	}

	/**
	 * This function delete's a configuration value for a category in configuration
	 * document.
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 * @throws JSONException
	 */
	@RequestMapping(method = RequestMethod.POST, params = { "action=deleteConfigValue" })
	public ModelAndView deleteConfigValue(final HttpServletRequest request, final HttpServletResponse response)
			throws JSONException, Exception {

		ModelAndView mv = sessionExpired(request);
		if (mv != null) {
			return mv;
		}

		JSONObject obj = new JSONObject();

		String serverName = request.getParameter("serverName");
		String categoryName = request.getParameter("categoryName");
		// The name of the value to delete comes from the deletedConfigValueName parameter, and it
		// is required.
		String configValueName = request.getParameter("deletedConfigValueName");
		String visibility = request.getParameter("visibility");
		String parentCategory = request.getParameter("parentCategory");

		if (ConfigUtil.isNotEmptyOrNull(serverName) && ConfigUtil.isNotEmptyOrNull(categoryName)
				&& ConfigUtil.isNotEmptyOrNull(configValueName) && ConfigUtil.isNotEmptyOrNull(visibility)) {
			boolean isSaved = configuratorMngrService.deleteConfigValue(serverName, parentCategory, categoryName,
					configValueName);

			JSONObject jobj = configuratorMngrService.getConfigValueJson(serverName, parentCategory, categoryName,
					visibility, false);
			obj.put("message", isSaved ? jobj : configProperties.getProperty("login.error.errorMsg", "ERROR"));
			obj.put("success", isSaved);
			obj.put("level", "info");
		} else {
			obj.put("message", configProperties.getProperty("login.error.missingParameters", "ERROR"));
			obj.put("success", false);
			obj.put("level", "error");
		}
		obj.put("type", "deleteConfigValue");
		HashMap<String, String> model = new HashMap<String, String>();
		model.put("data", obj.toString());
		return new ModelAndView("json", "json", model);
	}

	/**
	 * This function clone's a server in configuration document.
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 * @throws JSONException
	 */
	@RequestMapping(method = RequestMethod.POST, params = { "action=cloneServer" })
	public ModelAndView cloneServer(final HttpServletRequest request, final HttpServletResponse response)
			throws JSONException, Exception {

		ModelAndView mv = sessionExpired(request);
		if (mv != null) {
			return mv;
		}

		JSONObject obj = new JSONObject();

		// Here the request's serverName is the name for the new server and clonedServerName names
		// the source; both are required.
		String newName = request.getParameter("serverName");
		String serverName = request.getParameter("clonedServerName");

		if (ConfigUtil.isNotEmptyOrNull(serverName) && ConfigUtil.isNotEmptyOrNull(newName)) {
			// The service receives the source name first and the new name second.
			boolean isSaved = configuratorMngrService.cloneServer(serverName, newName);

			JSONObject jobj = configuratorMngrService.getClusterJson();
			obj.put("message", isSaved ? jobj : configProperties.getProperty("login.error.errorMsg", "ERROR"));
			obj.put("success", isSaved);
			obj.put("level", "info");

		} else {
			obj.put("message", configProperties.getProperty("login.error.missingParameters", "ERROR"));
			obj.put("success", false);
			obj.put("level", "error");
		}
		obj.put("type", "cloneServer");
		HashMap<String, String> model = new HashMap<String, String>();
		model.put("data", obj.toString());
		return new ModelAndView("json", "json", model);
	}

	/**
	 * This function clone's a category in configuration document.
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 * @throws JSONException
	 */
	@RequestMapping(method = RequestMethod.POST, params = { "action=cloneCategory" })
	public ModelAndView cloneCategory(final HttpServletRequest request, final HttpServletResponse response)
			throws JSONException, Exception {

		ModelAndView mv = sessionExpired(request);
		if (mv != null) {
			return mv;
		}

		JSONObject obj = new JSONObject();

		String serverName = request.getParameter("serverName");
		// clonedCategoryName names the source category and categoryName the new one, the reverse
		// of the parameter order in the service call below.
		String categoryName = request.getParameter("clonedCategoryName");
		String newName = request.getParameter("categoryName");
		String visibility = request.getParameter("visibility");
		String parentCategory = request.getParameter("parentCategory");

		if (ConfigUtil.isNotEmptyOrNull(serverName) && ConfigUtil.isNotEmptyOrNull(categoryName)
				&& ConfigUtil.isNotEmptyOrNull(newName) && ConfigUtil.isNotEmptyOrNull(visibility)) {
			// On success the message is the server's category list read afterwards; on failure it
			// is the errorMsg text.
			boolean isSaved = configuratorMngrService.cloneCategory(serverName, parentCategory, categoryName, newName);

			JSONObject jobj = configuratorMngrService.getCategoryJson(serverName, visibility);
			obj.put("message", isSaved ? jobj : configProperties.getProperty("login.error.errorMsg", "ERROR"));
			obj.put("success", isSaved);
			obj.put("level", "info");

		} else {
			obj.put("message", configProperties.getProperty("login.error.missingParameters", "ERROR"));
			obj.put("success", false);
			obj.put("level", "error");
		}
		obj.put("type", "cloneCategory");
		HashMap<String, String> model = new HashMap<String, String>();
		model.put("data", obj.toString());
		return new ModelAndView("json", "json", model);
	}

	/**
	 * This function clone's a category configuration value in configuration
	 * document.
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 * @throws JSONException
	 */
	@RequestMapping(method = RequestMethod.POST, params = { "action=cloneConfigValue" })
	public ModelAndView cloneConfigValue(final HttpServletRequest request, final HttpServletResponse response)
			throws JSONException, Exception {

		ModelAndView mv = sessionExpired(request);
		if (mv != null) {
			return mv;
		}

		JSONObject obj = new JSONObject();

		String serverName = request.getParameter("serverName");
		String categoryName = request.getParameter("categoryName");
		// clonedConfigValueName is the source, configValueName the new name and propname the new
		// property name; all three are required, as are server, category and visibility.
		String configValueName = request.getParameter("clonedConfigValueName");
		String newName = request.getParameter("configValueName");
		String newPropname = request.getParameter("propname");
		String visibility = request.getParameter("visibility");
		String parentCategory = request.getParameter("parentCategory");

		if (ConfigUtil.isNotEmptyOrNull(serverName) && ConfigUtil.isNotEmptyOrNull(categoryName)
				&& ConfigUtil.isNotEmptyOrNull(configValueName) && ConfigUtil.isNotEmptyOrNull(newName)
				&& ConfigUtil.isNotEmptyOrNull(newPropname) && ConfigUtil.isNotEmptyOrNull(visibility)) {
			boolean isSaved = configuratorMngrService.cloneConfigValue(serverName, parentCategory, categoryName,
					configValueName, newName, newPropname);

			// The category's values are read back after the clone as the success message.
			JSONObject jobj = configuratorMngrService.getConfigValueJson(serverName, parentCategory, categoryName,
					visibility, false);
			obj.put("message", isSaved ? jobj : configProperties.getProperty("login.error.errorMsg", "ERROR"));
			obj.put("success", isSaved);
			obj.put("level", "info");
		} else {
			obj.put("message", configProperties.getProperty("login.error.missingParameters", "ERROR"));
			obj.put("success", false);
			obj.put("level", "error");
		}
		obj.put("type", "cloneConfigValue");
		HashMap<String, String> model = new HashMap<String, String>();
		model.put("data", obj.toString());
		return new ModelAndView("json", "json", model);
	}

	/**
	 * This function always answers with an error message.
	 */
	@RequestMapping(method = RequestMethod.POST, params = { "action=getRestoreFileList" })
	public ModelAndView getRestoreFileList(final HttpServletRequest request, final HttpServletResponse response)
			throws JSONException, Exception {

		// The session check still runs first, so an expired session gets the expiry reply; a live
		// one always receives success false, level "error" and the errorMsg text.
		ModelAndView mv = sessionExpired(request);
		if (mv != null) {
			return mv;
		}

		JSONObject obj = new JSONObject();

		JSONObject jobj = new JSONObject();

		obj.put("message", configProperties.getProperty("login.error.errorMsg", "ERROR"));
		obj.put("success", false);
		obj.put("level", "error");
		obj.put("type", "getRestoreFileList");
		HashMap<String, String> model = new HashMap<String, String>();
		model.put("data", obj.toString());
		return new ModelAndView("json", "json", model);
	}

	/**
	 * This function restore a configuration document.
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 * @throws JSONException
	 */
	@RequestMapping(method = RequestMethod.POST, params = { "action=restore" })
	public ModelAndView restore(final HttpServletRequest request, final HttpServletResponse response)
			throws JSONException, Exception {

		ModelAndView mv = sessionExpired(request);
		if (mv != null) {
			return mv;
		}

		JSONObject obj = new JSONObject();

		String fileName = request.getParameter("fileName");
		boolean success = false;
		if (ConfigUtil.isNotEmptyOrNull(fileName)) {

			String msg = "";
			// The service turns the file name into a path; an empty result skips both refreshes
			// and leaves success false with an empty object as message.
			String filePath = configuratorMngrService.restore(PluginsHandler.getMQ_HOME(), fileName);
			if (ConfigUtil.isNotEmptyOrNull(filePath)) {
				// The configuration document is reloaded from the restored path; only when that
				// succeeds is the settings document refreshed, and its result becomes the final
				// success.
				JSONObject configobj = configuratorMngrService.refreshConfigDoc(PluginsHandler.getMQ_HOME(), filePath,
						true);
				success = configobj.has("success") ? configobj.getBoolean("success") : false;
				msg = configobj.has("msg") ? configobj.getString("msg") : "";
				if (success)
					success = configuratorMngrService.refreshSettingsDoc(PluginsHandler.getMQ_HOME());
			}
			// The message is the service's msg when non-empty and otherwise an empty object, so
			// its JSON type varies. Example: a reload giving {"success":true} followed by a
			// settings refresh returning false yields success false with message {}.
			obj.put("message", ConfigUtil.isNotEmptyOrNull(msg) ? msg : new JSONObject());
			obj.put("success", success);
			obj.put("level", "info");
		} else {
			obj.put("message", configProperties.getProperty("login.error.missingParameters", "ERROR"));
			obj.put("success", false);
			obj.put("level", "error");
		}
		obj.put("type", "restore");
		HashMap<String, String> model = new HashMap<String, String>();
		model.put("data", obj.toString());
		return new ModelAndView("json", "json", model);
	}

	/**
	 * This functions delete's a selected backup configuration file.
	 */
	@RequestMapping(method = RequestMethod.POST, params = { "action=deleteBackupConfiguration" })
	public ModelAndView deleteBackupConfiguration(final HttpServletRequest request, final HttpServletResponse response)
			throws JSONException, Exception {

		ModelAndView mv = sessionExpired(request);
		if (mv != null) {
			return mv;
		}

		JSONObject obj = new JSONObject();
		JSONObject jobj = new JSONObject();

		String fileName = request.getParameter("fileName");
		if (ConfigUtil.isNotEmptyOrNull(fileName)) {

			// On success the message is the backup list read again through getRestoreFileListJson;
			// on failure it stays the empty object.
			boolean success = configuratorMngrService.deleteBackupConfiguration(PluginsHandler.getMQ_HOME(), fileName);
			if (success)
				jobj = configuratorMngrService.getRestoreFileListJson(PluginsHandler.getMQ_HOME());
			obj.put("message", jobj);
			obj.put("success", success);
			obj.put("level", "info");
		} else {
			obj.put("message", configProperties.getProperty("login.error.missingParameters", "ERROR"));
			obj.put("success", false);
			obj.put("level", "error");
		}
		obj.put("type", "deleteBackupConfiguration");
		HashMap<String, String> model = new HashMap<String, String>();
		model.put("data", obj.toString());
		return new ModelAndView("json", "json", model);
	}

	/**
	 * This functions updates the description of a selected backup configuration
	 * file.
	 */
	@RequestMapping(method = RequestMethod.POST, params = { "action=updateBackupFileDescription" })
	public ModelAndView updateBackupFileDescription(final HttpServletRequest request, final HttpServletResponse response)
			throws JSONException, Exception {

		ModelAndView mv = sessionExpired(request);
		if (mv != null) {
			return mv;
		}

		JSONObject obj = new JSONObject();
		JSONObject jobj = new JSONObject();

		String fileName = request.getParameter("fileName");
		String description = request.getParameter("description");
		// The description only has to be non-null, so an empty string is accepted and passed on as
		// is, while fileName must be non-empty.
		if (ConfigUtil.isNotEmptyOrNull(fileName) && description != null) {

			boolean success = configuratorMngrService.updateBackupFileDescription(PluginsHandler.getMQ_HOME(), fileName,
					description);
			// As in deleteBackupConfiguration, only a successful update replaces the empty message
			// with the refreshed backup list.
			if (success)
				jobj = configuratorMngrService.getRestoreFileListJson(PluginsHandler.getMQ_HOME());
			obj.put("message", jobj);
			obj.put("success", success);
			obj.put("level", "info");
		} else {
			obj.put("message", configProperties.getProperty("login.error.missingParameters", "ERROR"));
			obj.put("success", false);
			obj.put("level", "error");
		}
		obj.put("type", "updateBackupFileDescription");
		HashMap<String, String> model = new HashMap<String, String>();
		model.put("data", obj.toString());
		return new ModelAndView("json", "json", model);
	}

	/**
	 * This function check's whether logical queue name is present in configuration
	 * document or not.
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 * @throws JSONException
	 */
	@RequestMapping(method = RequestMethod.POST, params = { "action=checkDuplicateQueueName" })
	public ModelAndView checkDuplicateQueueName(final HttpServletRequest request, final HttpServletResponse response)
			throws JSONException, Exception {

		ModelAndView mv = sessionExpired(request);
		if (mv != null) {
			return mv;
		}

		JSONObject obj = new JSONObject();

		String logicalQName = request.getParameter("logicalQName");

		if (ConfigUtil.isNotEmptyOrNull(logicalQName)) {
			// The same boolean fills message and success, so a false result arrives as success
			// false with level "info"; success here is the check's answer, not a report that the
			// request failed.
			boolean isSuccess = configuratorMngrService.checkDuplicateQueueName(logicalQName);
			obj.put("message", isSuccess);
			obj.put("success", isSuccess);
			obj.put("level", "info");
		} else {
			obj.put("message", configProperties.getProperty("login.error.missingParameters", "ERROR"));
			obj.put("success", false);
			obj.put("level", "error");
		}
		obj.put("type", "checkDuplicateQueueName");
		HashMap<String, String> model = new HashMap<String, String>();
		model.put("data", obj.toString());
		return new ModelAndView("json", "json", model);
	}

	/**
	 * This function saves a new queue configuration in configuration document.
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 * @throws JSONException
	 */
	@RequestMapping(method = RequestMethod.POST, params = { "action=saveQueueConfig" })
	public ModelAndView saveQueueConfig(final HttpServletRequest request, final HttpServletResponse response)
			throws JSONException, Exception {

		ModelAndView mv = sessionExpired(request);
		if (mv != null) {
			return mv;
		}

		JSONObject obj = new JSONObject();
		JSONObject jobj = new JSONObject();

		String baseDetails = request.getParameter("baseDetails");
		String unmarshalerJSON = request.getParameter("unmarshalerJSON");
		String marshalerJSON = request.getParameter("marshalerJSON");
		String commContextJSON = request.getParameter("commContextJSON");
		String receiverMngrJSON = request.getParameter("receiverMngrJSON");
		String senderMngrJSON = request.getParameter("senderMngrJSON");

		// All six parts are required; an empty one skips both service calls and returns the
		// missingParameters text.
		if (ConfigUtil.isNotEmptyOrNull(baseDetails) && ConfigUtil.isNotEmptyOrNull(unmarshalerJSON)
				&& ConfigUtil.isNotEmptyOrNull(marshalerJSON) && ConfigUtil.isNotEmptyOrNull(commContextJSON)
				&& ConfigUtil.isNotEmptyOrNull(receiverMngrJSON) && ConfigUtil.isNotEmptyOrNull(senderMngrJSON)) {

			// The six JSON parts are passed to the service as raw text, together with MQ_HOME and
			// the current config file.
			boolean success = configuratorMngrService.saveQueueConfig(PluginsHandler.getMQ_HOME(),
					PluginsHandler.getMQ_CONFIG_FILE(), baseDetails, unmarshalerJSON, marshalerJSON, commContextJSON,
					receiverMngrJSON, senderMngrJSON);

			// Only after the queue configuration is stored is the document saved, under the fixed
			// name "InitialConfig" with the literal description "description"; a failure at either
			// step gives success false.
			if (success) {
				success = configuratorMngrService.saveConfiguration(PluginsHandler.getMQ_HOME(),
						PluginsHandler.getMQ_CONFIG_FILE(), "InitialConfig", "description");
			}
			obj.put("message", jobj);
			obj.put("success", success);
			obj.put("level", "info");
		} else {
			obj.put("message", configProperties.getProperty("login.error.missingParameters", "ERROR"));
			obj.put("success", false);
			obj.put("level", "error");
		}
		// This reply carries no "type" key, unlike the other handlers.
		HashMap<String, String> model = new HashMap<String, String>();
		model.put("data", obj.toString());
		return new ModelAndView("json", "json", model);
	}

	/**
	 * This function checks for session timeout.
	 * 
	 * @param request
	 * @return
	 * @throws JSONException
	 */
	public ModelAndView sessionExpired(final HttpServletRequest request) throws JSONException {

		// getSession creates a session when the request has none, so a caller without one ends in
		// the expiry branch through isNew.
		HttpSession session = request.getSession();

		String sessionId = session.getId();

		// Both conditions are needed: a new session cannot carry a login, and an existing session
		// whose id login never registered, or whose entry was removed, is rejected too.
		if (!session.isNew() && authenticatedSession.get(sessionId) != null) {
			return null;
		} else {
			// The lock is released first, keyed by the id captured before invalidation, then the
			// session is invalidated and its map entry removed; this runs even for a session that
			// getSession has just created.
			configuratorMngrService.deleteLockEntery(sessionId);
			session.invalidate();
			authenticatedSession.remove(sessionId);
			// The reply is tagged "logout" with success false and a literal message rather than a
			// configProperties text; callers return it unchanged whenever this method gives
			// non-null.
			JSONObject obj = new JSONObject();
			obj.put("success", false);
			obj.put("message", "Session Expired");
			obj.put("level", "info");
			obj.put("type", "logout");

			HashMap<String, String> model = new HashMap<String, String>();
			model.put("data", obj.toString());

			return new ModelAndView("json", "json", model);
		}
	}
	
	/**
	 * This function searches the configuration string value in configuration
	 * document.
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 * @throws JSONException
	 */
	@RequestMapping(method = RequestMethod.POST, params = { "action=searchConfigValues" })
	public ModelAndView searchConfigValues(final HttpServletRequest request, final HttpServletResponse response)
			throws JSONException, Exception {

		ModelAndView mv = sessionExpired(request);
		if (mv != null) {
			return mv;
		}

		JSONObject obj = new JSONObject();

		String searchText = request.getParameter("searchText");

		if (ConfigUtil.isNotEmptyOrNull(searchText)) {
			// The message here is the JSON array the service returns for the search text, where
			// most other lookups return an object.
			JSONArray jarr = configuratorMngrService.searchConfigValues(searchText);
			obj.put("message", jarr);
			obj.put("success", true);
			obj.put("level", "info");
		} else {
			obj.put("message", configProperties.getProperty("login.error.missingParameters", "ERROR"));
			obj.put("success", false);
			obj.put("level", "error");
		}
		obj.put("type", "searchConfigValues");
		HashMap<String, String> model = new HashMap<String, String>();
		model.put("data", obj.toString());
		return new ModelAndView("json", "json", model);
	}
	
	/**
	 * This function gets the configurator settings.
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 * @throws JSONException
	 */
	@RequestMapping(method = RequestMethod.POST, params = { "action=getConfiguratorSettings" })
	public ModelAndView getConfiguratorSettings(final HttpServletRequest request, final HttpServletResponse response)
			throws JSONException, Exception {

		ModelAndView mv = sessionExpired(request);
		if (mv != null) {
			return mv;
		}

		JSONObject obj = new JSONObject();
		JSONObject jobj = new JSONObject();

		// Takes no request parameters; the empty object created above is replaced by the settings
		// read for MQ_HOME.
		jobj = configuratorMngrService.getConfiguratorSettings(PluginsHandler.getMQ_HOME());
		obj.put("message", jobj);
		obj.put("success", true);
		obj.put("level", "info");
		obj.put("type", "getConfiguratorSettings");

		HashMap<String, String> model = new HashMap<String, String>();
		model.put("data", obj.toString());
		return new ModelAndView("json", "json", model);
	}
	
	/**
	 * This function saves the configurator settings.
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 * @throws JSONException
	 */
	@RequestMapping(method = RequestMethod.POST, params = { "action=saveConfiguratorSettings" })
	public ModelAndView saveConfiguratorSettings(final HttpServletRequest request, final HttpServletResponse response)
			throws JSONException, Exception {

		ModelAndView mv = sessionExpired(request);
		if (mv != null) {
			return mv;
		}

		boolean isSaved = false;

		JSONObject obj = new JSONObject();

		String settingsJson = request.getParameter("settingsJson");

		if (ConfigUtil.isNotEmptyOrNull(settingsJson)) {

			// The settings are saved from raw JSON without a location argument, then read back for
			// MQ_HOME as the success message.
			isSaved = configuratorMngrService.saveConfiguratorSettings(settingsJson);

			JSONObject jobj = configuratorMngrService.getConfiguratorSettings(PluginsHandler.getMQ_HOME());
			obj.put("message", isSaved ? jobj : configProperties.getProperty("login.error.errorMsg", "ERROR"));
			obj.put("success", isSaved);
			obj.put("level", "info");
		} else {
			obj.put("message", configProperties.getProperty("login.error.missingParameters", "ERROR"));
			obj.put("success", false);
			obj.put("level", "error");
		}
		obj.put("type", "saveConfiguratorSettings");
		HashMap<String, String> model = new HashMap<String, String>();
		model.put("data", obj.toString());
		return new ModelAndView("json", "json", model);
	}
	
	/**
	 * This function returns property values of a selected communication context in
	 * configuration document.
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 * @throws JSONException
	 */
	@RequestMapping(method = RequestMethod.POST, params = { "action=getCommContextProperty" })
	public ModelAndView getCommContextProperty(final HttpServletRequest request, final HttpServletResponse response)
			throws JSONException, Exception {

		ModelAndView mv = sessionExpired(request);
		if (mv != null) {
			return mv;
		}

		JSONObject obj = new JSONObject();

		String contextJson = request.getParameter("contextJson");
		// A missing contextJson gives the errorMsg text rather than missingParameters; both
		// branches set the type tag themselves.
		if (ConfigUtil.isNotEmptyOrNull(contextJson)) {

			// The property list comes back as an array built from MQ_HOME and the given context
			// JSON.
			JSONArray jobArr = configuratorMngrService.getCommContextProperty(PluginsHandler.getMQ_HOME(), contextJson);
			obj.put("message", jobArr);
			obj.put("success", true);
			obj.put("level", "info");
			obj.put("type", "getCommContextProperty");
		} else {
			obj.put("message", configProperties.getProperty("login.error.errorMsg", "ERROR"));
			obj.put("success", false);
			obj.put("level", "error");
			obj.put("type", "getCommContextProperty");
		}

		HashMap<String, String> model = new HashMap<String, String>();
		model.put("data", obj.toString());
		return new ModelAndView("json", "json", model);
	}

	/**
	 * This function returns marshaling json for a selected message type.
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 * @throws JSONException
	 */
	@RequestMapping(method = RequestMethod.POST, params = { "action=getMarshallingJson" })
	public ModelAndView getMarshallingJson(final HttpServletRequest request, final HttpServletResponse response)
			throws JSONException, Exception {

		ModelAndView mv = sessionExpired(request);
		if (mv != null) {
			return mv;
		}

		JSONObject obj = new JSONObject();

		String ioProcess = request.getParameter("ioProcess");
		if (ConfigUtil.isNotEmptyOrNull(ioProcess)) {

			// Returns the array the service builds for the given ioProcess; a missing ioProcess
			// gives the errorMsg text.
			JSONArray jobArr = configuratorMngrService.getMarshallingJson(PluginsHandler.getMQ_HOME(), ioProcess);
			obj.put("message", jobArr);
			obj.put("success", true);
			obj.put("level", "info");
		} else {
			obj.put("message", configProperties.getProperty("login.error.errorMsg", "ERROR"));
			obj.put("success", false);
			obj.put("level", "error");
		}

		obj.put("type", "getMarshallingJson");
		HashMap<String, String> model = new HashMap<String, String>();
		model.put("data", obj.toString());
		return new ModelAndView("json", "json", model);
	}

	/**
	 * This function returns unmarshaling json for a selected message type.
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 * @throws JSONException
	 */
	@RequestMapping(method = RequestMethod.POST, params = { "action=getUnMarshallingJson" })
	public ModelAndView getUnMarshallingJson(final HttpServletRequest request, final HttpServletResponse response)
			throws JSONException, Exception {

		ModelAndView mv = sessionExpired(request);
		if (mv != null) {
			return mv;
		}

		JSONObject obj = new JSONObject();

		String ioProcess = request.getParameter("ioProcess");
		if (ConfigUtil.isNotEmptyOrNull(ioProcess)) {

			// Mirrors getMarshallingJson, with getUnMarshallingJson as the service call and its
			// own type tag.
			JSONArray jobArr = configuratorMngrService.getUnMarshallingJson(PluginsHandler.getMQ_HOME(), ioProcess);
			obj.put("message", jobArr);
			obj.put("success", true);
			obj.put("level", "info");
		} else {
			obj.put("message", configProperties.getProperty("login.error.errorMsg", "ERROR"));
			obj.put("success", false);
			obj.put("level", "error");
		}

		obj.put("type", "getUnMarshallingJson");
		HashMap<String, String> model = new HashMap<String, String>();
		model.put("data", obj.toString());
		return new ModelAndView("json", "json", model);
	}

	/**
	 * This function returns select options json for a selected processor.
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 * @throws JSONException
	 */
	@RequestMapping(method = RequestMethod.POST, params = { "action=getProcessorOptionsJson" })
	public ModelAndView getProcessorOptionsJson(final HttpServletRequest request, final HttpServletResponse response)
			throws JSONException, Exception {

		ModelAndView mv = sessionExpired(request);
		if (mv != null) {
			return mv;
		}

		JSONObject obj = new JSONObject();

		String processName = request.getParameter("processName");
		if (ConfigUtil.isNotEmptyOrNull(processName)) {

			// Returns the options array the service builds for the given processName; a missing
			// name gives the errorMsg text.
			JSONArray jobArr = configuratorMngrService.getProcessorOptionsJson(PluginsHandler.getMQ_HOME(),
					processName);
			obj.put("message", jobArr);
			obj.put("success", true);
			obj.put("level", "info");
		} else {
			obj.put("message", configProperties.getProperty("login.error.errorMsg", "ERROR"));
			obj.put("success", false);
			obj.put("level", "error");
		}

		obj.put("type", "getProcessorOptionsJson");
		HashMap<String, String> model = new HashMap<String, String>();
		model.put("data", obj.toString());
		return new ModelAndView("json", "json", model);
	}

	/**
	 * This function loads the session configuration document, optionally from a
	 * given configuration file path.
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 * @throws JSONException
	 */
	@RequestMapping(method = RequestMethod.POST, params = { "action=loadSessionConfigDoc" })
	public ModelAndView loadSessionConfigDoc(final HttpServletRequest request, final HttpServletResponse response)
			throws JSONException, Exception {

		ModelAndView mv = sessionExpired(request);
		if (mv != null) {
			return mv;
		}

		// The path is optional; when present, setMqConfigFile runs before getMQ_CONFIG_FILE is
		// read below, so the load uses whatever that call sets.
		String configFilePath = request.getParameter("path");
		if (ConfigUtil.isNotEmptyOrNull(configFilePath)) {
			PluginsHandler.setMqConfigFile(configFilePath);
		}

		JSONObject obj = new JSONObject();

		// The multi-config flag comes from PluginsHandler here, while login always passes true for
		// it.
		boolean multiConfig = PluginsHandler.isMultiConfig();

		JSONObject jobj = configuratorMngrService.loadSessionConfigDoc(PluginsHandler.getMQ_HOME(),
				PluginsHandler.getMQ_CONFIG_FILE(), multiConfig);
		// A reply without "success" counts as failure, and the message follows the same rule as in
		// restore: msg when non-empty, else an empty object.
		boolean success = jobj.has("success") ? jobj.getBoolean("success") : false;
		String msg = jobj.has("msg") ? jobj.getString("msg") : "";
		obj.put("message", ConfigUtil.isNotEmptyOrNull(msg) ? msg : new JSONObject());
		obj.put("success", success);
		obj.put("level", "info");
		obj.put("type", "loadSessionConfigDoc");
		HashMap<String, String> model = new HashMap<String, String>();
		model.put("data", obj.toString());
		return new ModelAndView("json", "json", model);
	}
}
