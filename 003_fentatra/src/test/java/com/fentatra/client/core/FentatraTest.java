package com.fentatra.client.core;

import com.fentatra.base.exception.FentatraException;
import org.junit.jupiter.api.Test;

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
            Map<String, String> config = console.config("secret", ConsoleFixture.SECRET.replace('A', 'B'));
            FentatraException e = assertThrows(FentatraException.class, () -> console.client(config, false));
            assertEquals("Invalid Fentatra user or secret. Check your configuration.", e.getMessage());
        }
    }

    @Test
    void offlineStartUsesTheActivationCachedByAnOnlineStart() throws Exception {
        try (ConsoleFixture console = new ConsoleFixture()) {
            Map<String, String> config = console.config();
            assertEquals("acme", console.client(config, false).createConfig().getOwner().getOwner());

            console.server.stop(0);
            assertEquals("acme", console.client(config, true).createConfig().getOwner().getOwner());
        }
    }

    @Test
    void offlineStartWithoutCachedActivationFails() throws Exception {
        try (ConsoleFixture console = new ConsoleFixture()) {
            FentatraException e = assertThrows(FentatraException.class, () -> console.client(console.config(), true));
            assertEquals("You must be online once before you can use Fentatra offline. Go online and try again", e.getMessage());
        }
    }
}
