package org.zeroturnaround.jrebel.client.licensing;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners how the first licence-server seat reservation of this run ended.
 */
public class LicenseServerSeatReserver {

  public interface InitialSeatReservationListener {
    void onInitialSeatReservationFinished(boolean seatWasAcquired, boolean noMoreSeats);
  }

  private static final CopyOnWriteArrayList<InitialSeatReservationListener> listeners = new CopyOnWriteArrayList<>();

  public static void addInitialSeatReservationListener(InitialSeatReservationListener listener) {
    listeners.addIfAbsent(listener);
  }
}
