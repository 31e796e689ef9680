package org.dorvilin.fcs_files.events;

import java.io.File;
import java.io.IOException;

/**
 * Wraps an IEvents instance and projects into it. The resulting IEvents instance contains
 * only events that match the population filter defined by the population indices.
 */
public class FilteredEvents extends EventsWrapper {

  // the indices of the events that match the population
  protected final int[] populationIndices;

  // for state when performing gets
  // next position to read
  protected int currentIndex = 0;

  /**
   *
   * @param iEvents IEvents instance to wrap and filter
   * @param populationIndices the indices of the events that match the population
   * @throws IOException
   */
  public FilteredEvents(IEvents iEvents, int[] populationIndices) throws IOException {
    super(iEvents);
    // The array is kept by reference, not copied, and openNew hands the same array to the new
    // instance. Filtered index i maps to populationIndices[i] in the wrapped events.
    this.populationIndices = populationIndices;
  }

  @Override
  public String getName() {
    return "Wrapped FilteredEvents " + wrappedEvents.getName();
  }

  @Override
  public double get(int eventNumber) throws IOException {
    // Bounds are checked against this filtered view, not the wrapped events. With
    // populationIndices {3, 7, 12}, get(1) reads wrapped event 7 and get(3) throws.
    return wrappedEvents.get(translatePosition(eventNumber));
  }

  @Override
  public int getNumberOfEvents() {
    // The count is the population size, so callers iterating to this bound see only matching
    // events.
    return populationIndices.length;
  }

  /**
   * get the value at the current position, then increment the position.
   *
   * @return the value at the current position before incrementing
   * @throws IOException
   */
  @Override
  public double get() throws IOException {
    // Reads go through the wrapped random-access get, so the wrapped instance's own cursor is
    // never used or moved.
    return wrappedEvents.get(translatePosition());
  }

  /**
   * set the current position for gets.
   *
   * @param eventNumber the desired position for get
   * @throws IOException
   */
  @Override
  public void setPosition(int eventNumber) throws IOException {
    // Only the local cursor changes here. No range check happens until the next get().
    currentIndex = eventNumber;
  }


  @Override
  public double[] values() throws IOException {
    // read everything
    double[] results = new double[populationIndices.length];
    values(results);
    return results;
  }

  /**
   * get all the events into the eventsArray parameter passed in.
   *
   * @param eventsArray
   * @throws IOException
   */
  @Override
  public void values(double[] eventsArray) throws IOException {
    // NOTE:
    // The wrapped events might not know to read everything...
    for (int i = 0; i < populationIndices.length; i++) {
      // Each event is fetched one at a time through the index map, because a bulk read of the
      // wrapped events would return every event, not only the filtered ones. eventsArray must hold
      // at least getNumberOfEvents() entries.
      eventsArray[i] = get(i);
    }
  }
  
  /* (non-Javadoc)
   * @see org.dorvilin.fcs_files.events.IEvents#openNew()
   */
  @Override
  public IEvents openNew() throws IOException {
    // The new instance starts with its cursor at zero and shares the index array with this one.
    return new FilteredEvents(wrappedEvents.openNew(), populationIndices);
  }

  /**
   * validate the index, if invalid throw an exception.
   *
   * @param index value to check against the minimum index (zero) and maximum index.
   * @throws IOException if index < 0 or > maximum index.
   */
  protected void checkPosition(int index) throws IOException {
    if (index < 0) {
      throw new IOException("Read past start of file");
    }

    // The upper bound is the population length, not the size of the wrapped data.
    if (index >= populationIndices.length) {
      // Events held in memory have no file, and the message then leaves the file out.
      File eventFile = getEventFile();
      throw new IOException(
          "Read past end of file in FilteredEvents. index: " + index
          + ", populationIndices.length: " + populationIndices.length
          + (eventFile == null ? "" : ", file length: " + eventFile.length()
          + ", file double length : " + (eventFile.length() / (double) MemoryEvents.BYTES_PER_DOUBLE)
          + ", file: " + eventFile.getAbsolutePath()));
    }
  }

  /**
   * given the desired index in this FilteredEvents instance perform the translation into the wrapped
   * IEvents instance. Translate and return the index of an event matching the desired index.
   *
   * @param index the desired index, if valid (within bounds)
   * @return the index of the total event set that matches this index.
   * @throws IOException if invalid index (desired position is out of this FilteredEvents bounds).
   */
  protected int translatePosition(int index) throws IOException {
    checkPosition(index);
    return populationIndices[index];
  }

  protected int translatePosition() throws IOException {
    // Post-increment moves the cursor before the check runs, so a read that throws still advances
    // past the bad index.
    return translatePosition(currentIndex++);
  }
}
