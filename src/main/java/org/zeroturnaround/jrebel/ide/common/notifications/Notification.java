/*
 * Holds one scheduled user notification and the fluent Builder that creates it. A
 * UserNotifications context hands out a Builder through makeBuilder. The caller sets delays,
 * display times, properties, listeners, a condition and a producer, then send() freezes the
 * builder, picks its own producer or the context's default, builds the Notification and passes it
 * to the context's addNotification. Scheduling rests on nextShowTime: getDelay reports the
 * notification as due once the clock reaches it, compareTo orders by it, and restoreDelayTime or
 * restoreRecurringDelayTime push it forward after a show. Identity is the random UID, which send
 * returns to the caller.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.zeroturnaround.jrebel.ide.common.utils.Assertions;
import org.zeroturnaround.jrebel.ide.common.utils.ObjectUtils;

/**
 * Represent a single notification
 */
public final class Notification implements Delayed, Serializable {

  private static final long serialVersionUID = 4195787215415757700L;

  /**
   * Random UUID string made when the builder is created; it is the only input to hashCode and part
   * of equals.
   */
  private final String messageUID;

  private final Repeat repeat;

  private final Area area;

  private final Level level;

  private final MessageProducer messageProducer;

  private final Properties properties;

  /**
   * Milliseconds from creation, or from restoreDelayTime, until the notification is due.
   */
  private final long delayBeforeShow;

  /**
   * Milliseconds until a recurring notification is due again; send fills it with delayBeforeShow
   * when no recurring delay was set.
   */
  private final long delayBeforeRecurringShow;

  private final NotificationType type;

  /**
   * How long the message stays up, in milliseconds; the builder's default is 180000 (3 * 60 *
   * 1000).
   */
  private final long timeToShowInMilliseconds;

  /**
   * Milliseconds after which fade-off begins; the default is 30000, and asShortNotification uses
   * 5000 out of 10000 shown.
   */
  private final long timeToStartFadeoff;

  /**
   * Atomic, so concurrent increments are not lost.
   */
  private final AtomicInteger showCounter = new AtomicInteger(0);

  private final UserNotificationCondition condition;

  /**
   * Array made from the builder's listener list at send time; addStateListener rejects null
   * entries.
   */
  private final UserNotificationEventListener[] stateListeners;

  /**
   * THE parent that created this notification
   */
  private final UserNotifications context;

  /**
   * Epoch milliseconds at which the notification becomes due; 0 for immediate ones, so they are
   * due at once and sort before every notification with a later time.
   */
  private long nextShowTime;

  private Notification(final UserNotifications context, final String thisUid, final Repeat repeat, final Area area, final Level level,
      final MessageProducer messageProducer, final Properties properties, final long delayBeforeShow,
      final long delayBeforeRecurringShow, final NotificationType type, final long timeToShowInMilliseconds, final long timeToStartFadeoff, final UserNotificationEventListener[] stateListeners,
      final UserNotificationCondition condition, boolean immediate) {

    this.stateListeners = stateListeners;
    this.condition = condition;
    this.context = context;
    this.messageUID = thisUid;
    this.area = area;
    this.repeat = repeat;
    this.level = level;
    if (messageProducer == null) {
      this.messageProducer = null;
    } else {
      this.messageProducer = messageProducer;
    }
    this.properties = properties;
    this.delayBeforeShow = delayBeforeShow;
    this.delayBeforeRecurringShow = delayBeforeRecurringShow;
    this.type = type;
    this.timeToShowInMilliseconds = timeToShowInMilliseconds;
    this.timeToStartFadeoff = timeToStartFadeoff;

    // Example: created at time t with the default 1000 ms delay, nextShowTime is t + 1000, and
    // getDelay keeps reporting 300 ms until then.
    this.nextShowTime = immediate ? 0 : System.currentTimeMillis() + this.delayBeforeShow;
  }

  /**
   * @return the parent context
   */
  UserNotifications getContext() {
    return this.context;
  }

