package org.dorvilin.fcs_files.events;

import java.io.IOException;

/**
 * A wrapper class for IEvents instances. This class linearizes
 * the wrapped raw IEvents returning linearized values.
 */
public class LinearizedEvents extends EventsWrapper {
  
  /**
   * The raw value is multiplied by this before ten is raised to it.
   */
  protected final double scale;

  /**
   *
   * @param iEvents the IEvents instance already created and containing raw data values.
   * @param scale scale multiplier used to linearize the raw values.
   * @throws IOException 
   */
  public LinearizedEvents(IEvents iEvents, double scale) throws IOException {
    super(iEvents);
    this.scale = scale;
  }

  @Override
  public String getName() {
    return "Wrapped LinearizedEvents " + wrappedEvents.getName();
  }
  
  @Override
  public double get(int eventNumber) throws IOException {
    // The index passes straight through, because linearizing changes neither the event count nor
    // the order.
    return linearize(wrappedEvents.get(eventNumber));
  }

  @Override
  public int getNumberOfEvents() {
    return wrappedEvents.getNumberOfEvents();
  }

  /**
   * get the value at the current position, then increment the position.
   *
   * @return the value at the current position before incrementing
   * @throws IOException
   */
  @Override
  public double get() throws IOException {
    // Position is delegated, so this instance's cursor is the wrapped instance's cursor.
    return linearize(wrappedEvents.get());
  }
  
  @Override
  public void setPosition(int eventNumber) throws IOException {
    wrappedEvents.setPosition(eventNumber);
  }
  
  @Override
  public double[] values() throws IOException {
    // read everything and linearize
    return linearize(wrappedEvents.values());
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
    // wrappedEvents might know to read everything...
    wrappedEvents.values(eventsArray);
    // Values are converted in place after the wrapped fill, so the caller's array ends up holding
    // linearized values.
    linearize(eventsArray);
  }
  /* (non-Javadoc)
   * @see org.dorvilin.fcs_files.events.IEvents#openNew()
   */
  @Override
  public IEvents openNew() throws IOException {
    return new LinearizedEvents(wrappedEvents.openNew(), scale);
  }

  /**
   * linearize a value (in log10 scale)
   *
   * @param value to linearize
   * @return the linearized value
   */
  protected double linearize(double value) {
    // Example: value 2 with scale 0.5 gives 10^1 = 10. A value of 0 always gives 1, whatever the
    // scale.
    return Math.pow(10d, value * scale);
  }

  /**
   * linearize all values in the array.
   *
   * @param values the data to linearize
   * @return the linearized data array (same array as param)
   */
  protected double[] linearize(double[] values) {
    for (int i = 0; i < values.length; i++) {
      // This overwrites the caller's array, and values() relies on getting that same array back.
      values[i] = linearize(values[i]);
    }
    return values;
  }
}
