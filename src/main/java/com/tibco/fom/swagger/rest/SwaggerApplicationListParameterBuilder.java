/*
 * Adds Swagger 2 documentation for the applicationid path variable of two configuration endpoints,
 * limiting it to a list of application names chosen by the catalogMode property. Springfox calls
 * supports to pick the documentation type, then calls apply once per operation. apply checks the
 * operation's mapping pattern against a fixed set. On a match, it hands the operation builder one
 * required string path parameter whose allowable values come from listOfApplicationNames.
 */
package com.tibco.fom.swagger.rest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

import springfox.documentation.builders.ParameterBuilder;
import springfox.documentation.schema.ModelRef;
import springfox.documentation.service.AllowableListValues;
import springfox.documentation.service.Parameter;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spi.service.OperationBuilderPlugin;
import springfox.documentation.spi.service.contexts.OperationContext;

@Component
@Order(Ordered.HIGHEST_PRECEDENCE + 1000)
public class SwaggerApplicationListParameterBuilder implements OperationBuilderPlugin {
    /**
     * Matched exactly against the mapping pattern, placeholder included, so a path variable named
     * anything other than {applicationid} would not match.
     */
    private static final Set<String> APPLICATION_SPECIFIC_REQUEST_URI =
            Set.of("/v1/configuration/uploadConfigFile/{applicationid}","/v1/configuration/{applicationid}");

    /**
     * Injected from the catalogMode property when the bean is created; it is the only input that
     * selects the list in listOfApplicationNames.
     */
    @Value("${catalogMode}")
    private String fosMode;

    @Override
    public boolean supports(final DocumentationType pDocType) {
        return DocumentationType.SWAGGER_2.equals(pDocType);
    }

    @Override
    public void apply(final OperationContext pContext) {
        final String requestMatchingPattern = pContext.requestMappingPattern();

        if (APPLICATION_SPECIFIC_REQUEST_URI.contains(requestMatchingPattern)) {
            final List<Parameter> parameters = new ArrayList<>();
            final ParameterBuilder applicationParam = new ParameterBuilder();
            final AllowableListValues listValues =
                new AllowableListValues(listOfApplicationNames(), "LIST");
            applicationParam.name("applicationid").description("Application ID").defaultValue("")
                .modelRef(new ModelRef("string")).parameterType("path").required(true)
                .allowableValues(listValues).build();

            parameters.add(applicationParam.build());
            pContext.operationBuilder().parameters(parameters);
        }
    }

    /**
     * Compares the mode ignoring case, so "om" and "OM" both give the ten OM names and "opes"
     * gives five. A null or unrecognised mode returns an empty list, so the allowed values are
     * empty.
     */
    public List<String> listOfApplicationNames() {
        List<String> allowedApplication = new ArrayList<String>();
        if (fosMode != null && fosMode.equalsIgnoreCase("OM")) {
            allowedApplication = Arrays.asList("orch", "catalog", "archival", "common",
                "dataservice", "omsui", "tmf", "migration", "aopd", "jeopardy");
        } else if (fosMode != null && fosMode.equalsIgnoreCase("OPES")) {
            allowedApplication =
                Arrays.asList("catalog", "opes", "offersearchindex", "shoppingcart", "common");
        }
        return allowedApplication;

    }

}