  /**
   * Moves the notification one first-show delay past now, e.g. now + 1000 ms with the default, and
   * leaves the show counter unchanged.
   */
  void restoreDelayTime() {
    this.nextShowTime = System.currentTimeMillis() + this.delayBeforeShow;
  }

  /**
   * Reschedules a shown RECURRING notification after the recurring delay, counted from now.
   */
  void restoreRecurringDelayTime() {
    this.nextShowTime = System.currentTimeMillis() + this.delayBeforeRecurringShow;
  }

  public String getUID() {
    return this.messageUID;
  }

  public Repeat getRepeat() {
    return this.repeat;
  }

  public Area getArea() {
    return this.area;
  }

  public Level getLevel() {
    return this.level;
  }

  /**
   * @return the type whose "don't show again" link blocks this notification, or null
   */
  public NotificationType getType() {
    return this.type;
  }

  public long getDelayBeforeShowInMilliseconds() {
    return this.delayBeforeShow;
  }

  public long getTimeToShowInMilliseconds() {
    return this.timeToShowInMilliseconds;
  }

  public long getTimeToStartFadeoff() {
    return this.timeToStartFadeoff;
  }

  public String getProperty(String key) {
    // A null key throws NullPointerException here, before Properties is read.
    Assertions.assertNotNull("key must not be null", key);
    return this.properties.getProperty(key);
  }

  public String getProperty(String key, String defaultValue) {
    Assertions.assertNotNull("key must not be null", key);
    return this.properties.getProperty(key, defaultValue);
  }

  public int getShowCounter() {
    return this.showCounter.get();
  }

  /**
   * Returns the count before the increment: the first call yields 0 and leaves the counter at 1.
   */
  int incShowCounter() {
    return this.showCounter.getAndIncrement();
  }

  UserNotificationCondition getCondition() {
    return this.condition;
  }

  UserNotificationEventListener[] getStateListeners() {
    return this.stateListeners;
  }

  /**
   * Generates message output for the notification producer
   * 
   * @param extendedVersion
   * @return
   */
  public Object getMessage(final boolean extendedVersion) {
    // The constructor is private and only send calls it, after rejecting a missing producer, so
    // the producer here is set; it receives the context and this notification.
    return this.messageProducer.produceMessage(this.context, this, extendedVersion);
  }

  public long getNextShowTime() {
    return this.nextShowTime;
  }

  public MessageProducer getMessageProducer() {
    return this.messageProducer;
  }

  /**
   * Package-private, so only code in this package can start a notification; the Builder
   * constructor itself is private.
   */
  static Notification.Builder makeBuilder(final UserNotifications context, final Repeat repeat, final Area area, final Level level) {
    return new Notification.Builder(context, repeat, area, level);
  }



  public static class Builder {

    /**
     * Fixed when the builder is created, so the UID exists before send and is the value send
     * returns.
     */
    private final String uid;

    private final UserNotifications context;

    private final Repeat repeat;

    private final Area part;

    private final Level level;

    private MessageProducer messageProducer;

    /**
     * Passed to the Notification as it is at send; after that assertNotCompleted blocks
     * addProperty, so the builder no longer changes it.
     */
    private final Properties properties = new Properties();

    /**
     * Set once by send through compareAndSet; every setter checks it first and throws
     * IllegalStateException once it is true.
     */
    private final AtomicBoolean completed = new AtomicBoolean();

    private UserNotificationCondition condition;

    /**
     * Default first-show delay of one second.
     */
    private long delayBeforeShowInMilliseconds = 1000;

    /**
     * Null means the same delay as before the first show.
     */
    private Long delayBeforeRecurringShowInMilliseconds;

    private NotificationType type;

    private long timeToShowInMilliseconds = 3 * 60 * 1000;

    private long timeToStartFadeoff = 30 * 1000;

    private final List<UserNotificationEventListener> stateListeners = new ArrayList<UserNotificationEventListener>();

