/*
 * Answers the /swagger path with a redirect to swagger-ui.html; @ApiIgnore keeps this controller
 * out of the generated API documentation.
 */
package com.tibco.fom.swagger.rest;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

import springfox.documentation.annotations.ApiIgnore;

@Controller
@ApiIgnore
public class SwaggerController {
  /**
   * Logger
   */
  private static final AFFLogger log = AFFLoggerFactory.getLogger (SwaggerController.class);
  @RequestMapping ("/swagger")
  public String index () {
    final String methodName = "index";
    if (log.isDebugEnabled ())
      log.debug (null, methodName, null, "redirect:swagger-ui.html");
    // The redirect: prefix makes Spring MVC send a client redirect instead of resolving a view.
    return "redirect:swagger-ui.html";

  }
}
