// Stand-in for Qt Jambi 4 com.trolltech.qt.QSignalEmitter (draws nothing): signals call their slots by reflection.
package com.trolltech.qt;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class QSignalEmitter {
    private final List<AbstractSignal> signals = new CopyOnWriteArrayList<AbstractSignal>();
    private volatile boolean blocked;

    public boolean blockSignals(boolean block) {
        boolean old = blocked;
        blocked = block;
        return old;
    }

    public void disconnect() {
        for (AbstractSignal signal : signals) {
            signal.disconnect();
        }
    }

    private static final class Connection {
        final Object receiver;
        final Method slot;

        Connection(Object receiver, Method slot) {
            this.receiver = receiver;
            this.slot = slot;
        }
    }

    public abstract class AbstractSignal {
        private final List<Connection> connections = new CopyOnWriteArrayList<Connection>();

        protected AbstractSignal() {
            signals.add(this);
        }

        public void connect(Object receiver, String slotSignature) {
            if (receiver == null) {
                throw new NullPointerException("receiver");
            }
            connections.add(new Connection(receiver, findSlot(receiver.getClass(), slotSignature)));
        }

        public void disconnect() {
            connections.clear();
        }

        public boolean disconnect(Object receiver) {
            boolean removed = false;
            for (Connection c : connections) {
                if (c.receiver == receiver) {
                    removed |= connections.remove(c);
                }
            }
            return removed;
        }

        protected void emitArgs(Object... args) {
            if (blocked) {
                return;
            }
            for (Connection c : connections) {
                Object[] slotArgs = new Object[c.slot.getParameterCount()];
                System.arraycopy(args, 0, slotArgs, 0, slotArgs.length);
                try {
                    // Each slot is called at once on the emitting thread in this stub. Qt Jambi
                    // instead queues the call when the receiver is a QObject living in another
                    // thread.
                    c.slot.invoke(c.receiver, slotArgs);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    if (cause instanceof Error) {
                        throw (Error) cause;
                    }
                    throw new RuntimeException(cause);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    private static Method findSlot(Class<?> type, String signature) {
        int open = signature.indexOf('(');
        int close = signature.lastIndexOf(')');
        if (open <= 0 || close < open) {
            throw new IllegalArgumentException("Bad slot signature: " + signature);
        }
        String name = signature.substring(0, open).trim();
        String params = signature.substring(open + 1, close).trim();
        String[] types = params.isEmpty() ? new String[0] : params.split(",");
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && matches(m.getParameterTypes(), types)) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        throw new IllegalArgumentException("No slot " + signature + " in " + type.getName());
    }

    private static boolean matches(Class<?>[] actual, String[] wanted) {
        if (actual.length != wanted.length) {
            return false;
        }
        for (int i = 0; i < actual.length; i++) {
            String w = wanted[i].trim();
            if (!w.equals(actual[i].getName()) && !w.equals(actual[i].getSimpleName())
                    && !w.equals(actual[i].getName().replace('$', '.'))) {
                return false;
            }
        }
        return true;
    }

    public final class Signal0 extends AbstractSignal {
        public void emit() {
            emitArgs();
        }
    }

    public final class Signal1<A> extends AbstractSignal {
        public void emit(A a) {
            emitArgs(a);
        }
    }
}
