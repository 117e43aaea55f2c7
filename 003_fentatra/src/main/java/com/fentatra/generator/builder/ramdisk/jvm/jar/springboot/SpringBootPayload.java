package com.fentatra.generator.builder.ramdisk.jvm.jar.springboot;

import com.fentatra.generator.builder.ramdisk.jvm.jar.JarPayload;

public interface SpringBootPayload extends JarPayload {

	boolean isSpringBoot1();

	boolean hasActuator();

	String getMainClass();

	/**
	 * The path is resolved relative to the payload's classes directory.
	 */
	String getConfigFile(String path);
}
