/*
 * Immutable bundle of app, db, image and instance results, each stored exactly as passed to the
 * constructor.
 */
package com.fentatra.client.core.api.command;

import java.util.List;

public class RunResult {
    private final AppResult app;
    private final DbResult db;
    private final ImageResult image;
    private final List<InstanceResult> instances;

    public RunResult(AppResult app, DbResult db, ImageResult image, List<InstanceResult> instances) {
        this.app = app;
        this.db = db;
        this.image = image;
        // The list is kept by reference, not copied, so later changes to the caller's list show
        // through getInstances().
        this.instances = instances;
    }

    public AppResult getApp() {
        return app;
    }

    public DbResult getDb() {
        return db;
    }

    public ImageResult getImage() {
        return image;
    }

    public List<InstanceResult> getInstances() {
        return instances;
    }
}
