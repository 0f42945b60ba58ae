/*
 * Serves the database setup steps of the configurator through POST requests to one URL, with the
 * "action" request parameter choosing the handler. Each handler first asks the injected
 * ConfiguratorMngrController whether the session has expired, and returns that view instead of
 * doing any work when it is non-null. testConnection and installSeedData parse the "values" JSON
 * into Properties through DatabaseSetupService and build their own JSON reply with success,
 * message, level and type keys. The other data actions hand the whole request to the service and
 * return the map it builds. Replies use the "json" view with a model named "json", except the two
 * download actions, which stream a file into the response and return null.
 */
package com.tibco.mdm.configurator.modules.controllers;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;
import com.tibco.mdm.configurator.modules.services.DatabaseSetupService;
import com.tibco.mdm.configurator.modules.services.utlities.ConfigUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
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
 * Controller responsible to handle the request of Database setup and seeddata operations.
 *
 */
@Controller
@RequestMapping(value = "/DatabaseSetup.do")
@ApiIgnore()
public class DatabaseSetupController {
    /**
     * Logger for debugging.
     */
    static AFFLogger logger = AFFLoggerFactory.getLogger(DatabaseSetupController.class);

    /**
     * ConfiguratorMngrController injected instance.
     */
    @Autowired
    ConfiguratorMngrController configuratorMngrController;

    @Autowired
    PluginsHandler pluginsHandler;

    /**
     * Does the database work behind every action here: parsing the submitted values, testing
     * connections, installing seed data, reporting error summaries and building reply maps.
     */
    @Autowired
    DatabaseSetupService databaseSetupService;

    /**
     * Setter for the service, so it can be set without relying on field injection.
     */
    public void setDatabaseSetupService(DatabaseSetupService databaseSetupService) {
        this.databaseSetupService = databaseSetupService;
    }

    /**
     * It would test the connection values entered by the user.
     * @param request
     * @param response
     * @return
     * @throws JSONException
     */
    @RequestMapping(method = RequestMethod.POST, params = "action=testConnection")
    public ModelAndView testConnection(HttpServletRequest request, HttpServletResponse response) throws JSONException {
        // A non-null view means the session has expired; returning it at once keeps the service
        // from being called for that request.
        ModelAndView mv = configuratorMngrController.sessionExpired(request);
		if (mv != null)
			return mv;

        if (logger.isDebugEnabled()) {
            logger.debug("In Test Connection.");
        }
        String customJsonValues = request.getParameter("values");
        // Only the exact string "true" counts; a missing parameter, "TRUE" or any other text gives
        // false, because String.equals is case-sensitive.
        boolean dbaUser = "true".equals(request.getParameter("dbaUser")) ? true : false;
        // The "values" parameter is a JSON string that the service turns into connection
        // Properties, which the connection test then reads.
        Properties prop = this.databaseSetupService.parseValues(customJsonValues);
        // The service signals a good connection by returning the text "true"; any other string is
        // taken as the error message for the user.
        String returnMessage = this.databaseSetupService.testConnection(prop, dbaUser);
        JSONObject obj = new JSONObject();

        if ("true".equals(returnMessage)) {
            obj.put("success", Boolean.TRUE);
            // On success the message is an empty JSON object rather than text, so the client
            // receives {} under "message".
            obj.put("message", new JSONObject());
        } else {
            obj.put("success", Boolean.FALSE);
            obj.put("message", returnMessage);
        }
        obj.put("level", "info");
        obj.put("type", "testConnection");
        // An initial capacity of 2 with load factor 1 sizes the map for its single "data" entry
        // without any resize.
        Map<String, String> model = new HashMap<String, String>(2, 1);

        // The whole reply is serialised into one string under "data", and the "json" view writes
        // it out.
        model.put("data", obj.toString());

        return new ModelAndView("json", "json", model);
    }