    /**
     * When true, nextShowTime starts at 0 instead of now plus the first-show delay.
     */
    private boolean immediate;

    private Builder(UserNotifications context, Repeat repeat, Area part, Level level) {
      this.uid = UUID.randomUUID().toString();
      Assertions.assertNotNull("Parent must not be null", context);
      this.context = context;
      this.repeat = ObjectUtils.notNullable(repeat, Repeat.ONCE);
      this.part = ObjectUtils.notNullable(part, Area.UNDEFINED);
      this.level = ObjectUtils.notNullable(level, Level.UNDEFINED);
    }

    private void assertNotCompleted() {
      if (this.completed.get()) {
        throw new IllegalStateException("Builder already completed");
      }
    }

    public Builder immediate() {
      assertNotCompleted();
      this.immediate = true;
      return this;
    }

    /**
     * Sets the initial delay before first show
     * 
     * @param milliseconds
     * @return this
     */
    public Builder setDelayBeforeFirstShow(long milliseconds) {
      assertNotCompleted();
      // Negative values clamp to 0, e.g. -500 becomes 0, which makes the notification due as soon
      // as it is created.
      this.delayBeforeShowInMilliseconds = Math.max(0, milliseconds);
      return this;
    }

    /**
     * Sets the delay before a RECURRING notification is shown again
     * 
     * @param milliseconds
     * @return this
     */
    public Builder setDelayBeforeRecurringShow(long milliseconds) {
      assertNotCompleted();
      // Once this is set, even to 0, send no longer falls back to the first-show delay.
      this.delayBeforeRecurringShowInMilliseconds = Math.max(0, milliseconds);
      return this;
    }

    /**
     * Sets the type; a type the user blocked is not shown. Null means no type.
     * 
     * @param type
     * @return this
     */
    public Builder setType(NotificationType type) {
      assertNotCompleted();
      this.type = type;
      return this;
    }

    /**
     * Shows the message for 10 seconds, fading off after 5.
     * 
     * @return this
     */
    public Builder asShortNotification() {
      return setTimeToShowInMilliseconds(10 * 1000).setTimeToStartFadeoff(5 * 1000);
    }

    /**
     * Sets the time in which message is shown
     * 
     * @param milliseconds
     * @return this
     */
    public Builder setTimeToShowInMilliseconds(long milliseconds) {
      assertNotCompleted();
      this.timeToShowInMilliseconds = Math.max(0, milliseconds);
      return this;
    }

    /**
     * Sets the time to start fade-off
     * 
     * @param milliseconds
     * @return this
     */
    public Builder setTimeToStartFadeoff(long milliseconds) {
      assertNotCompleted();
      this.timeToStartFadeoff = Math.max(0, milliseconds);
      return this;
    }

    public Builder addStateListener(UserNotificationEventListener listener) {
      assertNotCompleted();
      Assertions.assertNotNull("Listener must not be null", listener);
      this.stateListeners.add(listener);
      return this;
    }


    /**
     * Specific on which the notification can be triggered
     * 
     * @param condition
     * @return this
     */
    public Builder setCondition(UserNotificationCondition condition) {
      assertNotCompleted();
      Assertions.assertNotNull("Condition must not be null", condition);
      this.condition = condition;
      return this;
    }

    /**
     * The notification keeps coming back for as long as the condition holds.
     * 
     * @param condition
     * @return this
     */
    public Builder setUnavoidable(UserNotificationCondition condition) {
      // Same as setCondition: the condition is stored and passed to the Notification unchanged.
      return setCondition(condition);
    }

    /**
     * Sets the message producer (if none is set, default producer will be used)
     * 
     * @param producer
     * @return this
     */
    public Builder setMessage(MessageProducer producer) {
      assertNotCompleted();
      Assertions.assertNotNull("Producer must not be null", producer);
      this.messageProducer = producer;
      return this;
    }

