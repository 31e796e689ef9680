/*
 * Presents one channel of a CompensatedChannels as read-only events. get checks the index against
 * the count taken at construction, then takes this channel's slot from the parent's compensated
 * row. The sequential cursor is kept here, not in the wrapped events. Returning true from
 * isDependantOnOtherChannels lets Channels.toNonDependentMemoryEvents copy such channels into
 * memory.
 */
package org.dorvilin.fcs_files.events;

import java.io.File;
import java.io.IOException;

public class CompensatedEvents extends EventsWrapper {

    protected final CompensatedChannels compensatedChannels;
    protected final int channelNumber;
    protected final int numberOfEvents;
    protected int currentIndex = 0;

    CompensatedEvents(IEvents iEvents, CompensatedChannels compensatedChannels, int channelNumber) throws IOException {
        super(iEvents);
        this.compensatedChannels = compensatedChannels;
        this.channelNumber = channelNumber;
        numberOfEvents = iEvents.getNumberOfEvents();
    }


    public String getName() {
        return "Wrapped CompensatedEvents " + wrappedEvents.getName();
    }


    public double get(int eventNumber) throws IOException {
        checkPosition(eventNumber);
        double[] events = compensatedChannels.getEventArray(eventNumber);
        return events[channelNumber];
    }

    public int getNumberOfEvents() {
        return wrappedEvents.getNumberOfEvents();
    }


    public double get() throws IOException {
        // The index advances before the read, so currentIndex 0 reads event 0 and leaves 1, even
        // if the read throws.
        return get(currentIndex++);
    }

    public double getUncompensated (int eventNumber) throws IOException {
        return wrappedEvents.get(eventNumber);
    }


    /**
     * No range check is made; an out-of-range position fails only at the next get.
     */
    public void setPosition(int eventNumber) throws IOException {
        currentIndex = eventNumber;
    }

    public double[] values() throws IOException {
        double[] results = new double[numberOfEvents];
        values (results);
        return results;
    }

    /**
     * Each new event number recomputes the whole compensated row for all channels, so reading one
     * channel this way compensates every event; the array must hold at least numberOfEvents
     * values.
     */
    public void values(double[] eventsArray) throws IOException {
        setPosition(0);
        for (int eventNumber = 0; eventNumber < numberOfEvents; eventNumber++) {
            eventsArray[eventNumber] = get(eventNumber);
        }
    }

    public IEvents openNew() throws IOException {
        // The copy still reads values through the same parent, so its newly opened events serve
        // only getUncompensated and the delegated queries.
        return new CompensatedEvents (wrappedEvents.openNew(), compensatedChannels, channelNumber);
    }

    protected void checkPosition (int index) throws IOException {
        if (index < 0) {
            throw new IOException("Read past start of file");
        }
        // With 100 events, index 99 passes and 100 fails.
        if (index >= numberOfEvents) {
            // Events held in memory have no file, and the message then leaves the file out.
            File eventFile = getEventFile();
            throw new IOException("Read past end of file in CompensatedEvents. index: " + index + 
                ", numberOfEvents: " + numberOfEvents + 
                (eventFile == null ? "" : ", file length: " + eventFile.length() +
                ", file double length : " + ( eventFile.length() / (double) MemoryEvents.BYTES_PER_DOUBLE) + 
                ", file: " + eventFile.getAbsolutePath()));
        }
    }

    @Override
    public boolean isDependantOnOtherChannels() {
        return true;
    }

}
