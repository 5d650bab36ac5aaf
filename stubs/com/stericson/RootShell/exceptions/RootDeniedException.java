/* Stand-in for RootShell's RootDeniedException (com.stericson), which no registry serves. */
package com.stericson.RootShell.exceptions;

public class RootDeniedException extends Exception {

    public RootDeniedException(String message) {
        super(message);
    }
}
