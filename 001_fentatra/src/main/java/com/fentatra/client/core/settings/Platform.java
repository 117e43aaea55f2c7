/*
 * Declares the operations a deployment target provides: building an instance from an image and
 * DeployConfig, killing services, looking services up by image, application, filters or in full,
 * and creating a database for a component.
 */
package com.fentatra.client.core.settings;

import com.fentatra.base.coordinates.AppCoordinates;
import com.fentatra.base.coordinates.ImageCoordinates;
import com.fentatra.base.enums.AppType;
import com.fentatra.base.enums.DbType;
import com.fentatra.base.port.Port;
import com.fentatra.client.core.platform.context.ServiceContext;
import com.fentatra.generator.component.Component;
import com.fentatra.generator.image.Image;

import java.util.List;

/**
 * A deployment target that creates and kills instances and creates databases.
 */
public interface Platform {

    String getName();

    Instance createInstance(AppType kind, Image image, DeployConfig deployConfig, int index, Database database, Port buildPort, ServiceContext service);

    void kill(DeployConfig deployConfig, List<Service> services);

    List<Service> findByImage(ImageCoordinates imageCoordinates);

    List<Service> findByApp(AppCoordinates coordinates);

    List<Service> findAll();

    /**
     * Varargs, so callers may pass any number of ServiceFilter values, including none.
     */
    List<Service> filter(ServiceFilter... filters);

    Database createDatabase(Component dbComponent, AppCoordinates coordinates, DbType dbType);
}
