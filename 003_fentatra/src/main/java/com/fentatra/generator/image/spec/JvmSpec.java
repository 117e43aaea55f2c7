package com.fentatra.generator.image.spec;

/**
 * JVM settings of an image. Each text may be null.
 */
public interface JvmSpec {
    String getJvmArgs();

    String getMainClass();

    String getMainArgs();

    boolean isJmx();
}
