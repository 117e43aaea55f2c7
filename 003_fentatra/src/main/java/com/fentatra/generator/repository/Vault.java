package com.fentatra.generator.repository;

import com.fentatra.base.coordinates.AppCoordinates;
import com.fentatra.base.coordinates.ImageCoordinates;
import com.fentatra.base.types.Version;
import com.fentatra.generator.app.App;

import java.util.List;
import java.util.Map;

/**
 * The remote store of Images (the Console). Each method returns the Console's answer.
 */
public interface Vault {

    /**
     * @return The apps of the account, with the version and fingerprint of each of their Images in the Vault.
     */
    Map<AppCoordinates, App> getApps();

    /**
     * Announces the push of an Image, whose parts then follow through pushParts and verify.
     */
    Map<String, Object> push(String id, ImageCoordinates imageCoordinates, String signature, long size, String fusedUtc, Map<String, Object> manifest);

    /**
     * Requests the upload urls for the parts of an Image file.
     */
    Map<String, Object> pushParts(String id, ImageCoordinates imageCoordinates, long size, List<Map<String, Object>> partsInfo);

    /**
     * Completes the push of an Image once all its parts are uploaded.
     */
    void verify(String id, List<String> partETags);

    /**
     * Requests the download of an Image file.
     */
    Map<String, Object> pull(ImageCoordinates imageCoordinates);

    /**
     * Removes one version of an app, or all its Images when the version is null.
     */
    Map<String, Object> rm(AppCoordinates appCoordinates, Version version);
}
