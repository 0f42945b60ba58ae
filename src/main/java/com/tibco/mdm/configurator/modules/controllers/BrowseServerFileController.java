package com.tibco.mdm.configurator.modules.controllers;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;
import com.tibco.mdm.configurator.modules.services.BrowseServerFileService;
import com.tibco.mdm.configurator.modules.services.utlities.ConfigUtil;

import java.util.HashMap;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

import springfox.documentation.annotations.ApiIgnore;

/**
 * BrowseServerFileController is used to handle the Action to browse files present
 *         on the server
 *
 */
@Controller
@RequestMapping(value = "/FileOpen.do")
@ApiIgnore
public class BrowseServerFileController {

	@Autowired
	public BrowseServerFileService browseServerFileService;

	/**
	 * Spring injects a proxy for the current request here. Each handler also takes a request
	 * parameter, which shadows this field inside the method.
	 */
	@Autowired
	private HttpServletRequest request;
	
	@Autowired
	ConfiguratorMngrController configuratorMngrController;
	
	/**
	 * Supplies the user-facing error texts; every lookup falls back to "ERROR" when the key is
	 * absent.
	 */
	@Autowired
	private Properties configProperties;

	static AFFLogger logger = AFFLoggerFactory.getLogger(BrowseServerFileController.class);

	/**
	 * Spring injected setter
	 * 
	 * @param browseServerFileService
	 *            
	 */
	public void setBrowseServerFileService(BrowseServerFileService browseServerFileService) {
		this.browseServerFileService = browseServerFileService;
	}

	/**
	 * Method handle the GET request
	 * 
	 * @param request
	 * @param response
	 * @return Model object containing JSON string
	 * @throws Exception
	 */
	@RequestMapping(method = RequestMethod.GET)
	public ModelAndView getRequest(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Every handler checks the session first and returns that view unchanged when the session
		// has expired.
		ModelAndView mv = configuratorMngrController.sessionExpired(request);
		if (mv != null) {
			return mv;
		}
		
		JSONObject obj = new JSONObject();
		JSONObject jobj = new JSONObject();
		obj.put("success", true);
		obj.put("message", jobj);
		obj.put("level", "info");
		obj.put("type", "GET");

		HashMap<String, String> model = new HashMap<String, String>();
		model.put("data", obj.toString());
		return new ModelAndView("json", "json", model);
	}

	/**
	 * Method list the all the Drive present on the server side
	 * 
	 * @param request
	 *            ,contain all the POST data passed by the client
	 * @param response
	 * @return Model object containing JSON string
	 * @throws Exception
	 */
	@RequestMapping(method = RequestMethod.POST, params = "action=listDrives")
	public ModelAndView listDrives(HttpServletRequest request,
			HttpServletResponse response) throws JSONException, Exception {
		ModelAndView mv = configuratorMngrController.sessionExpired(request);
		if (mv != null) {
			return mv;
		}
		
		JSONObject obj = new JSONObject();
		// A null result from the service is reported as a failure with the "login.error.errorMsg"
		// text, not as an empty drive list.
		JSONObject jobj = browseServerFileService.listDrives();
		if (jobj != null) {
			obj.put("message", jobj);
			obj.put("success", true);
			obj.put("level", "info");
			obj.put("type", "listDrives");
		} else {
			jobj = new JSONObject();
			obj.put("message",
					configProperties.getProperty(
							"login.error.errorMsg", "ERROR"));
			obj.put("success", false);
			obj.put("level", "error");
			obj.put("type", "listDrives");
		}
		HashMap<String, String> model = new HashMap<String, String>();
		model.put("data", obj.toString());
		return new ModelAndView("json", "json", model);
	}

	

	/**
	 * Method returns all sub folder present under a folder
	 * 
	 * @param request
	 *            ,contain all the POST data passed by the client
	 * @param response
	 * @return Model object containing JSON string
	 * @throws Exception
	 */
	@RequestMapping(method = RequestMethod.POST, params = "action=getSubFolder")
	public ModelAndView getSubFolder(HttpServletRequest request,
			HttpServletResponse response) throws JSONException, Exception {
		
		ModelAndView mv = configuratorMngrController.sessionExpired(request);
		if (mv != null) {
			return mv;
		}
		
		JSONObject obj = new JSONObject();
		String foldername = request.getParameter("folderName");
		// A missing or empty folderName is rejected with the missing-parameters message before the
		// service is called.
		if (ConfigUtil.isNotEmptyOrNull(foldername)) {
			JSONObject jobj = browseServerFileService
					.getSubFolder(foldername);
			// A null result from the service is reported with the "browse.error.pathError" text.
			if (jobj != null) {
				obj.put("message", jobj);
				obj.put("success", true);
				obj.put("level", "info");
				obj.put("type", "getSubFolder");
			} else {
				jobj = new JSONObject();
				obj.put("message",
						configProperties.getProperty(
								"browse.error.pathError", "ERROR"));
				obj.put("success", false);
				obj.put("level", "error");
				obj.put("type", "getSubFolder");
			}
		} else {
			obj.put("message",
					configProperties.getProperty(
							"login.error.missingParameters", "ERROR"));
			obj.put("success", false);
			// This branch sets no "type", so the client receives only message, success and level.
			obj.put("level", "error");
		}
		HashMap<String, String> model = new HashMap<String, String>();
		model.put("data", obj.toString());
		return new ModelAndView("json", "json", model);
	}

	/**
	 * This method gets the Parent folder of requested folder
	 * 
	 * @param request
	 *            ,contain all the POST data passed by the client
	 * @param response
	 * @return Model object containing JSON string
	 * @throws Exception
	 */
	@RequestMapping(method = RequestMethod.POST, params = "action=getParentFolder")
	public ModelAndView getParentFolder(HttpServletRequest request,
			HttpServletResponse response) throws JSONException, Exception {
		ModelAndView mv = configuratorMngrController.sessionExpired(request);
		if (mv != null) {
			return mv;
		}
		
		JSONObject obj = new JSONObject();
		String foldername = request.getParameter("folderName");
		// The same rules as getSubFolder apply: a blank folderName gives the missing-parameters
		// message, and a null service result gives the path error.
		if (ConfigUtil.isNotEmptyOrNull(foldername)) {
			JSONObject jobj = browseServerFileService
					.getParentFolder(foldername);
			if (jobj != null) {
				obj.put("message", jobj);
				obj.put("success", true);
				obj.put("level", "info");
				obj.put("type", "getParentFolder");
			} else {
				jobj = new JSONObject();
				obj.put("message",
						configProperties.getProperty(
								"browse.error.pathError", "ERROR"));
				obj.put("success", false);
				obj.put("level", "error");
				obj.put("type", "getParentFolder");
			}
		} else {
			obj.put("message",
					configProperties.getProperty(
							"login.error.missingParameters", "ERROR"));
			obj.put("success", false);
			obj.put("level", "error");

		}
		HashMap<String, String> model = new HashMap<String, String>();
		model.put("data", obj.toString());
		return new ModelAndView("json", "json", model);
	}
	

}
