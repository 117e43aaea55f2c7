/*
 * Adapts the Tomcat flow for TomEE. It picks the webprofile or plus distribution from the
 * payload's resources.xml, widens the set of unpacked files, and adds a tomee.xml. That file
 * declares a DataSource when a database type is configured. It also adds the OpenEJB java agent,
 * an ActiveMQ directory property and its own server.xml template.
 */
package com.fentatra.generator.tomcat.tomee;

import com.fentatra.base.enums.DbType;
import com.fentatra.base.types.ComponentId;
import com.fentatra.base.util.StringUtils;
import com.fentatra.generator.builder.context.GeneratorContext;
import com.fentatra.generator.component.Component;
import com.fentatra.generator.component.ComponentFactory;
import com.fentatra.generator.image.PropertiesConfig;
import com.fentatra.generator.tomcat.TomcatGenerator;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.regex.Pattern;

public final class TomeeGenerator extends TomcatGenerator<TomeePayload> {
	public TomeeGenerator(GeneratorContext context, ComponentFactory componentFactory, PropertiesConfig config, Collection<Component> components) {
		super(context, componentFactory, config, components);
	}

	@Override
	public final Component createComponent() {
		// Runs from the superclass field initializer, after payload is set. Any of the three
		// messaging markers selects the plus distribution; a missing resources.xml or one without
		// them selects webprofile.
		String resourcesXml = payload.getResourcesXml();
		ComponentId componentId = (resourcesXml != null && (resourcesXml.contains("type=\"MESSAGE\"") || resourcesXml.contains("javax.jms") || resourcesXml.contains("ActiveMQResourceAdapter")) ? ComponentId.TOMEE_PLUS : ComponentId.TOMEE_WEBPROFILE);
		return createComponent(componentId);
	}

	@Override
	public final String getIncludeRegex() {
		return
			"^bin/.+\\.jar$" +
			"|^conf/catalina\\..+$" +
			"|^conf/logging\\.properties$" +
			"|^lib/.+\\.jar$" +
			"|LICENSE" +
			"|NOTICE" +
			"|^conf/system\\.properties$" +
			"|^endorsed/.+\\.jar$";
	}

	@Override
	public final String getDistributionPrefix() {
		// Mirrors createComponent: any component other than webprofile gets the plus prefix.
		if (component.id == ComponentId.TOMEE_WEBPROFILE) {
			return "apache-tomee-webprofile-";
		}

		return "apache-tomee-plus-";
	}

	@Override
	public final void writeCustomFiles() throws IOException {
		super.writeCustomFiles();

		String tomeeXml;

		// With no database, tomee.xml is still written, as an empty tomee element.
		if (config.dbType == DbType.NONE) {
			tomeeXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
				"<tomee></tomee>";
		}
		else {
			// Uses the first payload file under WEB-INF/lib/ matching the driver regex, prefixed
			// with the webapp root. For example, WEB-INF/lib/postgresql-42.7.1.jar becomes
			// /tomcat/webapps/ROOT/WEB-INF/lib/postgresql-42.7.1.jar.
			String jdbcDriverPath = "/tomcat/webapps/ROOT/" + StringUtils.findFirstMatching(payload.getFiles().keySet(), Pattern.quote("WEB-INF/lib/") + config.dbType.getJdbcDriverJarRegex());

			// The ${FENTATRA_DATABASE_*} placeholders are written literally; only the driver path
			// and class are filled in here.
			tomeeXml = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
				"<tomee>\n" +
				"<Resource id=\"fentatraDatabase\" type=\"DataSource\" classpath=\"%s\">\n" +
				"    JdbcDriver  %s\n" +
				"    JdbcUrl     ${FENTATRA_DATABASE_URL}\n" +
				"    UserName    ${FENTATRA_DATABASE_USER}\n" +
				"    Password    ${FENTATRA_DATABASE_PASSWORD}\n" +
				"</Resource>\n" +
				"</tomee>", jdbcDriverPath, config.dbType.getJdbcDriverClass());
		}

		archive.addFile("tomcat/conf/tomee.xml", false, tomeeXml);
	}

	@Override
	protected final Collection<String> getExtraAgents() {
		return Collections.singletonList("/tomcat/lib/openejb-javaagent.jar");
	}

	@Override
	public final String getMainClassSpec() {
		return super.getMainClassSpec() + " -Dorg.apache.activemq.default.directory.prefix=/tmp/";
	}

	@Override
	public final String getServerXmlTemplate() {
		return "generator/tomee/server.xml";
	}

	@Override
	public final boolean isVersion7() {
		// For TomEE the version test is the prefix "1.7", so that line gets the Servlet 3.0
		// web.xml header.
		return component.version.getVersion().startsWith("1.7");
	}
}
