package com.fentatra.base.payload;

/**
 * The kind of application a payload holds; it picks the ramdisk builder.
 */
public enum PayloadType {
    DROPWIZARD("Dropwizard"),
    GRAILS("Grails"),
    JAR("Jar"),
    JHIPSTER("JHipster"),
    LINUX_X64("Linux x64"),
    NODEJS("Node.js"),
    PLAY("Play"),
    REVEL("Revel"),
    SPRINGBOOT("Spring Boot"),
    TOMCAT("Tomcat"),
    TOMEE("TomEE");

    private final String description;

    PayloadType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
