/*
 * Declares the versioned HTTP contract for reading and changing configuration properties that are
 * keyed by an application id. The operations fetch, add, update and delete properties, download
 * configuration files, upload one configuration file, and replicate tenant properties. Spring MVC
 * route annotations bind each request's path, body, query and multipart parts to method
 * parameters. Swagger annotations list the documented status codes, with error bodies typed as
 * OMHTTPExceptionHandler or GenericOrderFault. The file download is hidden from the generated API
 * docs with @ApiIgnore. It writes straight to the servlet response instead of returning a
 * ResponseEntity.
 */
package com.tibco.om.config.server.restapi.v1;

import com.tibco.fom.json.model.AddConfigRequest;
import com.tibco.fom.json.model.UpdateConfigProperty;
import com.tibco.om.config.server.relational.model.ApplicationProperties;
import com.tibco.om.config.server.relational.model.ApplicationPropertiesList;
import com.tibco.om.config.server.v1.GenericOrderFault;
import com.tibco.om.config.server.v1.OMHTTPExceptionHandler;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.List;

import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

import springfox.documentation.annotations.ApiIgnore;

@Api(value = "configuration",
        description = "the cpe API",
        tags = {"configuration-service"})
@RequestMapping(path = "/v1")
public interface DbConfigServer {

    /**
     * GET /configuration/{applicationid} : Get Configuration.
     * Get Configuration Object
     *
     * @param applicationId (required)
     * @return Configuration for application. (status code 200)
     */
    @ApiOperation(value = "Get Configuration.",
            nickname = "getAppConfigByApplication")
    @ApiResponses(value = {@ApiResponse(code = 200,
            message = "Configuration for the application initialization",
            response = ApplicationProperties.class),
            @ApiResponse(code = 400,
                    message = "Bad Request",
                    response = OMHTTPExceptionHandler.class),
            @ApiResponse(code = 401,
                    message = "Unauthorized Request",
                    response = OMHTTPExceptionHandler.class),
            @ApiResponse(code = 404,
                    message = "Not Found",
                    response = OMHTTPExceptionHandler.class),
            @ApiResponse(code = 500,
                    message = "Internal Server Error",
                    response = GenericOrderFault.class)})
    @GetMapping("/configuration/{applicationid}")
    ResponseEntity<ApplicationPropertiesList> getAppConfigByApplication(@ApiParam(name = "applicationid", required = true) @PathVariable("applicationid") String applicationId);

    /**
     * POST /configuration/{applicationid} : Add Configuration.
     * Add Cpnfiguration Value.
     *
     * @param request       (required)
     * @param applicationId (required)
     * @return Accepted (status code 202)
     */
    @ApiOperation(value = "Add Configuration.",
            nickname = "addCofigValue")
    @ApiResponses(value = {@ApiResponse(code = 202,
            message = "Accepted"),
            @ApiResponse(code = 400,
                    message = "Bad Request",
                    response = OMHTTPExceptionHandler.class),
            @ApiResponse(code = 401,
                    message = "Unauthorized Request",
                    response = OMHTTPExceptionHandler.class),
            @ApiResponse(code = 404,
                    message = "Not Found",
                    response = OMHTTPExceptionHandler.class),
            @ApiResponse(code = 500,
                    message = "Internal Server Error",
                    response = GenericOrderFault.class)})
    @PostMapping("/configuration/{applicationid}")
    ResponseEntity<Void> addConfigValue(@RequestBody AddConfigRequest request,
                                        @ApiParam(name = "applicationid", required = true) @PathVariable("applicationid") String applicationId);

    /**
     * PUT /configuration/{applicationid} : Update Configuration.
     * Update Configuration Object
     *
     * @param configProperties (required)
     * @param applicationId    (required)
     * @return Accepted (status code 202)
     */
    @ApiOperation(value = "Update Configuration.",
            nickname = "updateConfiguration")
    @ApiResponses(value = {@ApiResponse(code = 202,
            message = "Accepted"),
            @ApiResponse(code = 400,
                    message = "Bad Request",
                    response = OMHTTPExceptionHandler.class),
            @ApiResponse(code = 401,
                    message = "Unauthorized Request",
                    response = OMHTTPExceptionHandler.class),
            @ApiResponse(code = 404,
                    message = "Not Found",
                    response = OMHTTPExceptionHandler.class),
            @ApiResponse(code = 500,
                    message = "Internal Server Error",
                    response = GenericOrderFault.class)})
    @PutMapping("/configuration/{applicationid}")
    ResponseEntity<Void> updateConfiguration(@Valid @RequestBody @ApiParam(value = "List of Config values to update") List<UpdateConfigProperty> configProperties,
                                             @ApiParam(name = "applicationid", required = true) @PathVariable("applicationid") String applicationId);

