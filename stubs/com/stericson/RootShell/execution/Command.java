/* Stand-in for RootShell's Command (com.stericson), which no registry serves: the lines a shell runs. */
package com.stericson.RootShell.execution;

public class Command {

    final String[] commands;

    public Command(int id, String... commands) {
        this.commands = commands;
    }
}
