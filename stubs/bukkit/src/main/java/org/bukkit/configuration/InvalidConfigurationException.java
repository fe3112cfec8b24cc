// Stand-in for the Bukkit API's org.bukkit.configuration.InvalidConfigurationException, for the 9000MCAuth tests and console.
package org.bukkit.configuration;

/** Text that is not a valid configuration. */
public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(Throwable cause) {
        super(cause);
    }
}
