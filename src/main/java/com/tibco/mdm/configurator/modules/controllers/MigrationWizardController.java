/*
 * Drives the migration wizard of the configurator through POST requests to one URL, with the
 * "action" parameter choosing the handler, plus a plain GET that answers with an empty success.
 * Each handler checks ConfiguratorMngrController.sessionExpired first and returns that view when
 * it is non-null. startMigration and completeMigration both parse the "migrationValues" JSON
 * through MigrationWizardService and run the migration. They then reload the configuration
 * document and, only if that reload reports success, the settings document. Replies are JSON
 * objects with success, message, level and type, serialised under "data" for the "json" view,
 * while download streams a file and returns null.
 */
package com.tibco.mdm.configurator.modules.controllers;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;
import com.tibco.mdm.configurator.modules.services.ConfiguratorMngrService;
import com.tibco.mdm.configurator.modules.services.MigrationWizardService;
import com.tibco.mdm.configurator.modules.services.utlities.ConfigUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.ServletContext;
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
 * Controller for Migration wizard. It would responsible for all operation of migration
 *
 */
@Controller
@RequestMapping(value = "/MigrationWizard.do")
@ApiIgnore()
public class MigrationWizardController {
    /**
     * Logger for debugging.
     */
    static AFFLogger logger = AFFLoggerFactory.getLogger(MigrationWizardController.class);

    /**
     * Request parameter name of the configuration file.
     */
    private final String CONFIG_FILE = "configFile";

    /**
     * MQ home parameter.
     */
    private final String MQ_HOME_PARAM = "mqHome";

    /**
     * MigrationWizardService injected instance.
     */
    @Autowired
    MigrationWizardService migrationWizardService;

    /**
     * ConfiguratorMngrController injected instance.
     */
    @Autowired
    ConfiguratorMngrController configuratorMngrController;

    /**
     * Used after each migration run to reload the configuration document and then the settings
     * document from the MQ home.
     */
    @Autowired
    private ConfiguratorMngrService configuratorMngrService;

    /**
     * Servlet Context instance.
     */
    @Resource
    ServletContext servletContext;

    /**
     * Setter for the service, so it can be set without relying on field injection.
     */
    public void setMigrationWizardService(MigrationWizardService migrationWizardService) {
        this.migrationWizardService = migrationWizardService;
    }

    /**
     * To get the default migration detail which is required to start migration
     * @throws JSONException 
     */
    @RequestMapping(method = RequestMethod.POST, params = "action=getMigrationDetail")
    public ModelAndView getDefaultMigrationDetail(HttpServletRequest request,
            HttpServletResponse response)
            throws JSONException {
        // An initial capacity of 2 with load factor 1 fits the single "data" entry without a
        // resize.
        Map<String, String> model = new HashMap<String, String>(2, 1);
        JSONObject obj = new JSONObject();
        JSONObject jobj = null;
        boolean success = false;
        ModelAndView mv = configuratorMngrController.sessionExpired(request);
        if (mv != null)
            return mv;
        if (logger.isDebugEnabled()) {
            logger.debug("In getMigrationDetails function.");
        }
        // The sample file is resolved to a real file system path inside the deployed web
        // application, and the service reads the default values from it.
        String xmlfile = servletContext
                .getRealPath("module/tibco.mdm.configurator/tools/migration/SampleMigration.json");
        jobj = migrationWizardService.getDefaultValues(xmlfile);
        // Success is set as soon as the service returns. A failure there shows up only as an
        // exception, which the global handler turns into an error reply.
        success = true;
        obj.put("success", success);
        obj.put("message", jobj);
        obj.put("level", "info");
        obj.put("type", "getMigrationDetails");

        model.put("data", obj.toString());
        return new ModelAndView("json", "json", model);
    }

    /**
     * Migration service start migration process.
     * @throws JSONException 
     */
    @RequestMapping(method = RequestMethod.POST, params = "action=startMigration")
    public ModelAndView startMigration(HttpServletRequest request,
            HttpServletResponse response)
            throws JSONException {
        Map<String, String> model = new HashMap<String, String>(2);
        JSONObject obj = new JSONObject();
        JSONObject message = null;
        boolean success = false;
        ModelAndView mv = configuratorMngrController.sessionExpired(request);
        if (mv != null)
            return mv;
        if (logger.isDebugEnabled()) {
            logger.debug("In startMigration function.");
        }
        String customValues = request.getParameter("migrationValues");
        // The "migrationValues" parameter is a JSON string that the service turns into a flat map
        // of string settings.
        Map<String, String> migrationValues = migrationWizardService.parseValues(customValues);
        if (logger.isDebugEnabled()) {
            logger.debug("Migration Values::" + customValues);
        }
        // The service returns a JSON message; whether it holds a "fatalMessage" key decides the
        // reported success below.
        message = migrationWizardService.startMigration(migrationValues);
        // reload the core configuration file after the migration run
        JSONObject configobj = configuratorMngrService.refreshConfigDoc(PluginsHandler.getMQ_HOME(),
                PluginsHandler.getMQ_CONFIG_FILE(), true);
        // A reload reply without "success" counts as a failure. For example, both {} and
        // {"success":false} skip the settings refresh.
        boolean isRefresh = configobj.has("success") ? configobj.getBoolean("success") : false;
        if (isRefresh) {
            // refresh the user settings once the configuration was reloaded
            this.configuratorMngrService.refreshSettingsDoc(PluginsHandler.getMQ_HOME());
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Migration default JSON \n" + message);
        }
        // Only fatalMessage decides success. A failed configuration reload with no fatalMessage
        // still reports success true.
        if (!message.has("fatalMessage"))
            success = true;

        obj.put("success", success);
        obj.put("message", message);
        obj.put("level", "info");
        obj.put("type", "startMigration");
        model.put("data", obj.toString());
        return new ModelAndView("json", "json", model);
    }

