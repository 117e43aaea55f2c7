/*
 * Builds the TomEE flavour of the Tomcat ramdisk by overriding the Tomcat builder's hooks. The
 * payload's resources.xml chooses between the Plus and WebProfile components, and the chosen
 * component's id then sets the archive directory prefix. After the inherited payload install, it
 * writes conf/tomee.xml, either empty or declaring one DataSource whose connection settings come
 * from environment variables at runtime. It also adds the OpenEJB java agent and an ActiveMQ
 * directory prefix to the JVM arguments.
 */
package com.fentatra.generator.builder.ramdisk.jvm.tomcat.tomee;

import com.fentatra.base.enums.DbType;
import com.fentatra.base.types.ComponentId;
import com.fentatra.base.util.StringUtils;
import com.fentatra.generator.builder.certificate.CertificateManager;
import com.fentatra.generator.builder.ramdisk.jvm.tomcat.TomcatRamDiskBuilder;
import com.fentatra.generator.image.ImageSpecImpl;
import com.fentatra.generator.inventory.Component;
import com.fentatra.generator.inventory.Inventory;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.regex.Pattern;

public class TomeeRamDiskBuilder extends TomcatRamDiskBuilder<TomeePayload> {

    private static final String DEFAULT_TOMEE_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<tomee></tomee>";

    /**
     * The first %s is the driver jar's path inside the image, used as the resource classpath, and
     * the second is the driver class name; the ${...} placeholders are left unresolved in the
     * file.
     */
    private static final String DATASOURCE_TOMEE_XML_TEMPLATE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<tomee>\n" +
            "<Resource id=\"fentatraDatabase\" type=\"DataSource\" classpath=\"%s\">\n" +
            "    JdbcDriver  %s\n" +
            "    JdbcUrl     ${FENTATRA_DATABASE_URL}\n" +
            "    UserName    ${FENTATRA_DATABASE_USER}\n" +
            "    Password    ${FENTATRA_DATABASE_PASSWORD}\n" +
            "</Resource>\n" +
            "</tomee>";

    /**
     * Only the listed server files are taken from the TomEE archive; LICENSE and NOTICE are
     * unanchored, so they match anywhere in a path.
     */
    private static final String TOMEE_INCLUDE_REGEX =
            "^bin/.+\\.jar$" +
            "|^conf/catalina\\..+$" +
            "|^conf/logging\\.properties$" +
            "|^lib/.+\\.jar$" +
            "|LICENSE" +
            "|NOTICE" +
            "|^conf/system\\.properties$" +
            "|^endorsed/.+\\.jar$";

    public TomeeRamDiskBuilder(CertificateManager certificateManager, Inventory inventory, ImageSpecImpl spec, Collection<Component> virtualDiskComponents) {
        super(certificateManager, inventory, spec, virtualDiskComponents);
    }

    @Override
    protected Component getTomcatComponent() {
        // Requires the payload to be set already, because the choice is made by inspecting its
        // resources.xml.
        return getComponent(requiresTomeePlus() ? ComponentId.TOMEE_PLUS : ComponentId.TOMEE_WEBPROFILE);
    }

    @Override
    protected String getIncludeRegex() {
        return TOMEE_INCLUDE_REGEX;
    }

    @Override
    protected String getBaseArchiveDirPrefix() {
        // Must stay consistent with getTomcatComponent, since the prefix is derived from whichever
        // component id was picked there.
        return (tomcatComponent.getId() == ComponentId.TOMEE_WEBPROFILE) ? "apache-tomee-webprofile-" : "apache-tomee-plus-";
    }

    /**
     * Messaging markers in resources.xml (a MESSAGE resource, javax.jms or the ActiveMQ adapter)
     * call for TomEE Plus; a null or marker-free file keeps WebProfile.
     */
    private boolean requiresTomeePlus() {
        String xml = payload.getResourcesXml();
        return xml != null && (xml.contains("type=\"MESSAGE\"") || xml.contains("javax.jms") || xml.contains("ActiveMQResourceAdapter"));
    }

    @Override
    protected void installPayloadWithDependencies() throws IOException {
        // The payload has to be installed first, because the driver jar path below points into the
        // deployed webapp.
        super.installPayloadWithDependencies();

        DbType dbType = spec.getDbType();
        final String tomeeXml;
        if (dbType == DbType.NONE) {
            tomeeXml = DEFAULT_TOMEE_XML;
        } else {
            // Example: an entry WEB-INF/lib/driver.jar matching the type's driver regex yields
            // /tomcat/webapps/ROOT/WEB-INF/lib/driver.jar; Pattern.quote keeps the WEB-INF/lib/
            // prefix literal.
            String jdbcDriverJar = "/tomcat/webapps/ROOT/" + StringUtils.findFirstMatching(((TomeePayload) payload).getEntries().keySet(), Pattern.quote("WEB-INF/lib/") + dbType.getJdbcDriverJarRegex());
            tomeeXml = String.format(DATASOURCE_TOMEE_XML_TEMPLATE, jdbcDriverJar, dbType.getJdbcDriverClass());
        }
        ramDisk.createFile("tomcat/conf/tomee.xml", false, tomeeXml);
    }

    @Override
    protected Collection<String> getRuntimeJavaAgents() {
        return Collections.singletonList("/tomcat/lib/openejb-javaagent.jar");
    }

    @Override
    protected String computeJvmExtraArgs() {
        // Appends to the Tomcat arguments rather than replacing them, pointing ActiveMQ's default
        // directory under /tmp/.
        return super.computeJvmExtraArgs() + " -Dorg.apache.activemq.default.directory.prefix=/tmp/";
    }

    @Override
    protected String getServerXmlTemplate() {
        return "generator/tomee/server.xml";
    }

    @Override
    protected boolean isTomcat7() {
        // TomEE versions beginning with 1.7 are handled by the Tomcat 7 code paths.
        return tomcatComponent.getVersion().getVersion().startsWith("1.7");
    }
}
