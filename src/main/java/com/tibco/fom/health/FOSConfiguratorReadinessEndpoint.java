/*
 * Exposes a Spring Boot actuator web endpoint with id "ready" that reports whether the application
 * has finished starting. The answer comes from a flag set when Spring publishes
 * ApplicationReadyEvent. Before that event the endpoint answers NOT_STARTED with HTTP 503, and
 * after it STARTED with the default status.
 */
package com.tibco.fom.health;

import javax.servlet.http.HttpServletResponse;

import org.springframework.boot.actuate.endpoint.web.annotation.RestControllerEndpoint;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Component
@RestControllerEndpoint(id="ready")
public class FOSConfiguratorReadinessEndpoint implements ApplicationListener<ApplicationReadyEvent> {

	@Override
	public void onApplicationEvent(ApplicationReadyEvent event) {
		// The flag only ever goes from false to true here, so once the application is ready every
		// later call reports STARTED.
		isReady = true;
		
	}
	
	public FOSConfiguratorReadinessEndpoint(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	private boolean isReady;
	private boolean isEnabled;
	
	/**
	 * Response body, serialized through its two getters into a status and name pair.
	 */
	public static class FOSCONFIGURATORReadyResponse{
        private String status;

        private String name;

        public FOSCONFIGURATORReadyResponse(String message, String name) {
            this.status = message;
            this.name = name;
        }

        public String getStatus() {
            return this.status;
        }

        public String getName() {
            return this.name;
        }
     }
	
	@RequestMapping
	@ResponseBody
	public FOSCONFIGURATORReadyResponse invoke(HttpServletResponse servletResponse) throws Exception {
		if(isReady){
			return new FOSCONFIGURATORReadyResponse("STARTED", "FOSCONFIGURATOR");
		}else{
			// The 503 lets a readiness probe see "not ready" from the status code alone, while the
			// body still names the state.
			servletResponse.setStatus(503);
			return new FOSCONFIGURATORReadyResponse("NOT_STARTED", "FOSCONFIGURATOR");
		}
	}

}