    public Builder addProperty(String key, String value) {
      assertNotCompleted();
      Assertions.assertNotNull("Key must not be null", key);
      Assertions.assertNotNull("Value must not be null", value);
      // Each key may be set only once; a second addProperty with the same key throws
      // IllegalArgumentException instead of overwriting.
      if (this.properties.containsKey(key)) {
        throw new IllegalArgumentException("key '" + key + "' is already defined");
      }
      this.properties.setProperty(key, value);
      return this;
    }

    public String send() {
      assertNotCompleted();

      // The context's default producer is only used when setMessage was never called. If neither
      // producer exists, send fails before the builder is marked completed, so it can be called
      // again after setMessage.
      final MessageProducer defaultProducer = this.context.getDefaultMessageProducer();

      if (this.messageProducer == null && defaultProducer == null) {
        throw new IllegalStateException("There is not any defined message producer");
      }

      final MessageProducer theProducerToUse = this.messageProducer == null ? defaultProducer : this.messageProducer;

      // compareAndSet lets only one of two racing send calls build and register; the other throws
      // below even though it passed assertNotCompleted.
      if (this.completed.compareAndSet(false, true)) {
        // A null recurring delay falls back to the first-show delay, e.g. 1000 ms for both by
        // default.
        Notification notification = new Notification(this.context, this.uid, this.repeat, this.part, this.level, theProducerToUse,
            this.properties, this.delayBeforeShowInMilliseconds,
            ObjectUtils.notNullable(this.delayBeforeRecurringShowInMilliseconds, this.delayBeforeShowInMilliseconds), this.type,
            this.timeToShowInMilliseconds, this.timeToStartFadeoff,
            this.stateListeners
                .toArray(new UserNotificationEventListener[this.stateListeners.size()]), this.condition, this.immediate);
        // The notification is handed to the context before the UID is returned.
        this.context.addNotification(notification);

        return this.uid;
      } else {
        throw new IllegalStateException("Builder already completed");
      }
    }
  }

  @Override
  public long getDelay(final TimeUnit unit) {
    // Polls rather than counting down: while the notification is not due it reports 300 ms, so a
    // waiting queue checks again every 300 ms. Once it is due it reports -1, which the Delayed
    // contract treats as expired.
    if (System.currentTimeMillis() >= this.nextShowTime) {
      return -1;
    }
    return unit.convert(300, TimeUnit.MILLISECONDS);
  }

  @Override
  public int hashCode() {
    // Uses only the UID, which keeps it consistent with equals, since equal notifications share a
    // UID.
    return this.messageUID.hashCode();
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final Notification that = (Notification) obj;
    // Producers are compared by identity, so the same UID with a different producer instance is
    // not equal.
    return this.messageUID.equals(that.messageUID) && this.messageProducer == that.messageProducer;
  }

  private static int compare(long x, long y) {
    // An explicit comparison avoids the int overflow that subtracting two longs could give.
    return (x < y) ? -1 : ((x == y) ? 0 : 1);
  }

  @Override
  public int compareTo(final Delayed obj) {
    if (this == obj) {
      return 0;
    }
    if (obj instanceof Notification) {
      final Notification that = (Notification) obj;
      // An earlier nextShowTime sorts first, so immediate notifications (time 0) come ahead of
      // delayed ones.
      return compare(this.nextShowTime, that.nextShowTime);
    }
    return -1;
  }

  @Override
  public String toString() {
    final StringBuilder result = new StringBuilder();
    // Prints the current show count and the first-show delay, not nextShowTime.
    result.append("Notification [")
        .append("uid=").append(this.messageUID)
        .append(", repeat=").append(this.repeat)
        .append(", area=").append(this.area).append(", level=").append(this.level)
        .append(", shown=").append(this.showCounter.get())
        .append(", delay=").append(this.delayBeforeShow)
        .append(", payload=").append(this.messageProducer)
        .append(']');

    return result.toString();
  }

}
