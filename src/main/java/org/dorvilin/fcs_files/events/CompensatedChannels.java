/*
 * Presents compensated channel values. Each channel is a CompensatedEvents whose reads come back
 * to getEventArray. That method gathers one uncompensated value per channel for an event, hands
 * the row to compensation.compensate and caches it by event number. Reading several channels at
 * the same event thus costs one compensation pass, and the cached row is one array reused for
 * every event.
 */
package org.dorvilin.fcs_files.events;

import java.io.IOException;

import org.dorvilin.fcs_files.Compensation;

public class CompensatedChannels extends Channels {

    protected Compensation compensation;

    protected int compensatedEventsPosition = -1;
    protected final double[] compensatedEvents;

    /**
     * Makes a copy for independent reading. The compensation is shared, each channel's wrapped
     * events are opened anew and rewrapped against this instance, so the row cache starts empty.
     * Every source channel must be a CompensatedEvents.
     */
    public CompensatedChannels(CompensatedChannels compensatedChannels) throws IOException {
        super (compensatedChannels.getNumberOfChannels());

        int numberOfChannels = compensatedChannels.getNumberOfChannels();

        this.compensation = compensatedChannels.compensation;
        this.compensatedEvents = new double[numberOfChannels];

        for (int channelNumber=0; channelNumber < numberOfChannels; channelNumber++) {
            CompensatedEvents oldCompensatedEvents = (CompensatedEvents) compensatedChannels.get(channelNumber);

            CompensatedEvents copiedCompensatedEvents = new CompensatedEvents(
                oldCompensatedEvents.wrappedEvents.openNew(), 
                this,
                channelNumber
            );
            set (channelNumber, copiedCompensatedEvents);
        }
    }

    /**
     * The given channels are wrapped, not copied, so closing these wrappers closes those channels
     * too.
     */
    public CompensatedChannels(Channels channels, Compensation compensation) throws IOException {
        super(channels.getNumberOfChannels());

        int numberOfChannels = getNumberOfChannels();


        this.compensation = compensation;
        this.compensatedEvents = new double[numberOfChannels];

        for (int channelNumber = 0; channelNumber < numberOfChannels; channelNumber++) {
            IEvents iEvents = channels.get(channelNumber);
            CompensatedEvents compensatedEvents = new CompensatedEvents(
                iEvents, 
                this,
                channelNumber
            );

            set(channelNumber, compensatedEvents);
        }

    }

    int getCompensatedEventsPosition () {
        return compensatedEventsPosition;
    }


    public double getUncompensatedEvent (int channelNumber, int eventNumber) throws IOException {
        return ((CompensatedEvents)eventChannels[channelNumber]).getUncompensated(eventNumber);
    }

    @Override
    public double[] getEventArray(int eventNumber) throws IOException {
        if (compensatedEventsPosition == eventNumber) {
            // The same array is returned each time, so a row kept from event 5 is overwritten when
            // event 6 is read.
            return compensatedEvents;
        }

        // Reopen any closed channels before reading from them.
        reopen();

        // The position is set only once the row is complete, so a read that throws partway leaves
        // no cached row.
        compensatedEventsPosition = -1;

        for (int channelNumber = 0; channelNumber < eventChannels.length; channelNumber++) {
            compensatedEvents[channelNumber] = getUncompensatedEvent (channelNumber, eventNumber);
        }
        compensation.compensate(compensatedEvents);
        compensatedEventsPosition = eventNumber;
        return compensatedEvents;
    }

    /**
     * Overridden so the copy stays compensated with its own cache; the inherited version would
     * leave each copied channel reading through this instance.
     */
    @Override
    public Channels openNew() throws IOException {
        return new CompensatedChannels(this);
    }
    
}
