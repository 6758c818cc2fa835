/*
 * Base for the app's background tasks. Subclasses implement a no-argument doInBackground, and
 * execute(callback) runs it on a shared thread pool and hands the result to the callback.
 * onPostExecute calls the callback on the main thread and logs any exception it raises instead of
 * rethrowing it. The pool's queue behaves as a stack, so when every core thread is busy the most
 * recently submitted task starts first. Tasks started with AsyncTask's own execute() get no
 * callback and run on AsyncTask's default executor.
 */
package com.alvotro.torba.tasks;

import android.os.AsyncTask;

import com.orhanobut.logger.Logger;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class ProxyResultTask<Result> extends AsyncTask<Void, Void, Result> {

    /**
     * Five core threads, at most eight, and extra idle threads end after three seconds. Queued
     * tasks leave newest first: with A, B and C waiting in that order, C runs next, then B, then
     * A.
     */
    public static final Executor THREAD_EXECUTOR = new ThreadPoolExecutor(
            5, 8, 3, TimeUnit.SECONDS,
            new ProxyResultTask.BlockingLifoQueue<>()
    );

    /**
     * Set by execute(callback) before the task starts and read on the main thread in
     * onPostExecute. When it is null, the result is dropped.
     */
    private PostCallback<Result> postCallback;

    @Override
    protected Result doInBackground(Void... params) {
        // Bridges AsyncTask's varargs signature to the subclass method; the parameters are never
        // used.
        return doInBackground();
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        if (postCallback != null) {
            try {
                postCallback.onPostResult(result);
            } catch (Exception e) {
                // A throwing callback is logged with an empty message, so it cannot crash the main
                // thread.
                Logger.e(e, "");
            }
        }
    }

    protected abstract Result doInBackground();

    public void execute(PostCallback<Result> callback) {
        // The callback is replaced before the task starts. An AsyncTask runs only once, so a
        // second call overwrites the callback and then executeOnExecutor throws
        // IllegalStateException.
        postCallback = callback;

        super.executeOnExecutor(THREAD_EXECUTOR, new Void[]{null});
    }

    public interface PostCallback<T> {
        void onPostResult(T result);
    }

    // LIFO queue: the most recently submitted task is taken first
    static final class BlockingLifoQueue<T> implements BlockingQueue<T>{

        /**
         * Elements enter at the tail, and every removal also takes from the tail, which makes the
         * deque act as a stack.
         */
        private final BlockingDeque<T> deque = new LinkedBlockingDeque<T>();

        @Override
        public boolean add(T e) {
            deque.addLast(e);
            return true;
        }

        @Override
        public boolean contains(Object o) {
            return deque.contains(o);
        }

        @Override
        public int drainTo(Collection<? super T> c) {
            return deque.drainTo(c);
        }

        @Override
        public int drainTo(Collection<? super T> c, int maxElements) {
            return deque.drainTo(c,maxElements);
        }

        @Override
        public boolean offer(T e) {
            return deque.offerLast(e);
        }

        @Override
        public boolean offer(T e, long timeout, TimeUnit unit)
                throws InterruptedException {
            return deque.offerLast(e, timeout, unit);
        }

        @Override
        public T poll(long timeout, TimeUnit unit) throws InterruptedException {
            // Idle pool workers wait here and take the newest task. The timeout lets threads
            // beyond the core count end after the keep-alive.
            return deque.pollLast(timeout, unit);
        }

        @Override
        public void put(T e) throws InterruptedException {
            deque.putLast(e);
        }

        @Override
        public int remainingCapacity() {
            return deque.size();
        }

        @Override
        public boolean remove(Object o) {
            return deque.remove(o);
        }

        @Override
        public T take() throws InterruptedException {
            // Blocks until a task is queued, then takes the newest one.
            return deque.takeLast();
        }

        @Override
        public T element() {
            if(!deque.isEmpty()) {
                return deque.pollLast();
            }

            throw new NoSuchElementException("empty stack");
        }

        @Override
        public T peek() {
            return deque.peekLast();
        }

        @Override
        public T poll() {
            return deque.pollLast();
        }

        @Override
        public T remove() {
            if(!deque.isEmpty()) {
                return deque.pollLast();
            }

            throw new NoSuchElementException("empty stack");
        }

        @Override
        public boolean addAll(Collection<? extends T> collection) {
            for(T obj : collection) {
                // Each element is appended at the tail, the same as add.
                deque.add(obj);
            }

            return true;
        }

        @Override
        public void clear() {
            deque.clear();
        }

        @Override
        public boolean containsAll(Collection<?> collection) {
            return deque.containsAll(collection);
        }

        @Override
        public boolean isEmpty() {
            return deque.isEmpty();
        }

        @Override
        public Iterator<T> iterator() {
            // Iterates newest first, matching the order in which tasks are removed.
            return deque.descendingIterator();
        }

        @Override
        public boolean removeAll(Collection<?> collection) {
            return deque.removeAll(collection);
        }

        @Override
        public boolean retainAll(Collection<?> collection) {
            return deque.retainAll(collection);
        }

        @Override
        public int size() {
            return deque.size();
        }

        @Override
        public Object[] toArray() {
            return deque.toArray();
        }

        @Override
        public <T> T[] toArray(T[] array) {
            return deque.toArray(array);
        }
    }
}