    /**
     * It would install Database Seed data.
     * @param request
     * @param response
     * @return
     * @throws JSONException
     */
    @RequestMapping(method = RequestMethod.POST, params = "action=installSeedData")
    public ModelAndView installSeedData(HttpServletRequest request, HttpServletResponse response) throws JSONException {

        ModelAndView mv = configuratorMngrController.sessionExpired(request);
        // These defaults are what the reply carries when no DATABASETYPE was sent: empty log paths
        // and zero tablespace errors.
        String logFilePath = "", schemaLogFilePath = "";
        long schemaError = 0L;
		if (mv != null)
			return mv;

        if (logger.isDebugEnabled()) {
            logger.debug("In Install SeedData.");
        }
        String customJsonValues = request.getParameter("values");
        // Tablespace settings travel as their own JSON string and are passed to the service as
        // they are, unparsed.
        String tableSpaceJson = request.getParameter("tableSpaceValues");
        boolean dbaUser = "true".equals(request.getParameter("dbaUser")) ? true : false;
        Properties prop = this.databaseSetupService.parseValues(customJsonValues);
        // This count reaches the reply only when DATABASETYPE is empty; otherwise the error
        // summary below replaces it.
        long errorCount = this.databaseSetupService.installSeedData(prop, tableSpaceJson, dbaUser);

        String databaseType = prop.getProperty("DATABASETYPE");
        if (ConfigUtil.isNotEmptyOrNull(databaseType)) {
            // The summary holds numeric strings under TABLESPACE_ERROR and INSTALL_ERROR, plus the
            // two log paths. A missing or non-numeric count makes Long.parseLong throw
            // NumberFormatException, which GlobalExceptionController turns into an error reply.
            Map<String, String> errorSummary = this.databaseSetupService.getErrorCount(databaseType);
            schemaError = Long.parseLong(errorSummary.get("TABLESPACE_ERROR"));
            errorCount = Long.parseLong(errorSummary.get("INSTALL_ERROR"));
            schemaLogFilePath = errorSummary.get("TABLESPACE_LOG");
            logFilePath = errorSummary.get("INSTALL_LOG");
        }
        JSONObject obj = new JSONObject();
        JSONObject message = new JSONObject();

        message.put("errorCount", errorCount);
        message.put("logFilePath", logFilePath);
        message.put("schemaErrorCount", schemaError);
        message.put("schemaLogFilePath", schemaLogFilePath);
        // Success needs both counts to be zero. For example, 0 install errors and 3 tablespace
        // errors give success false, and the reply still holds both log paths so the user can
        // fetch them.
        if (errorCount == 0 && 0 == schemaError) {
            obj.put("success", Boolean.TRUE);
        } else {
            obj.put("success", Boolean.FALSE);
        }
        obj.put("message", message);
        obj.put("level", "info");
        obj.put("type", "testConnection");
        Map<String, String> model = new HashMap<String, String>(2, 1);
        model.put("data", obj.toString());

        return new ModelAndView("json", "json", model);
    }

    /**
     * It would download the log fles from server.
     * @param request
     * @param response
     * @throws IOException
     */
    @RequestMapping(method = RequestMethod.POST, params = "action=download")
    public ModelAndView download(HttpServletRequest request, HttpServletResponse response)
            throws IOException, JSONException {
        if (logger.isDebugEnabled()) {
            logger.debug("In Download logs.");
        }
        ModelAndView mv = configuratorMngrController.sessionExpired(request);
        if (mv != null)
            return mv;
        request.getParameter("DATABASETYPE");
        // checkedFileName gets the MQ home and the requested fileType. Its result is appended to
        // the MQ home to form the full path handed to downloadFiles.
        String logFileName = ConfigUtil.checkedFileName(PluginsHandler.getMQ_HOME(), request.getParameter("fileType"));
        String browserVersion = request.getHeader("User-Agent");
        // Upper-casing the header first makes the match ignore case, so "msie 5.5" also sets the
        // flag that is passed to downloadFiles.
        boolean bIE55 = browserVersion.toUpperCase().contains("MSIE 5.5");
        ConfigUtil.downloadFiles(response, response.getOutputStream(), bIE55, PluginsHandler.getMQ_HOME() + logFileName);
        // Returning null tells Spring MVC that the response has already been written, so no view
        // is rendered.
        return null;
    }

    /**
     * It would validate the values entered by the user.
     * @param request
     * @param response
     * @return
     * @throws JSONException
     */
    @RequestMapping(method = RequestMethod.POST, params = "action=validateValues")
    public ModelAndView validateValues(HttpServletRequest request, HttpServletResponse response)
            throws JSONException {

        ModelAndView mv = configuratorMngrController.sessionExpired(request);
        if (mv != null)
            return mv;
        // The service reads its own parameters from the request. The map it returns is cast to
        // HashMap and used as the view model as it is, so its keys form the reply.
        Object retObj = this.databaseSetupService.validateValues(request);
        HashMap<String, String> model = (HashMap<String, String>) retObj;
        return new ModelAndView("json", "json", model);
    }

    /**
     * Clients must send action=mesgConfig; the handler delegates to the service's msgConfig and
     * returns its map as the model.
     */
    @RequestMapping(method = RequestMethod.POST, params = "action=mesgConfig")
    public ModelAndView mesgConfig(HttpServletRequest request, HttpServletResponse response)
            throws JSONException {
        ModelAndView mv = configuratorMngrController.sessionExpired(request);
        if (mv != null)
            return mv;
        Object retObj = this.databaseSetupService.msgConfig(request);
        HashMap<String, String> model = (HashMap<String, String>) retObj;
        return new ModelAndView("json", "json", model);
    }

