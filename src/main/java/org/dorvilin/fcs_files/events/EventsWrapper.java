/*
 * Base for read-only views over another IEvents. File, naming, open-time and closed-state queries
 * pass to the wrapped events, every write method throws an IOException, and subclasses supply
 * reading, counts and copying. Closing a wrapper closes the events it wraps.
 */
package org.dorvilin.fcs_files.events;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

abstract public class EventsWrapper implements IEvents {

    protected final IEvents wrappedEvents;
    static protected final String WRITE_ERROR_MSG = "Attempt to write to a read only file.";

    /**
     * Rewinds the wrapped events to 0, which also moves the cursor for anything else reading that
     * same object. Wrapping a closed Events throws here, since its setPosition rejects closed
     * files.
     */
    EventsWrapper(IEvents iEvents) throws IOException  {
        wrappedEvents = iEvents;
        iEvents.setPosition(0);
    }

    /**
     * A wrapper returns a new copy of itself.
     *
     * @return
     * @throws IOException
     */
    public IEvents readOnly() throws IOException  {
        return openNew();
    }

    public File getEventFile() {
        return wrappedEvents.getEventFile();
    }

    public File getFile() {
        return wrappedEvents.getFile();
    }


    /**
     * Throws even when the wrapped events are writable.
     */
    public File writeToDisk() throws IOException {
        throw new IOException(WRITE_ERROR_MSG);
    }

    public abstract String getName();

    public void setName(String name) {
        wrappedEvents.setName(name);
    }

    abstract public double get(int eventNumber) throws IOException ;

    public boolean isReadOnly() {
        return true;
    }

    abstract public int getNumberOfEvents() ;

    public void set(int eventNumber, double value) throws IOException {
        throw new IOException(WRITE_ERROR_MSG);
    }

    abstract public double get() throws IOException ;

    public void put(double value) throws IOException {
        throw new IOException(WRITE_ERROR_MSG);
    }

    abstract public void setPosition(int eventNumber) throws IOException ;

    abstract public double[] values() throws IOException ;

    public double[] sortedValues() throws IOException {
        // For a CompensatedEvents, values() returns a fresh array, so sorting leaves no other data
        // changed.
        double[] results = values();
        Arrays.sort(results);
        return results;
    }

    public void sortedValues(double[] eventsArray) throws IOException {
        values (eventsArray);
        Arrays.sort(eventsArray);
    }

    public void close() throws IOException {
        wrappedEvents.close();
    }

    /**
     * Does nothing; pending writes in the wrapped events are not flushed through a wrapper.
     */
    public void flush() throws IOException {
    }

    public long openedFor() {
        return wrappedEvents.openedFor();
    }

    public long eventsFileSize() {
        return wrappedEvents.eventsFileSize();
    }

    /**
     * Reports no buffered memory of its own, whatever the wrapped events hold.
     */
    public long memorySize() {
        return 0;
    }

    public String eventsFilePath() {
        return wrappedEvents.eventsFilePath();
    }

    public abstract IEvents openNew() throws IOException ;


    public boolean isClosed() {
        return wrappedEvents.isClosed();
    }

    /**
     * CompensatedEvents overrides this to return true.
     */
    public boolean isDependantOnOtherChannels() {
        return wrappedEvents.isDependantOnOtherChannels();
    }

    public final boolean isWrapped() {
        return true;
    }
}
