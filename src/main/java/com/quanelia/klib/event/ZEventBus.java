/*
 * Implements a publish-subscribe bus. A HandlerFinder scans subscribers and one interceptor object
 * for handlers keyed by ZEvent, and post matches an event against those keys and delivers it to
 * each matching handler. Posting first runs the interceptor handler for an equal event, if one is
 * registered, and may stop there. Matching handlers are queued per thread and then drained, so a
 * handler that posts again only adds to the same queue instead of recursing. Each handler runs
 * inline, on the main thread through the enforcer, or on a background thread, as its ThreadMode
 * says.
 */
package com.quanelia.klib.event;

import android.os.Looper;

import com.quanelia.klib.bo.Identity;
import com.quanelia.klib.logger.ZLog;
import com.quanelia.klib.thread.HandlerEnforcer;
import com.quanelia.klib.thread.ThreadMode;
import com.quanelia.klib.thread.ZThreadEnforcer;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;

import static com.quanelia.klib.colligate.KConstantsKt.NULL_INT_VALUE;
import static com.quanelia.klib.colligate.KConstantsKt.NULL_STR_VALUE;

/**
 * <p>
 * EventBus
 * 传递消息
 * <p>
 * eventbus优化实现
 * </p>
 */
public class ZEventBus implements Identity {

    public static final String DEFAULT_IDENTIFIER = "ZEventBus";
    /**
     * Created lazily by getInstance and cleared by recycle, both under the class lock.
     */
    private static ZEventBus instance = null;

    /**
     * Synchronized so two threads cannot each create an instance. The public constructor still
     * allows separate buses, and they share no handlers with this one.
     */
    public static synchronized ZEventBus getInstance() {
        if (instance == null) {
            instance = new ZEventBus();
        }
        return instance;
    }

    private String identifier;
    private ZThreadEnforcer enforcer;
    private HandlerFinder handlerFinder;

    /**
     * Each event key maps to a set of handlers. The copy-on-write set lets post iterate it while
     * register or unregister change it, and handlers that are equal collapse into one entry.
     */
    private ConcurrentMap<ZEvent, Set<EventHandler>> handlersByType = new ConcurrentHashMap<>();
    /**
     * Holds at most one interceptor handler per event key.
     */
    private ConcurrentMap<ZEvent, EventHandler> interceptorsByType = new ConcurrentHashMap<>();
    /**
     * Each thread has its own queue, so events posted on a thread are drained only by that thread.
     */
    private ThreadLocal<ConcurrentLinkedQueue<EventWithHandler>> eventsToDispatch = new ThreadLocal<ConcurrentLinkedQueue<EventWithHandler>>() {
        @Override
        protected ConcurrentLinkedQueue<EventWithHandler> initialValue() {
            return new ConcurrentLinkedQueue<>();
        }
    };

