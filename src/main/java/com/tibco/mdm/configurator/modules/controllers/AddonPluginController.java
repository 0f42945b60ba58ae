/*
 * Spring MVC controller for /AddonPluginInstaller.do that dispatches POST requests on the "action"
 * parameter: listing installed plugins, reading a plugin's defaults, starting an installation, or
 * downloading a file. A plain GET returns an empty message. Every handler first calls
 * sessionExpired on the injected ConfiguratorMngrController and returns that view whenever it is
 * non-null. The JSON handlers delegate to AddonPluginService and wrap its result in an envelope of
 * success, message, level and type. That envelope is serialized into a "data" model entry for the
 * "json" view. download instead streams a file under PluginsHandler's MQ_HOME straight to the
 * response.
 */
package com.tibco.mdm.configurator.modules.controllers;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;
import com.tibco.mdm.configurator.modules.services.AddonPluginService;
import com.tibco.mdm.configurator.modules.services.utlities.ConfigUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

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

@Controller 
@RequestMapping(value="/AddonPluginInstaller.do")
@ApiIgnore
public class AddonPluginController {
	
	
	/**
	 * Provides the session guard every handler calls before doing any work.
	 */
	@Autowired
	ConfiguratorMngrController configuratorMngrController;
	
	@Autowired
	AddonPluginService addonPluginService;
	
	static AFFLogger logger = AFFLoggerFactory.getLogger(AddonPluginController.class);
	
	/**
	 * Names of the request parameters read by the handlers below.
	 */
	private static final String PLUGIN_NAME_PAR = "pluginName";
	private static final String VALUES_PAR = "values";
	private static final String FILE_TYPE_PARAMETER = "fileType";
 
	/**
	 * Lets the service be set directly instead of through autowiring.
	 */
	public void setAddonPluginService(AddonPluginService addonPluginService) {
		this.addonPluginService = addonPluginService;
	}
	
	
	/**
	 * 
	 * @param request
	 * @param response
	 * @return ModelAndView object containing JSON result 
	 * @throws JSONException
	 */
	@RequestMapping(method=RequestMethod.POST, params = "action=getPlugins")	 
	public ModelAndView getPlugins(final HttpServletRequest request, HttpServletResponse response) throws JSONException{
	
		// A non-null view means the session is no longer valid; it is returned unchanged and the
		// service is never called.
		ModelAndView mv = configuratorMngrController.sessionExpired(request);
		if (mv != null) {
			return mv;
		}
		
		if(logger.isDebugEnabled()){
			logger.debug("In getPlugins function." );
		}
		
		JSONObject message = addonPluginService.getPluginsInstalled();
		
		JSONObject obj = new JSONObject();
		// Success is set to true regardless of what the service put into message.
		obj.put("success", true);
		obj.put("message", message);
		obj.put("level","info");
		obj.put("type", "getPlugins");
		
		// A capacity of 2 with a load factor of 1.0 holds the single "data" entry without
		// resizing.
		Map<String,String> model = new HashMap<String, String>(2,(float)1.0);
		model.put("data", obj.toString());
		// Renders the "json" view with the map under model key "json", and the serialized envelope
		// under its "data" entry.
		return new ModelAndView("json","json", model);
	}
	
	
	@RequestMapping(method=RequestMethod.POST, params = "action=getPluginDefaults")	 
	public ModelAndView getPluginDefaults(final HttpServletRequest request, HttpServletResponse response) throws JSONException{
	
		ModelAndView mv = configuratorMngrController.sessionExpired(request);
		if (mv != null) {
			return mv;
		}
		
		if(logger.isDebugEnabled()){
			logger.debug("In getPluginDefaults function." );
		}
		
		// Passed to the service as given, including null when the parameter is absent.
		String pluginName = request.getParameter(PLUGIN_NAME_PAR);
		JSONObject message = addonPluginService.getPluginDefaults(pluginName);
		
		JSONObject obj = new JSONObject();
		obj.put("success", true);
		obj.put("message", message);
		obj.put("level","info");
		obj.put("type", "getPluginDefaults");
		
		Map<String,String> model = new HashMap<String, String>(2,(float)1.0);
		model.put("data", obj.toString());
		return new ModelAndView("json","json", model);
	}
	
	
	@RequestMapping(method=RequestMethod.POST, params = "action=startInstallation")	 
	public ModelAndView startInstallation(final HttpServletRequest request, HttpServletResponse response) throws JSONException{
	
		ModelAndView mv = configuratorMngrController.sessionExpired(request);
		if (mv != null) {
			return mv;
		}
		
		if(logger.isDebugEnabled()){
			logger.debug("In startInstallation function." );
		}
		
		
		String customValues = request.getParameter(VALUES_PAR);
		// The raw "values" string is turned into a map by the service, and that map drives the
		// installation.
		Map<String,String> installationValues = addonPluginService.parseValues(customValues);
		JSONObject message = addonPluginService.startInstallation(installationValues);
		
		JSONObject obj = new JSONObject();
		obj.put("success", true);
		obj.put("message", message);
		obj.put("level","info");
		obj.put("type", "startInstallation");
		
		Map<String,String> model = new HashMap<String, String>(2,(float)1.0);
		model.put("data", obj.toString());
		return new ModelAndView("json","json", model);
	}

	
	@RequestMapping(method=RequestMethod.POST, params = "action=download")	 
	public ModelAndView download(final HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException{
		ModelAndView mv = configuratorMngrController.sessionExpired(request);
		if (mv != null) {
			return mv;
		}

		// The requested file type is passed to checkedFileName together with the MQ_HOME base, and
		// its result is appended to that same base below.
		String fileType = ConfigUtil.checkedFileName(PluginsHandler.getMQ_HOME(), request.getParameter(FILE_TYPE_PARAMETER));
		boolean  bIE55 = false;
		String browserVersion = request.getHeader("User-Agent");
		String updatedBrowserVersion = browserVersion.toUpperCase();
		// A case-insensitive check for MSIE 5.5 in the User-Agent sets the flag that downloadFiles
		// receives.
		if(updatedBrowserVersion.contains("MSIE 5.5".toUpperCase()) ){
			bIE55 = true;
		}
		ConfigUtil.downloadFiles(response, response.getOutputStream(), bIE55,PluginsHandler.getMQ_HOME() +  fileType);
		// Returning null tells Spring the response has already been written, so no view is
		// rendered.
		return null;
	}
	
	
	/**
	 * Handles GET requests with no action, returning the standard envelope with an empty message
	 * object and type "GET".
	 */
	@RequestMapping(method = RequestMethod.GET)
	public ModelAndView getRequest(HttpServletRequest request, 
			HttpServletResponse response) throws JSONException{
		
		ModelAndView mv = configuratorMngrController.sessionExpired(request);
		if (mv != null) {
			return mv;
		}
		
		JSONObject obj = new JSONObject();
		JSONObject jobj = new JSONObject();
		obj.put("success", true);
		obj.put("message", jobj);
		obj.put("level","info");
		obj.put("type", "GET");

		Map<String, String> model = new HashMap<String, String>(2);
		model.put("data", obj.toString());
		return new ModelAndView("json", "json", model);
	}
	
}
