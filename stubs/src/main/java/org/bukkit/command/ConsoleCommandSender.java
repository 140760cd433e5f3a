// Stand-in for the server console as a message receiver: it prints what it is sent.
package org.bukkit.command;

import java.io.PrintStream;

public class ConsoleCommandSender {
    private final PrintStream out;

    public ConsoleCommandSender(PrintStream out) {
        this.out = out;
    }

    public void sendMessage(String message) {
        out.println(message);
    }
}
