/* Stand-in for RootShell's Command (com.stericson), which no registry serves: the lines a shell runs. */
package com.stericson.RootShell.execution;

public class Command {

    final String[] commands;
    int exitCode;
    boolean finished;

    public Command(int id, String... commands) {
        this.commands = commands;
    }

    public boolean isFinished() {
        return finished;
    }

    /** 0 when every line ran, 1 when one failed. */
    public int getExitCode() {
        return exitCode;
    }
}
