/*
 * Rewrites the Swagger 2 model for AddConfigRequest so that appDescription is documented as a
 * required string limited to application descriptions chosen by the catalogMode property.
 * Springfox calls apply once per model, and forClass reduces the model type to its erased class.
 * Only AddConfigRequest gets the added property, and its model is renamed addConfigRequest. The
 * built property is kept in an instance map that lasts across calls, and its allowable values come
 * from listOfAppDescription.
 */
package com.tibco.fom.swagger.rest;

import com.fasterxml.classmate.TypeResolver;
import com.tibco.fom.json.model.AddConfigRequest;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

import springfox.documentation.builders.ModelPropertyBuilder;
import springfox.documentation.schema.ModelProperty;
import springfox.documentation.schema.ModelRef;
import springfox.documentation.schema.TypeNameExtractor;
import springfox.documentation.service.AllowableListValues;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spi.schema.ModelBuilderPlugin;
import springfox.documentation.spi.schema.contexts.ModelContext;

@Component
@Order(Ordered.HIGHEST_PRECEDENCE + 2008)
public class SwaggerDefinitionAddin implements ModelBuilderPlugin {

	@Autowired TypeResolver resolver;
	@Autowired TypeNameExtractor typeNameExtractor;
	/**
	 * Shared by every apply call on this bean; each AddConfigRequest pass puts under the same key,
	 * so a repeated call replaces the entry instead of adding one.
	 */
	Map<String, ModelProperty> propertyAddinMap = new HashMap<String, ModelProperty>();

	@Value("${catalogMode}")
	private String fosMode;

	@Override
	public boolean supports(final DocumentationType pDocType) {
		return DocumentationType.SWAGGER_2.equals (pDocType);
	}

	/**
	 * Resolving with no type arguments and then erasing yields the raw class, so a parameterised
	 * model type still compares equal to its plain class in apply.
	 */
	private Class<?> forClass (final ModelContext context) {
		return resolver.resolve (context.getType (), new Type[0]).getErasedType ();
	}

	@SuppressWarnings ("deprecation")
	@Override
	public void apply (final ModelContext modelContext) {
		boolean addConfigRequestScope = false;
		final Class<?> modelClass = forClass (modelContext);
		if (modelClass == AddConfigRequest.class) {
			final AllowableListValues listValues =  new AllowableListValues(listOfAppDescription(), "LIST");
			final ModelRef modelRef = new ModelRef("String");
			final ModelPropertyBuilder builder = new ModelPropertyBuilder();
			// The final updateModelRef lambda ignores the type it is given and always returns the
			// "String" ModelRef built above, so the documented type does not depend on resolution.
			final ModelProperty appDescriptionProperty =
					builder.name("appDescription")
					.type(resolver.resolve(String.class, new Type[0]))
					.qualifiedType("java.lang.String")
					.required(true)
					.isHidden(false)
					.position(0)
					.readOnly(false)
					.allowableValues(listValues)
					.build()
					.updateModelRef(resolvedType -> modelRef);
			propertyAddinMap.put ("appDescription", appDescriptionProperty);
			modelContext.getBuilder ().name ("addConfigRequest").properties (propertyAddinMap).build ();
		}
	}

	/**
	 * Case-insensitive mode check: OM gives ten descriptions, OPES gives five, and a null or other
	 * mode gives an empty list.
	 */
	public List<String> listOfAppDescription() {
		List<String> allowedAppDescription = new ArrayList<String>();

		if (fosMode != null && fosMode.equalsIgnoreCase("OM")) {
			allowedAppDescription = Arrays.asList("AOPD", 
					"Archival Service",
					"Catalog Service",
					"Common Configuration", 
					"Data Service", 
					"Migration Service",
					"Order Management System UI", 
					"Order Management System", 
					"TMFAdapter Service", 
					"Jeopardy Service");
		}
		else if (fosMode != null && fosMode.equalsIgnoreCase("OPES")) {
			allowedAppDescription = Arrays.asList("OPES",
					"Offer Search Index",
					"ShoppingCart",
					"Catalog Service", 
					"Common Configuration"); 
		}
		return allowedAppDescription;

	}
}
