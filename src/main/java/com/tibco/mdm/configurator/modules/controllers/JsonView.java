package com.tibco.mdm.configurator.modules.controllers;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.View;

/**
 * The view "json" the controllers answer with: writes model["json"]["data"], a JSON text already, as the body.
 */
public class JsonView implements View {

	@Override
	public String getContentType() {
		return "application/json;charset=UTF-8";
	}

	@Override
	public void render(Map<String, ?> model, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		response.setContentType(getContentType());
		Object json = model.get("json");
		Object data = json instanceof Map ? ((Map<?, ?>) json).get("data") : null;
		response.getWriter().write(data != null ? data.toString() : "{}");
	}
}
