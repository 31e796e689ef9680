/*
 * Checked IOException subtype that carries an optional message and adds no state beyond its serial
 * version.
 */
package org.dorvilin.fcs_files.events;

import java.io.IOException;

public class MemoryEventsException extends IOException {
    private static final long serialVersionUID = 1L;

    public MemoryEventsException () {
        super();
    }

    public MemoryEventsException (String message) {
        super(message);
    }
}
