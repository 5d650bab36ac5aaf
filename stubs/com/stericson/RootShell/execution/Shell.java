/*
 * Stand-in for RootShell's root Shell (com.stericson), which no registry serves. It runs each line of
 * a command at once, in order, on the device folder of RootTools, as a root shell would: cp, mv,
 * chmod, remounts and reboot (which is only logged). A path that exists on this machine as given (the
 * app's own files) is used as it is. A failing line is logged, gives the command exit code 1, and the
 * next goes on.
 */
package com.stericson.RootShell.execution;

import android.util.Log;

import com.stericson.RootTools.RootTools;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class Shell {

    public Command add(Command command) {
        for (String line : command.commands) {
            String outcome;
            try {
                outcome = run(words(line));
            } catch (IOException | RuntimeException e) {
                outcome = "failed: " + e;
                command.exitCode = 1;
            }
            if (RootTools.debugMode) {
                Log.d("RootShell", line + " -> " + outcome);
            }
        }
        command.finished = true;
        return command;
    }

    private static String run(List<String> words) throws IOException {
        if (words.get(0).equals("busybox")) {
            if (!RootTools.isBusyboxAvailable()) {
                throw new IOException("busybox: not found");
            }
            words = words.subList(1, words.size());
        }
        switch (words.get(0)) {
            case "cp":
                Files.write(path(words.get(2)), Files.readAllBytes(path(words.get(1))));
                break;
            case "mv":
                Files.move(path(words.get(1)), path(words.get(2)), StandardCopyOption.REPLACE_EXISTING);
                break;
            case "chmod":
                Files.setPosixFilePermissions(path(words.get(2)), mode(words.get(1)));
                break;
            case "mount":
                if (!words.get(2).contains("remount")) {
                    throw new IOException("mount: only remounts are supported");
                }
                break;
            case "reboot":
                return "device restarts";
            default:
                throw new IOException(words.get(0) + ": not found");
        }
        return "ok";
    }

    private static Path path(String path) {
        File file = new File(path);
        return (file.exists() ? file : RootTools.onDevice(path)).toPath();
    }

    /** An octal mode such as 644 as permissions, owner's read bit first. */
    private static Set<PosixFilePermission> mode(String octal) {
        int bits = Integer.parseInt(octal, 8);
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        for (PosixFilePermission permission : PosixFilePermission.values()) {
            if ((bits & (0400 >> permission.ordinal())) != 0) {
                permissions.add(permission);
            }
        }
        return permissions;
    }

    /** Splits a line into words as sh does, with single quotes and backslash escapes. */
    private static List<String> words(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (Character.isWhitespace(c)) {
                if (word != null) {
                    words.add(word.toString());
                    word = null;
                }
                continue;
            }
            if (word == null) {
                word = new StringBuilder();
            }
            if (c == '\'') {
                int end = line.indexOf('\'', i + 1);
                if (end < 0) {
                    throw new IllegalArgumentException("unterminated quote");
                }
                word.append(line, i + 1, end);
                i = end;
            } else if (c == '\\' && i + 1 < line.length()) {
                word.append(line.charAt(++i));
            } else {
                word.append(c);
            }
        }
        if (word != null) {
            words.add(word.toString());
        }
        return words;
    }
}
