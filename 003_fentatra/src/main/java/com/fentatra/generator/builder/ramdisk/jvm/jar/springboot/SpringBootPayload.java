package com.fentatra.generator.builder.ramdisk.jvm.jar.springboot;

import com.fentatra.generator.builder.ramdisk.jvm.jar.JarPayload;

public interface SpringBootPayload extends JarPayload {

	/**
	 * The core jar of Spring Boot 2 or later, below a lib directory.
	 */
	String SPRING_BOOT_2_OR_LATER_JAR = "spring-boot-([2-9]|[1-9][0-9]+)\\..*\\.jar";

	boolean isSpringBoot1();

	boolean hasActuator();

	String getMainClass();

	/**
	 * The path is resolved relative to the payload's classes directory.
	 */
	String getConfigFile(String path);
}
