/*
 * Bounded blocking FIFO queue that passes elements between threads and holds at most 20 at a time.
 * One lock guards the list. put waits on the not-full condition and signals not-empty, and get
 * does the reverse. Each wait sits in a while loop, so a woken thread checks the size again before
 * it acts.
 */
package ch.dalvivio.printcontrol.server;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Mailbox<T> {

    private static final int MAXQUEUE = 20;
    private final Queue<T> produkte = new LinkedList<T>();
    private final Lock lock = new ReentrantLock();
    private final Condition nichtVoll = lock.newCondition();
    private final Condition nichtLeer = lock.newCondition();

    public Mailbox() {
    }

    public void put(T elem) throws InterruptedException {
        lock.lock();
        try {
            while (produkte.size() == MAXQUEUE) {
                // Warteschlange voll, warten bis wieder Platz frei ist
                nichtVoll.await();
            }
            produkte.add(elem);
            // signalAll wakes every waiting getter, but only one of them finds the element. The
            // rest loop and wait again.
            nichtLeer.signalAll();
        } finally {
            lock.unlock();
        }
    }

    public T get() throws InterruptedException {
        T elem;
        lock.lock();
        try {
            while (produkte.size() == 0) {
                // Warteschlange ist leer, warten auf neues Element
                nichtLeer.await();
            }
            elem = produkte.poll();
            nichtVoll.signalAll();
        } finally {
            lock.unlock();
        }
        return elem;
    }
}