    @RequestMapping(method = RequestMethod.POST, params = "action=downloadFOM")
    public ModelAndView downloadFOM(HttpServletRequest request, HttpServletResponse response)
            throws IOException, JSONException {
        if (logger.isDebugEnabled()) {
            logger.debug("In Download logs.");
        }
        ModelAndView mv = configuratorMngrController.sessionExpired(request);
        if (mv != null)
            return mv;
        String isDbConfig = request.getParameter("CONFIG");
        String browserVersion = request.getHeader("User-Agent");
        boolean bIE55 = browserVersion.toUpperCase().contains("MSIE 5.5");
        String fileName = "";

        // The CONFIG value is compared ignoring case, so "dbConfig" or "DBCONFIG" asks the service
        // for the database configuration log path (true), and any other value asks for the other
        // log (false).
        if (isDbConfig.equalsIgnoreCase("dbConfig")) {
            fileName = this.databaseSetupService.getLogFilePath(true);
        } else {
            fileName = this.databaseSetupService.getLogFilePath(false);
        }

        // The full file path comes from the service, so unlike download above nothing is prefixed
        // with the MQ home here.
        ConfigUtil.downloadFiles(response, response.getOutputStream(), bIE55, fileName);
        return null;
    }

    @RequestMapping(method = RequestMethod.POST, params = "action=installSeedDataFOM")
    public ModelAndView installSeedDataFOM(HttpServletRequest request, HttpServletResponse response)
            throws JSONException {

        ModelAndView mv = configuratorMngrController.sessionExpired(request);
        String logFilePath = "";
        if (mv != null)
            return mv;
        // The service reads the seed data settings straight from the request and builds the reply
        // map itself.
        Object retObj = this.databaseSetupService.installSeedDataFOM(request);
        HashMap<String, String> model = (HashMap<String, String>) retObj;
        return new ModelAndView("json", "json", model);
    }

    @RequestMapping(method = RequestMethod.POST, params = "action=createUser")
    public ModelAndView createUser(HttpServletRequest request, HttpServletResponse response)
            throws JSONException {
        ModelAndView mv = configuratorMngrController.sessionExpired(request);
        if (mv != null)
            return mv;
        // User creation reads its values from the request inside the service, and the resulting
        // map is the whole reply.
        Object retObj = this.databaseSetupService.createUser(request);
        HashMap<String, String> model = (HashMap<String, String>) retObj;
        return new ModelAndView("json", "json", model);
    }

    @RequestMapping(method = RequestMethod.POST, params = "action=testConnectionFOM")
    public ModelAndView testConnectionFOM(HttpServletRequest request, HttpServletResponse response)
            throws JSONException {
        ModelAndView mv = configuratorMngrController.sessionExpired(request);
        if (mv != null)
            return mv;
        // Unlike testConnection above, this variant passes the raw request to the service and
        // returns the map the service builds, without adding any keys here.
        Object retObj = this.databaseSetupService.testConnectionFOM(request);
        HashMap<String, String> model = (HashMap<String, String>) retObj;
        return new ModelAndView("json", "json", model);
    }

    @RequestMapping(method = RequestMethod.POST, params = "action=changeLogLevel")
    public ModelAndView changeLogLevel(HttpServletRequest request, HttpServletResponse response)
            throws JSONException, Exception {
        ModelAndView mv = configuratorMngrController.sessionExpired(request);
        if (mv != null)
            return mv;
        // The service reads the new log level from the request. Its map is returned as the model,
        // and any exception it throws goes to the global handler.
        Object retObj = this.databaseSetupService.changeLogLevel(request);
        HashMap<String, String> model = (HashMap<String, String>) retObj;
        return new ModelAndView("json", "json", model);
    }

    @RequestMapping(method = RequestMethod.POST, params = "action=getEnvVariable")
    public ModelAndView getEnvVariable(HttpServletRequest request, HttpServletResponse response)
            throws JSONException, Exception {
        ModelAndView mv = configuratorMngrController.sessionExpired(request);
        if (mv != null)
            return mv;
        // The service reads which variable to fetch from the request and returns the reply map
        // that carries the value.
        Object retObj = this.databaseSetupService.getEnvVariable(request);
        HashMap<String, String> model = (HashMap<String, String>) retObj;
        return new ModelAndView("json", "json", model);
    }

}
