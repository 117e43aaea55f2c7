/*
 * Checks how the client starts against the console fixture: with a wrong secret, with config
 * validation, and offline with or without an activation cached by an earlier online start. Each
 * test that needs a server builds its own fixture; the offline failure test relies on its fresh
 * fixture having no activation cached.
 */
package com.fentatra.client.core;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.client.core.privateuse.util.ConfigUtils;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Starts the client as the Maven plugin does, against the console stand-in reached through the
 * console setting.
 */
class FentatraTest {
    @Test
    void wrongSecretFailsWithTheConsoleError() throws Exception {
        try (ConsoleFixture console = new ConsoleFixture()) {
            // Altering the fixture's secret this way makes the console refuse the client.
            Map<String, String> config = console.config("secret", ConsoleFixture.SECRET.replace('A', 'B'));
            // The failure comes while the client is created, before any command runs.
            FentatraException e = assertThrows(FentatraException.class, () -> console.client(config, false));
            assertEquals("Invalid Fentatra user or secret. Check your configuration.", e.getMessage());
        }
    }

    @Test
    void validateConfigLeavesTheConfigAsItIsAndRejectsUnknownKeys() {
        Map<String, String> config = new HashMap<String, String>();
        config.put("app", "shop");
        config.put("env", "prod");
        config.put("ports.http", "8080");
        config.put("user", ConsoleFixture.USER);
        // A copy taken before validation shows afterwards that no key was added, dropped or
        // changed.
        Map<String, String> given = new HashMap<String, String>(config);
        ConfigUtils.validateConfig(config);
        assertEquals(given, config);

        config.put("nosuch", "1");
        // Unknown keys are named in the message.
        FentatraException e = assertThrows(FentatraException.class, () -> ConfigUtils.validateConfig(config));
        assertEquals("Invalid Fentatra configuration settings: nosuch", e.getMessage());
    }

    @Test
    void offlineStartUsesTheActivationCachedByAnOnlineStart() throws Exception {
        try (ConsoleFixture console = new ConsoleFixture()) {
            Map<String, String> config = console.config();
            // This online start caches the activation.
            assertEquals("acme", console.client(config, false).createConfig().getOwner().getOwner());

            // With the server stopped, the offline client must use that cache and still find owner
            // acme.
            console.server.stop(0);
            assertEquals("acme", console.client(config, true).createConfig().getOwner().getOwner());
        }
    }

    @Test
    void offlineStartWithoutCachedActivationFails() throws Exception {
        try (ConsoleFixture console = new ConsoleFixture()) {
            // A fresh fixture has no cached activation, so an offline start fails at once.
            FentatraException e = assertThrows(FentatraException.class, () -> console.client(console.config(), true));
            assertEquals("You must be online once before you can use Fentatra offline. Go online and try again", e.getMessage());
        }
    }
}
