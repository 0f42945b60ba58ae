/*
 * Turns exceptions thrown by controller handlers into the same JSON reply shape the controllers
 * return, as a Spring @ControllerAdvice. Spring picks the handler with the closest matching
 * exception type. CustomDuplicateTagNameException and JSONException each get their own method, and
 * every other exception falls to the Exception handler. Each handler logs the request URL with the
 * exception and returns the "json" view, whose "data" string holds the message, success false and
 * a level.
 */
package com.tibco.mdm.configurator.modules.controllers;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;
import com.tibco.mdm.configurator.modules.exception.CustomDuplicateTagNameException;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

import springfox.documentation.annotations.ApiIgnore;

@Configuration
@ControllerAdvice
@EnableWebMvc
@ApiIgnore()
public class GlobalExceptionController {

    static AFFLogger logger = AFFLoggerFactory.getLogger(GlobalExceptionController.class);

    @ExceptionHandler(CustomDuplicateTagNameException.class)
    public ModelAndView handleDuplicateTagNameException(HttpServletRequest req, CustomDuplicateTagNameException ex) {

        logger.error("Request: " + req.getRequestURL() + " raised " + ex);

        JSONObject obj = new JSONObject();
        // JSONObject.put declares JSONException; catching it here still lets the handler return a
        // reply, though the keys after a failing put are then missing.
        try {
            obj.put("message", ex.getMessage());
            obj.put("success", false);
            obj.put("level", "info");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HashMap<String, String> model = new HashMap<String, String>();
        model.put("data", obj.toString());

        return new ModelAndView("json", "json", model);

    }

    @ExceptionHandler(JSONException.class)
    public ModelAndView handleJSONException(HttpServletRequest req, JSONException ex) {

        logger.error("Request: " + req.getRequestURL() + " raised " + ex);

        JSONObject obj = new JSONObject();
        try {
            obj.put("message", ex.getMessage());
            obj.put("success", false);
            // Duplicate tag names and JSON errors are reported at level "info"; only the catch-all
            // below uses "error".
            obj.put("level", "info");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HashMap<String, String> model = new HashMap<String, String>();
        model.put("data", obj.toString());

        return new ModelAndView("json", "json", model);

    }

    /**
     * Catch-all for any exception without a more specific handler. The message is whatever
     * getMessage returns, and the stack trace is also printed to standard error.
     */
    @ExceptionHandler(Exception.class)
    public ModelAndView handleAllException(HttpServletRequest req, Exception ex) {

        logger.error("Request: " + req.getRequestURL() + " raised " + ex);

        JSONObject obj = new JSONObject();
        try {
            obj.put("message", ex.getMessage());
            obj.put("success", false);
            obj.put("level", "error");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ex.printStackTrace();

        HashMap<String, String> model = new HashMap<String, String>();
        model.put("data", obj.toString());

        return new ModelAndView("json", "json", model);

    }

}
