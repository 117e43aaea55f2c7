/*
 * Tomcat payload that can also supply its WEB-INF/resources.xml content.
 */
package com.fentatra.generator.builder.ramdisk.jvm.tomcat.tomee;

import com.fentatra.generator.builder.ramdisk.jvm.tomcat.TomcatPayload;

public interface TomeePayload extends TomcatPayload {

    String getResourcesXml();
}
