// Stand-in for the Bukkit API's org.bukkit.command.Command, for the 9000MCAuth tests and console.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/** A named command. */
public abstract class Command {
    private final String name;
    private String description;
    private String usageMessage;
    private List<String> aliases;

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.description = description == null ? "" : description;
        this.usageMessage = usageMessage == null ? "/" + name : usageMessage;
        this.aliases = new ArrayList<>(aliases == null ? List.of() : aliases);
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public String getName() { return name; }
    /**
     * Always the name in this stub; Bukkit keeps the label in its own field, which setLabel can
     * change.
     */
    public String getLabel() { return name; }
    public String getDescription() { return description; }
    public String getUsage() { return usageMessage; }
    public List<String> getAliases() { return aliases; }
    public Command setDescription(String description) { this.description = description == null ? "" : description; return this; }
    public Command setUsage(String usage) { this.usageMessage = usage == null ? "" : usage; return this; }
    public Command setAliases(List<String> aliases) { this.aliases = new ArrayList<>(aliases); return this; }

    @Override public String toString() { return getClass().getName() + '(' + name + ')'; }
}