    /**
     * Marks whether this thread is inside dispatchQueuedEvents, so nested posts do not start a
     * second drain loop.
     */
    private ThreadLocal<Boolean> isDispatching = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return false;
        }
    };

    public ZEventBus() {
        this(DEFAULT_IDENTIFIER);
    }

    private ZEventBus(String identifier) {
        this(null, identifier);
    }

    private ZEventBus(ZThreadEnforcer enforcer) {
        this(enforcer, DEFAULT_IDENTIFIER);
    }

    private ZEventBus(ZThreadEnforcer enforcer, String identifier) {
        this(enforcer, identifier, HandlerFinder.ANNOTATED);
    }

    ZEventBus(ZThreadEnforcer enforcer, String identifier,
              HandlerFinder handlerFinder) {
        this.identifier = identifier;
        this.handlerFinder = handlerFinder;
        // Falls back to a new HandlerEnforcer when none is given, so dispatch can always hand work
        // to the main or background thread.
        this.enforcer = enforcer != null ? enforcer : HandlerEnforcer.newInstance();
    }

    public void register(Object subscriber) {
        if (null == subscriber) {
            throw new NullPointerException("Object to register must not be null.");
        }
        Map<ZEvent, Set<EventHandler>> foundHandlersMap = handlerFinder.findAllSubscribers(subscriber);
        Set<EventHandler> handlers;
        Set<EventHandler> handlersnew;
        for (ZEvent eventType : foundHandlersMap.keySet()) {
            handlers = handlersByType.get(eventType);
            if (handlers == null) {
                handlersnew = new CopyOnWriteArraySet<>();
                // If another thread inserted a set first, putIfAbsent returns that set and it is
                // used, so neither thread's handlers are lost.
                handlers = handlersByType.putIfAbsent(eventType, handlersnew);
                if (handlers == null) {
                    handlers = handlersnew;
                }
            }
            handlers.addAll(foundHandlersMap.get(eventType));
        }
    }

    public void registerInterceptor(ZEventInterceptor interceptor) {
        if (null == interceptor) {
            throw new NullPointerException("Object to register must not be null.");
        }
        // Allows only one interceptor. A second call throws until unregisterInterceptor clears the
        // map. An interceptor whose scan found no handlers leaves the map empty, so another one
        // can still register.
        if (!interceptorsByType.isEmpty()){
            throw new IllegalArgumentException("interceptor 已经注册过了!");
        }
        // The interceptor gets a reference to this bus before its handlers are scanned.
        interceptor.setBus(this);
        Map<ZEvent, EventHandler> foundHandlersMap = handlerFinder.findAllInterceptors(interceptor);
        for (ZEvent eventType : foundHandlersMap.keySet()) {
            EventHandler handler;
            // An entry already present is kept, and putIfAbsent also keeps whatever a concurrent
            // call stored first.
            if (null == (handler = interceptorsByType.get(eventType))) {
                handler = foundHandlersMap.get(eventType);
                interceptorsByType.putIfAbsent(eventType, handler);
            }
        }
    }

    public void unregister(Object subscriber) {
        if (null == subscriber) {
            throw new NullPointerException("Object to unregister must not be null.");
        }

        // Rescans the subscriber, so removal depends on the finder returning handlers equal to the
        // ones stored at registration.
        for (Map.Entry<ZEvent, Set<EventHandler>> entry : handlerFinder.findAllSubscribers(subscriber).entrySet()) {
            Set<EventHandler> currentHandlers = getHandlersForEventType(entry.getKey());
            Collection<EventHandler> eventMethodsInListener = entry.getValue();

            // Works all or nothing per event type. The first type whose current set lacks any of
            // this subscriber's handlers ends the whole method, and the types already processed
            // stay removed.
            if (currentHandlers != null && currentHandlers.containsAll(eventMethodsInListener)) {
                for (EventHandler wrapper : currentHandlers) {
                    if (eventMethodsInListener.contains(wrapper)) {
                        // Invalidated handlers are skipped by dispatchQueuedEvents, so entries
                        // already queued for this subscriber are not delivered.
                        wrapper.invalidate();
                    }
                }
                currentHandlers.removeAll(eventMethodsInListener);
            } else {
                return;
            }
        }
    }

    /**
     * Clearing the map also lets registerInterceptor accept a new interceptor.
     */
    public void unregisterInterceptor() {
        interceptorsByType.clear();
    }

    public void post(String eventName) {
        // NULL_INT_VALUE is used as the code when the caller gives none, and NULL_STR_VALUE as
        // the name when none is given.
        post(ZEvent.obtainObj(eventName, NULL_INT_VALUE, null));
    }

    public void post(int what) {
        // For example, post(5) builds an event with NULL_STR_VALUE as its name, 5 as its code and
        // no parameters.
        post(ZEvent.obtainObj(NULL_STR_VALUE, what, null));
    }

    public void post(ZEventPara eventPara) {
        post(ZEvent.obtainObj(NULL_STR_VALUE, NULL_INT_VALUE, eventPara));
    }

    public void post(String eventName, ZEventPara eventPara) {
        post(eventName, NULL_INT_VALUE, eventPara);
    }

    public void post(int what, ZEventPara eventPara) {
        post(NULL_STR_VALUE, what, eventPara);
    }

    public void post(String eventName, int what, ZEventPara eventPara) {
        post(ZEvent.obtainObj(eventName, what, eventPara));
    }

    public void post(ZEvent eventObj) {
        post(eventObj, true);
    }

    //执行拦截器, 拦截器返回true才继续执行原事件, 否则直接返回
    void post(ZEvent eventObj, boolean intercept) {
        if (null == eventObj) {
            throw new NullPointerException(
                    "Event to post must not be null.");
        }

        // Interceptors run only when intercept is true. Code in this package can pass false to
        // post an event without interception.
        if (intercept)
            for (Map.Entry<ZEvent, EventHandler> entry : interceptorsByType.entrySet()) {
                // A key matches through ZEvent.equals alone, since the map is scanned and not
                // looked up.
                if (entry.getKey().equals(eventObj)) {
                    EventHandler handler = entry.getValue();
                    Object flag = dispatch(eventObj, handler);
                    // The event goes on only if the result's string is "true", ignoring case. A
                    // Boolean.TRUE result passes, while "yes" or null stops it. A MainThread
                    // handler called off the main thread, or any BackgroundThread handler, returns
                    // null from dispatch, so it always stops the event.
                    if (flag == null || !Boolean.parseBoolean(flag.toString())) {
                        return;
                    }
                    // At most one interceptor handler runs per post.
                    break;
                }
            }

        Set<EventHandler> wrappers;
        if (null != (wrappers = getHandlersForEventType(eventObj)) && !wrappers.isEmpty()) {
            for (EventHandler wrapper : wrappers) {
                enqueueEvent(eventObj, wrapper);
            }
        } else {
            ZLog.i(DEFAULT_IDENTIFIER, eventObj.toString() + "没有监听者!");
        }
        // Called even when nothing was queued. Inside a handler on this thread it returns at once,
        // and the outer loop delivers the new entries after the current one.
        dispatchQueuedEvents();
    }

    protected void enqueueEvent(ZEvent eventObj, EventHandler wrapper) {
        eventsToDispatch.get().offer(
                new EventWithHandler(eventObj, wrapper));
    }

    protected void dispatchQueuedEvents() {
        // Prevents re-entry, so nested posts are delivered in queue order instead of by recursion.
        if (isDispatching.get()) {
            return;
        }
        isDispatching.set(true);
        try {
            while (true) {
                EventWithHandler eventWithHandler = eventsToDispatch.get().poll();
                if (null == eventWithHandler) {
                    break;
                }
                if (eventWithHandler.handler.isValid()) {
                    dispatch(eventWithHandler.event, eventWithHandler.handler);
                }
                // The event is recycled only when the queue is empty after a dispatch. An event
                // with three handlers is recycled once, after the third one runs.
                if (eventsToDispatch.get().size() == 0) {
                    eventWithHandler.event.recycle();
                }
            }
        } finally {
            // Resets the flag even if a handler throws. Entries still queued stay there and are
            // drained by the next post on this thread.
            isDispatching.set(false);
        }
    }

    /**
     * Returns the handler's result only when it runs inline. Work handed to the enforcer returns
     * null.
     */
    protected Object dispatch(final ZEvent event, final EventHandler wrapper) {
        Object obj = null;
        try {
            ThreadMode threadMode = wrapper.getThreadMode();
            switch (threadMode) {
                case MainThread:
                    // Already on the main looper, so the handler is called directly and its result
                    // can be returned.
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        obj = wrapper.handleEvent(event);
                    } else {
                        enforcer.enforceMainThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    wrapper.handleEvent(event);
                                } catch (InvocationTargetException e1) {
                                    // A failure inside posted work is only printed, because no
                                    // caller is waiting on that thread.
                                    e1.printStackTrace();
                                }
                            }
                        });
                    }
                    break;
                case BackgroundThread:
                    enforcer.enforceBackground(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                wrapper.handleEvent(event);
                            } catch (InvocationTargetException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    break;
                default:
                    obj = wrapper.handleEvent(event);
                    break;
            }
        } catch (InvocationTargetException e) {
            // An inline handler failure is rethrown unchecked, carrying the handler's own
            // exception as the cause.
            throwRuntimeException("Could not dispatch event: "
                    + event.getClass() + " to handler " + wrapper, e);
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Scans for an equal key first, so lookup follows ZEvent.equals, and then falls back to a
     * plain map lookup.
     */
    Set<EventHandler> getHandlersForEventType(ZEvent eventObj) {
        Set<EventHandler> set;
        for (Map.Entry<ZEvent, Set<EventHandler>> entry : handlersByType.entrySet()) {
            if (eventObj.equals(entry.getKey())) {
                set = entry.getValue();
                return set;
            }
        }

        return handlersByType.get(eventObj);
    }

    /**
     * Pairs each queued event with the one handler it is meant for.
     */
    static class EventWithHandler {
        final ZEvent event;
        final EventHandler handler;

        public EventWithHandler(ZEvent event, EventHandler handler) {
            this.event = event;
            this.handler = handler;
        }
    }

    private static void throwRuntimeException(String msg, InvocationTargetException e) {
        // Uses the wrapped exception's message when there is one, so the error shows the handler's
        // own failure.
        Throwable cause = e.getCause();
        if (cause != null) {
            throw new RuntimeException(msg + ": " + cause.getMessage(), cause);
        } else {
            throw new RuntimeException(msg + ": " + e.getMessage(), e);
        }
    }

    @Override
    public void recycle() {
        // After recycle the handler map and finder are null, so the bus cannot be used again and
        // getInstance makes a new one. Only the calling thread's queue and flag are removed.
        synchronized (ZEventBus.class) {
            if (instance == this) instance = null;
        }
        // The null checks let recycle run more than once without failing.
        if (handlersByType != null){
            handlersByType.clear();
            handlersByType = null;
        }
        identifier = null;
        handlerFinder = null;
        if (eventsToDispatch != null){
            eventsToDispatch.remove();
            eventsToDispatch = null;
        }
        // The flag field itself stays set, but this thread's value goes back to its initial false.
        isDispatching.remove();
    }

    @Override
    public int getIdentityID() {
        // Always reports 0 as its identity.
        return 0;
    }
}
