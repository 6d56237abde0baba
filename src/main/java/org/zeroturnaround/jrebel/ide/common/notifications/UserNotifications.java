/*
 * Keeps one shared queue of user notifications and hands each one to the registered renderers once
 * its delay runs out. Callers build a notification with startNotification, and addNotification
 * puts it on a DelayQueue, tells its state listeners it was queued and starts the processing
 * thread on first use. A single daemon thread takes each expired notification and renders it. The
 * notification is queued again if no renderer exists or if it recurs; otherwise its listeners are
 * told it was removed. Caller threads and the processing thread share the renderer list, the queue
 * and the default producer.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.atomic.AtomicReference;

import org.zeroturnaround.jrebel.ide.common.utils.Assertions;

public final class UserNotifications implements Serializable {

    private static final long serialVersionUID = 6422690140096055813L;

    /**
     * The instance is built when getInstance first touches this holder class, and the JVM's class
     * initialization makes that happen once.
     */
    private static final class UserNotificationInstanceHolder {

        private static final UserNotifications INSTANCE = new UserNotifications();
    }

    /**
     * A copy-on-write list lets the processing thread loop over a snapshot while other threads add
     * or remove renderers, without a ConcurrentModificationException.
     */
    private final transient List<UserNotificationRenderer> notificationRenders = new CopyOnWriteArrayList<UserNotificationRenderer>();

    /**
     * take() on a DelayQueue only returns a notification whose delay has run out, so the delay set
     * on a Notification decides when it is shown.
     */
    private final transient BlockingQueue<Notification> insideQueue = new DelayQueue<Notification>();

    private final transient Thread insideThread;

    private final transient AtomicReference<MessageProducer> defaultMessageProducer = new AtomicReference<MessageProducer>();

    private final class InsideQueueProcessor implements Runnable {

        private final UserNotifications context;

        private InsideQueueProcessor(UserNotifications context) {
            this.context = context;
        }

        @Override
        public void run() {
            // Because the thread is a daemon, this loop does not keep the JVM running.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Notification notification = insideQueue.take();
                    fireNotificationListeners(notification);
                } catch (InterruptedException ex) {
                    // Interrupted: stop processing the queue
                    break;
                }
            }
        }

        private void fireNotificationListeners(Notification notification) {
            boolean mustBePlacedBack = false;
            // With no renderer, the notification gets its delay back and is requeued, so it waits
            // for a renderer instead of being lost. No REMOVED event is sent.
            if (notificationRenders.isEmpty()) {
                mustBePlacedBack = true;
                notification.restoreDelayTime();
            } else if (isNotificationValid(notification)) {
                boolean shown = false;
                for (UserNotificationRenderer l : notificationRenders) {
                    // An exception from one renderer is swallowed so the others still run. shown
                    // becomes true if at least one renderer returns normally.
                    try {
                        l.renderNotification(context, notification);
                        shown = true;
                    } catch (Exception ex) {
                    }
                }
                // SHOWN fires only when a renderer did show it.
                if (shown) {
                    for (UserNotificationEventListener nl : notification.getStateListeners()) {
                        try {
                            nl.onNotificationEvent(NotificationEvent.SHOWN, context, notification);
                        } catch (Exception ex) {
                        }
                    }
                }
                // A recurring notification is requeued with its recurring delay even when no
                // renderer managed to show it.
                if (notification.getRepeat() == Repeat.RECURRING) {
                    mustBePlacedBack = true;
                    notification.restoreRecurringDelayTime();
                }
            }

            if (mustBePlacedBack) {
                // Requeuing goes through addNotification, so listeners get PLACED_TO_QUEUE again.
                addNotification(notification);
            } else {
                for (UserNotificationEventListener l : notification.getStateListeners()) {
                    try {
                        l.onNotificationEvent(NotificationEvent.REMOVED, context, notification);
                    } catch (Exception ex) {
                    }
                }
            }
        }

        private boolean isNotificationValid(Notification notification) {
            // A null condition counts as always valid; a blocked type never is.
            return !NotificationPermissions.isBlocked(notification.getType()) && (notification.getCondition() == null ? true : notification.getCondition().isNotificationValid(context, notification));
        }

    }

    public boolean isEmpty() {
        return insideQueue.isEmpty();
    }

    /**
     * The thread is only created here. It starts on the first addNotification.
     */
    private UserNotifications() {
        insideThread = new Thread(new InsideQueueProcessor(this), UserNotifications.class.getName() + "_queueProcessor");
        insideThread.setDaemon(true);
    }

    public static UserNotifications getInstance() {
        return UserNotificationInstanceHolder.INSTANCE;
    }

    public void setDefaultMessageProducer(MessageProducer producer) {
        defaultMessageProducer.set(producer);
    }

    public MessageProducer getDefaultMessageProducer() {
        return defaultMessageProducer.get();
    }

    public Notification findNotificationForUID(String notificationUID) {
        Assertions.assertNotNull("UID must not be null", notificationUID);
        // toArray gives a snapshot to scan. A notification that the processing thread has already
        // taken is not in the queue, so this returns null for it.
        for (Object n : insideQueue.toArray()) {
            Notification notify = (Notification) n;
            if (notify.getUID().equals(notificationUID)) {
                return notify;
            }
        }
        return null;
    }

    public Notification.Builder startNotification(Repeat repeat, Area area, Level level) {
        return Notification.makeBuilder(this, repeat, area, level);
    }

    void addNotification(Notification notification) {
        try {
            Assertions.assertNotNull("Notification must not be null", notification);
            Assertions.assertSame("Notification must belong to the instance", this, notification.getContext());
            if (insideQueue.add(notification)) {
                for (UserNotificationEventListener nl : notification.getStateListeners()) {
                    // Unlike the processing thread, this does not catch listener exceptions, so
                    // they reach the caller. The finally block still runs.
                    nl.onNotificationEvent(NotificationEvent.PLACED_TO_QUEUE, this, notification);
                }
            }
        } finally {
            // Starting in finally means the thread starts even when the first add throws. The lock
            // lets only one of two first callers start it.
            synchronized (insideThread) {
                if (insideThread.getState() == Thread.State.NEW) {
                    insideThread.start();
                }
            }
        }
    }

    /**
     * The processing thread keeps running. Notifications cleared here get no REMOVED event. Once
     * the renderers are cleared, later notifications keep going back into the queue until a
     * renderer is added.
     */
    public void reset() {
        defaultMessageProducer.set(null);
        insideQueue.clear();
        notificationRenders.clear();
    }

    public void addUserNotificationRenderer(UserNotificationRenderer renderer) {
        Assertions.assertNotNull("Listener must not be null", renderer);
        this.notificationRenders.add(renderer);
    }

    public void removeUserNotificationRenderer(UserNotificationRenderer renderer) {
        this.notificationRenders.remove(renderer);
    }

}
