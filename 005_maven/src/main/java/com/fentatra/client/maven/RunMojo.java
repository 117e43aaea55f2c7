/*
 * Maven goal run: passes the merged configuration to the client's run command, then publishes the
 * resulting image coordinates and each instance's id and URL as project properties for later build
 * steps.
 */
package com.fentatra.client.maven;

import com.fentatra.client.core.Fentatra;
import com.fentatra.client.core.api.command.InstanceResult;
import com.fentatra.client.core.api.command.RunResult;
import com.fentatra.generator.config.FentatraConfig;

import org.apache.maven.plugins.annotations.Mojo;

/**
 * Invokes the Fentatra run command and exposes the resulting image and instances as Maven properties.
 *
 */
@Mojo(name = "run")
public class RunMojo extends AbstractFentatraMojo {
    @Override
    protected void doExecute(Fentatra fentatra, FentatraConfig config) throws Exception {
        RunResult runResult = fentatra.run(config);

        // Overwrites any existing value, as do all properties set here.
        defineMavenProperty("fentatra.image", runResult.getImage().getCoordinates(), false);

        // Builds a comma-separated id list; for example, instances a and b give
        // fentatra.instances=a,b, fentatra.instances.0.id=a and fentatra.instances.1.id=b.
        String instances = "";
        for (int i=0; i < runResult.getInstances().size(); i++) {
            if (i > 0) {
                instances += ",";
            }

            InstanceResult instance = runResult.getInstances().get(i);
            instances += instance.getId();
            defineMavenProperty("fentatra.instances." + i + ".id", instance.getId(), false);
            defineMavenProperty("fentatra.instances." + i + ".url", instance.getUrl(), false);
        }
        // fentatra.instances is defined only when at least one instance was started.
        if (!runResult.getInstances().isEmpty()) {
            defineMavenProperty("fentatra.instances", instances, false);
        }
    }
}