    /**
     * Runs the migration again with the values sent by the user.
     * @param request
     * @param response
     * @return
     * @throws JSONException
     */
    @RequestMapping(method = RequestMethod.POST, params = "action=completeMigration")
    public ModelAndView completeMigration(HttpServletRequest request,
            HttpServletResponse response)
            throws JSONException {
        if (logger.isDebugEnabled()) {
            logger.debug("In completeMigration function.");
        }
        Map<String, String> model = new HashMap<String, String>(2);
        JSONObject obj = new JSONObject();
        JSONObject message = null;
        boolean success = false;
        ModelAndView mv = configuratorMngrController.sessionExpired(request);
        if (mv != null)
            return mv;
        String customValues = request.getParameter("migrationValues");
        Map<String, String> migrationValues = migrationWizardService.parseValues(customValues);
        if (logger.isDebugEnabled()) {
            logger.debug("Migration Values::" + customValues);
        }
        // The same service call as startMigration, fed with the values the user sent back; only
        // the "type" label in the reply differs.
        message = migrationWizardService.startMigration(migrationValues);
        // reload the core configuration file after the migration run
        JSONObject configobj = configuratorMngrService.refreshConfigDoc(PluginsHandler.getMQ_HOME(),
                PluginsHandler.getMQ_CONFIG_FILE(), true);
        boolean isRefresh = configobj.has("success") ? configobj.getBoolean("success") : false;
        if (isRefresh) {
            // refresh the user settings once the configuration was reloaded
            this.configuratorMngrService.refreshSettingsDoc(PluginsHandler.getMQ_HOME());
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Migration default JSON \n" + message);
        }
        // As in startMigration, only a "fatalMessage" key in the service reply turns success to
        // false.
        if (!message.has("fatalMessage"))
            success = true;

        obj.put("success", success);
        obj.put("message", message);
        obj.put("level", "info");
        obj.put("type", "completeMigration");
        model.put("data", obj.toString());
        return new ModelAndView("json", "json", model);
    }

    /**
     * Checks the GDSN edition of the given configuration.
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    @RequestMapping(method = RequestMethod.POST, params = "action=checkforGdsn")
    public ModelAndView checkGDSNEdition(HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {
        ModelAndView mv = configuratorMngrController.sessionExpired(request);
        if (mv != null)
            return mv;
        // Both the configuration file location and the MQ home come from the request, under the
        // names held in the constants above.
        String fileLoc = request.getParameter(CONFIG_FILE);
        String mqHome = request.getParameter(MQ_HOME_PARAM);

        String message = migrationWizardService.checkGDSNEdition(fileLoc, mqHome);
        JSONObject obj = new JSONObject();
        // An empty or null result from the service means the check passed; any text is sent back
        // as the error message with success false.
        if (ConfigUtil.isEmptyOrNull(message)) {
            obj.put("success", Boolean.TRUE);
            obj.put("message", new JSONObject());
        } else {
            obj.put("success", Boolean.FALSE);
            obj.put("message", message);
        }
        obj.put("level", "info");
        obj.put("type", "checkforGdsn");

        Map<String, String> model = new HashMap<String, String>(2);

        model.put("data", obj.toString());

        return new ModelAndView("json", "json", model);
    }

    /**
     * It would download the migrated files to the user.
     * @param request
     * @param response
     * @throws IOException
     */
    @RequestMapping(method = RequestMethod.POST, params = "action=download")
    public ModelAndView download(HttpServletRequest request, HttpServletResponse response)
            throws IOException, JSONException {
        ModelAndView mv = configuratorMngrController.sessionExpired(request);
        if (mv != null)
            return mv;
        // checkedFileName gets the MQ home and the requested fileType. Its result is appended to
        // the MQ home to build the path of the file to send.
        String fileType = ConfigUtil.checkedFileName(PluginsHandler.getMQ_HOME(), request.getParameter("fileType"));
        String browserVersion = request.getHeader("User-Agent");
        // Upper-casing the header first makes "MSIE 5.5" match in any case; the flag is passed on
        // to downloadFiles.
        boolean bIE55 = browserVersion.toUpperCase().contains("MSIE 5.5");

        ConfigUtil.downloadFiles(response, response.getOutputStream(), bIE55,
                PluginsHandler.getMQ_HOME() + fileType);
        // Returning null tells Spring MVC that the response was already written, so no view is
        // rendered.
        return null;
    }

    /**
     * Handles GET requests; returns the session expired view or an empty success message.
     * @param request
     * @param response
     * @return
     * @throws JSONException 
     */
    @RequestMapping(method = RequestMethod.GET)
    public ModelAndView getRequest(HttpServletRequest request,
            HttpServletResponse response)
            throws JSONException {
        // A GET on this URL does no migration work; once the session check passes it answers with
        // success and an empty message object.
        ModelAndView mv = configuratorMngrController.sessionExpired(request);
        if (mv != null)
            return mv;
        JSONObject obj = new JSONObject();
        JSONObject jobj = new JSONObject();
        obj.put("success", true);
        obj.put("message", jobj);
        obj.put("level", "info");
        obj.put("type", "GET");
        Map<String, String> model = new HashMap<String, String>(2);
        model.put("data", obj.toString());

        return new ModelAndView("json", "json", model);

    }
}
