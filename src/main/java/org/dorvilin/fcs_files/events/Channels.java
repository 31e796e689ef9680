package org.dorvilin.fcs_files.events;

import java.io.IOException;

/**
 *  This class is used to hold Events for all the channels.
 *  The number of Events in each channel MUST all be the same.
 *  If it is possible that a channel has a different number of Events,
 *  you should standardize the number of events by either settting zero
 *  values for the missing events at the end of the channel or makeing
 *  each array that holds a subset of events the same length.
 *
 */
public class Channels {

    protected String name;

    protected IEvents[] eventChannels;

    /**
     * Every slot starts null and must be filled with set before it is read. close, flush and
     * hasDependantEvents skip null slots, while openNew and reopen throw on one.
     */
    public Channels(int numberOfChannels) {
        eventChannels = new IEvents[numberOfChannels];
    }

    /**
     * Each channel gets its own writable Events backed by a separate temporary file.
     */
    public Channels(int numberOfChannels, int numberOfEvents) throws IOException {
        this(numberOfChannels);
        for (int i = 0; i < numberOfChannels; i++) {
            Events events = new Events(numberOfEvents);
            events.setName("Channels " + name + "  " + i + "/" + (numberOfChannels - 1));
            eventChannels[i] = events;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public IEvents get(int channelNumber) {
        return eventChannels[channelNumber];
    }

    public double getEvent(int channelNumber, int eventNumber)
            throws IOException {
        return eventChannels[channelNumber].get(eventNumber);
    }

    /**
     * Moves every channel's sequential cursor to the same event, so that the next getEvent(int) or
     * getEvents calls read one row in step.
     */
    public void setPositions(int eventNumber) throws IOException {
        for (int channelNumber = 0; channelNumber < eventChannels.length; channelNumber++) {
            get(channelNumber).setPosition(eventNumber);
        }
    }

    /**
     * Sequential read that advances only this channel's cursor. Reading the channels unevenly puts
     * the rows out of step.
     */
    public double getEvent(int channelNumber) throws IOException {
        return eventChannels[channelNumber].get();
    }

    public void putEvent(int channelNumber, double value) throws IOException {
        eventChannels[channelNumber].put(value);
    }

    public void setEvent(int channelNumber, int eventNumber, double value)
            throws IOException {
        eventChannels[channelNumber].set(eventNumber, value);
    }

    public void set(int channelNumber, IEvents iEvents) {
        eventChannels[channelNumber] = iEvents;
    }

    public int getNumberOfChannels() {
        return eventChannels == null ? 0 : eventChannels.length;
    }

    /**
     * The count comes from channel 0 alone, which relies on the class rule that all channels hold
     * the same number of events. Channel 0 must be set when there is at least one channel.
     */
    public int getNumberOfEvents() {
        return getNumberOfChannels() < 1 ? 0 : eventChannels[0]
                .getNumberOfEvents();
    }

    /**
     * Returns a new array on each call. CompensatedChannels overrides this to return a shared
     * buffer.
     */
    public double[] getEventArray(int eventNumber) throws IOException {
        double[] eventArray = new double[getNumberOfChannels()];

        for (int channelNumber = 0; channelNumber < eventChannels.length; channelNumber++) {
            eventArray[channelNumber] = getEvent(channelNumber, eventNumber);
        }
        return eventArray;
    }

    /**
     * eventArray must hold at least getNumberOfChannels() values; createEventArray gives the right
     * size. Each call advances every channel by one event.
     */
    public void getEvents(double[] eventArray) throws IOException {
        for (int channelNumber = 0; channelNumber < eventChannels.length; channelNumber++) {
            eventArray[channelNumber] = getEvent(channelNumber);
        }
    }

    public double[] createEventArray() {
        return new double[getNumberOfChannels()];
    }

    /**
     * Appends one row, one value per channel, at each channel's current write position.
     */
    public void appendToEvents(double[] eventArray) throws IOException {
        for (int channelNumber = 0; channelNumber < eventChannels.length; channelNumber++) {
            get(channelNumber).put(eventArray[channelNumber]);
        }
    }

	/**
	 * Null slots are skipped so that a partly filled set can be closed. An IOException from one
	 * channel stops the loop before the later channels.
	 */
	public void close() throws IOException {
		if (eventChannels != null) {
			for (int i=0; i<eventChannels.length; i++) {
				if (eventChannels[i] != null) {
					eventChannels[i].close();
				}
			}
		}
	}
	
    public void flush() throws IOException {
        if (eventChannels != null) {
            for (int i=0; i<eventChannels.length; i++) {
                if (eventChannels[i] != null) {
                    eventChannels[i].flush();
                }
            }
        }
    }


    /**
     * The copy has fresh readers, so its cursors do not move this set's cursors. If any slot is
     * null, the readers opened so far are closed before throwing.
     */
    public Channels openNew() throws IOException {
        int numberOfChannels = getNumberOfChannels();
        Channels results = new Channels(numberOfChannels);

        for (int channelNumber = 0; channelNumber < numberOfChannels; channelNumber++) {
            IEvents events = get(channelNumber);
            if (events == null) {
                results.close();
                throw new IOException("Cannot openNew.  Missing event " + channelNumber);
            }
            results.set(channelNumber, events.openNew());
        }
        return results;
    }


    /**
     * Only closed channels are replaced. Open ones keep their cursor. A null slot closes this
     * whole set before throwing.
     */
    public void reopen() throws IOException {
        int numberOfChannels = getNumberOfChannels();

        for (int channelNumber = 0; channelNumber < numberOfChannels; channelNumber++) {
            IEvents events = get(channelNumber);
            if (events == null) {
                close();
                throw new IOException("Cannot reopen.  Missing event for channel " + channelNumber);
            }
            if ( events.isClosed()) {
                set(channelNumber, events.openNew());
            }
        }
    }


    public boolean hasDependantEvents() {
        for (IEvents events : eventChannels) {
            if (events != null && events.isDependantOnOtherChannels()) {
                return true;
            }
        }
        return false;
    }

    /**
     * This method is used to create a set of Memory Event Channels that contain the data
     * held in channels that depend on other channels, such as compensated ones.
     * The result is a set of MemoryEvents that can be accessed much faster than the
     * disk based Events.
     * <p>
     * Note:  This should be used judiciously and only when we know that the data will
     *        be used for a long time and/or constantly accessed.
     *
     * @return null if no channel depends on other channels or the copy fails,
     *         otherwise a non dependant MemoryEvents set
     */
    public Channels toNonDependentMemoryEvents () {
        // Returns null when no channel is dependent; callers then keep using this set.
        if (!hasDependantEvents()) {
            return null;
        }

        int numberOfEvents = getNumberOfEvents();
        int numberOfChannels = getNumberOfChannels();
        long totalNumberOfEvents = numberOfEvents * numberOfChannels;
        double[] eventArray = createEventArray();
        Channels result = new Channels(numberOfChannels);
        MemoryEvents[] memoryEventsArray = null;
        double[][] liveMemoryEventsArrays = new double[numberOfChannels][];

        try {
            // One block covers all channels. A failure here returns null before any event is read.
            memoryEventsArray = MemoryEvents.getBlockOfMemoryEvents(numberOfEvents, numberOfChannels);

            for (int channelNumber = 0; channelNumber < numberOfChannels; channelNumber++) {
                liveMemoryEventsArrays[channelNumber] = memoryEventsArray[channelNumber].getLiveEvents();
            }
        }
        catch (IOException ioe) {
            return null;
        }

        try {
            // Rows are read sequentially from event 0. For compensated channels, the first channel
            // of a row computes the whole compensated row and the rest reuse it. This set's
            // cursors end at numberOfEvents.
            setPositions(0);
            for (int eventNumber = 0; eventNumber < numberOfEvents; eventNumber++) {
                getEvents(eventArray);
                for (int channelNumber = 0; channelNumber < numberOfChannels; channelNumber++) {
                    // Transposes the row into per-channel columns, writing straight into the
                    // MemoryEvents' live arrays.
                    liveMemoryEventsArrays[channelNumber][eventNumber] = eventArray[channelNumber];
                }
            }

            // The result is filled only after every row has been copied.
            for (int channelNumber = 0; channelNumber < numberOfChannels; channelNumber++) {
                result.set(channelNumber, memoryEventsArray[channelNumber]);
            }
        }
        catch (IOException ioe) {
            // On a read failure, the whole block is destroyed and null is returned.
            for (MemoryEvents memoryEvents : memoryEventsArray) {
                if (memoryEvents != null) {
                    memoryEvents.destroy();
                }
            }
            result = null;
        }

        return result;
    }
}
