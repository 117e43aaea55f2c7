package com.fentatra.client.core.internal.platform;

import com.fentatra.base.metadata.ImageMetadata;
import com.fentatra.generator.config.CpuCount;
import com.fentatra.generator.config.RamMB;

import java.util.SortedMap;

/**
 * What a local platform stores on each instance VM (as Base64 JSON) and reads back to list, log
 * and kill it. The field names are the JSON names that existing VMs carry: keep them stable.
 */
public class InstanceMetadata {
    public ImageMetadata image;
    public CpuCount cpus;
    public RamMB ram;
    public boolean logs;
    public String logsDir;
    public String launchTime;
    public SortedMap<String, Integer> portsMap;
}
