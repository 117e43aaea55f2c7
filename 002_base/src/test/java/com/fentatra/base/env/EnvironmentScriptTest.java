/*
 * Runs the generated environment script in a real sh and checks each variable's value as the shell
 * sees it.
 */
package com.fentatra.base.env;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;

class EnvironmentScriptTest {
    @Test
    void shellSeesLiteralValuesAsIsAndExpandsFlexiValues() throws Exception {
        // A TreeMap sorts the names, so A_PORT precedes C_FLEXI, which refers to it.
        Map<EnvVarName, EnvVarValue> envVars = new TreeMap<EnvVarName, EnvVarValue>();
        envVars.put(EnvVarName.of("A_PORT"), EnvVarValue.asIs("8443"));
        // asIs values must survive quotes, $, backticks and a backslash with no expansion.
        envVars.put(EnvVarName.of("B_LITERAL"), EnvVarValue.asIs("it's $A_PORT \"q\" `x` \\"));
        envVars.put(EnvVarName.of("C_FLEXI"), EnvVarValue.flexi("port=$A_PORT \"q\" `x` \\ é"));
        // A null flexi value leaves the variable empty in the printed output.
        envVars.put(EnvVarName.of("D_UNSET"), EnvVarValue.flexi(null));
        String script = new EnvironmentScript(envVars).getScript();

        String output = sh(script + "printf '%s|%s|%s|%s' \"$A_PORT\" \"$B_LITERAL\" \"$C_FLEXI\" \"$D_UNSET\"");
        assertEquals("8443|it's $A_PORT \"q\" `x` \\|port=8443 \"q\" `x` \\ é|", output);
    }

    private static String sh(String script) throws Exception {
        // stderr joins stdout, so a shell error lands in the output and fails the comparison.
        Process process = new ProcessBuilder("sh", "-c", script).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        // Waiting only after the output is drained keeps a full pipe from blocking the shell.
        process.waitFor();
        // UTF-8 decoding keeps the é intact.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
