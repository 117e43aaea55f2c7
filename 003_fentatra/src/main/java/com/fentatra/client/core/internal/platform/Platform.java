/*
 * Defines what a launch target offers. run starts a given number of instances of an image with
 * LaunchSettings and returns them in a LaunchResult. kill stops instances passed as varargs or a
 * list. The lookup methods find instances by image or app coordinates, by id, or as all running.
 * Dev VM capability is queried separately from getDevVM.
 */
package com.fentatra.client.core.internal.platform;

import com.fentatra.base.coordinates.AppCoordinates;
import com.fentatra.base.coordinates.ImageCoordinates;
import com.fentatra.base.enums.AppType;
import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.PlatformType;
import com.fentatra.base.port.Port;
import com.fentatra.generator.config.InstanceId;
import com.fentatra.generator.config.LogsFilters;
import com.fentatra.generator.image.Image;
import com.fentatra.generator.inventory.Component;

import java.util.Collection;
import java.util.List;

public interface Platform {

	String getName();
	PlatformType getType();
	
    LaunchResult run(AppType appType, Image image, LaunchSettings config, int numberOfInstances, DevVM devVM, Port publicEntrypoint, LogsFilters filters);
    
    void kill(LaunchSettings config, Instance... instances);
    void kill(LaunchSettings config, List<Instance> instances);

    List<Instance> findInstances(ImageCoordinates imageCoordinates);
    List<Instance> findInstances(AppCoordinates appCoordinates);
    List<Instance> runningInstances();
    List<Instance> getInstances(Collection<InstanceId> ids);

    boolean supportsDevVM();
    DevVM getDevVM(Component component, AppCoordinates coordinates, DbType dbType);
}