    /**
     * DELETE /configuration/{applicationid} : Delete Configuration.
     * Delete Configuration Object
     *
     * @param configKeys    (required)
     * @param applicationId (required)
     * @return Accepted (status code 202)
     */
    @ApiOperation(value = "Delete Configuration.",
            nickname = "deleteConfig")
    @ApiResponses(value = {@ApiResponse(code = 202,
            message = "Accepted"),
            @ApiResponse(code = 400,
                    message = "Bad Request",
                    response = OMHTTPExceptionHandler.class),
            @ApiResponse(code = 401,
                    message = "Unauthorized Request",
                    response = OMHTTPExceptionHandler.class),
            @ApiResponse(code = 404,
                    message = "Not Found",
                    response = OMHTTPExceptionHandler.class),
            @ApiResponse(code = 500,
                    message = "Internal Server Error",
                    response = GenericOrderFault.class)})
    @DeleteMapping("/configuration/{applicationid}")
    ResponseEntity<Void> deleteConfig(@RequestBody @ApiParam(value = "List of config values to be deleted") List<String> configKeys,
                                      @ApiParam(name = "applicationid", required = true) @PathVariable("applicationid") String applicationId);

    /**
     * GET /configfiles/{applicationid} : Get Configuration.
     * Get Configuration files for an application
     *
     * @param response      (required)
     * @param applicationId (required)
     */
    @ApiIgnore
    @GetMapping("/configfiles/{applicationid}")
    void getConfigFilesByApplication(HttpServletResponse response,
            @PathVariable("applicationid") String applicationId);

    /**
     * POST /configuration/uploadConfigFile/{applicationid} : Upload Configuration File.
     * Upload Configuration File.
     *
     * @param applicationId (required)
     * @param file          (required)
     * @return Accepted (status code 202)
     */
    @ApiOperation(value = "Upload Configuration File.",
            nickname = "uploadConfigFile")
    @ApiResponses(value = {@ApiResponse(code = 202,
            message = "Accepted"),
            @ApiResponse(code = 400,
                    message = "Bad Request",
                    response = OMHTTPExceptionHandler.class),
            @ApiResponse(code = 401,
                    message = "Unauthorized Request",
                    response = OMHTTPExceptionHandler.class),
            @ApiResponse(code = 404,
                    message = "Not Found",
                    response = OMHTTPExceptionHandler.class),
            @ApiResponse(code = 500,
                    message = "Internal Server Error",
                    response = GenericOrderFault.class)})
    @PostMapping("/configuration/uploadConfigFile/{applicationid}")
    ResponseEntity<Void> uploadConfigFile(@PathVariable("applicationid") String applicationId,
                                          @RequestParam(name = "file") MultipartFile file);

    /**
     * POST /configuration/replicateTenantProperties : Replicate Tenant Properties.
     * Replicate Tenant Properties.
     *
     * @return Accepted (status code 202)
     */
    @ApiOperation(value = "Replicate Tenant Properties.",
            nickname = "replicateTenantProperties")
    @ApiResponses(value = {@ApiResponse(code = 202,
            message = "Accepted"),
            @ApiResponse(code = 400,
                    message = "Bad Request",
                    response = OMHTTPExceptionHandler.class),
            @ApiResponse(code = 401,
                    message = "Unauthorized Request",
                    response = OMHTTPExceptionHandler.class),
            @ApiResponse(code = 404,
                    message = "Not Found",
                    response = OMHTTPExceptionHandler.class),
            @ApiResponse(code = 500,
                    message = "Internal Server Error",
                    response = GenericOrderFault.class)})
    @PostMapping("/configuration/replicateTenantProperties")
    ResponseEntity<Void> replicateTenantProperties();
}
