package com.fentatra.base.env;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A shell script exporting the given variables, one line per entry in map order; an entry whose
 * value is null is left out.
 */
public class EnvironmentScript {
    private final String script;

    public EnvironmentScript(Map<EnvVarName, EnvVarValue> envVars) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<EnvVarName, EnvVarValue> entry : envVars.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            sb.append("export ").append(entry.getKey().getName()).append('=').append(entry.getValue().toShell()).append('\n');
        }
        this.script = sb.toString();
    }

    public String getScript() {
        return script;
    }

    /**
     * The script in UTF-8.
     */
    public byte[] getScriptAsBytes() {
        return script.getBytes(StandardCharsets.UTF_8);
    }
}
