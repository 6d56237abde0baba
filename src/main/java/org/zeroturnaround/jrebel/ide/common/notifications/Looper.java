package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.concurrent.atomic.AtomicBoolean;

import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

/**
 * Timer that uses notifications with one shot type
 * so you don't need to cancel this timer, just stop to generating
 * additional events.
 */
@Deprecated
public abstract class Looper implements UserNotificationEventListener, UserNotificationCondition {

  private static final long serialVersionUID = -2024443585020966949L;

  private final AtomicBoolean deactivated = new AtomicBoolean(false);

  private final long delay;

  /**
   * @param eventDelay the interval between timer events in miliseconds, negative values are treated as 0.
   * @param delayBeforeFirstEvent the delay before first timer event in miliseconds, 0 indicates that
   * this timer will expire almost immediately.
   */
  public Looper(
      long eventDelay,
      long delayBeforeFirstEvent) {
    // Negative intervals are clamped, so -500 becomes 0 and each next notification has no delay.
    this.delay = Math.max(0, eventDelay);
    makeTimerNotification(Math.max(0, delayBeforeFirstEvent));
  }

  /**
   * Called by previous notification instance when it is time
   * to do its action.
   * 
   * @param notifications the notifications instance that checked the timer notification
   */
  public abstract void onTimer(UserNotifications notifications);

  /**
   * This timer will stop sending additional events.
   */
  public void deactivate() {
    // Only one caller can switch the flag; any later call, concurrent or not, throws.
    if (!deactivated.compareAndSet(false, true)) {
      throw new IllegalStateException("Already deactivated");
    }
  }

  public boolean isActive() {
    return !deactivated.get();
  }

  private void makeTimerNotification(
      long delay) {
    UserNotifications
        .getInstance()
        .startNotification(Repeat.ONCE, Area.UNDEFINED, Level.UNDEFINED)
        .addStateListener(this)
        .setCondition(this)
        .setMessage(new HtmlMessageProducer("JRebel", "__LOOPER__:" + getClass().getName()))
        .setDelayBeforeFirstShow(delay)
        .send();
  }

  public final void onNotificationEvent(
      final NotificationEvent event,
      final UserNotifications source,
      final Notification notification) {
    // Each one-shot notification schedules its successor only when it is removed, so the chain
    // ends by itself after deactivate. A deactivate call that lands just after this check still
    // lets one more notification be made.
    if (event == NotificationEvent.REMOVED && !deactivated.get()) {
      makeTimerNotification(delay);
    }
  }

  // Runs the timer action; the notification itself is never shown.
  public final boolean isNotificationValid(
      UserNotifications source,
      Notification notification) {
    onTimer(source);
    return false;
  }
}
