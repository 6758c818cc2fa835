/*
 * Base for background tasks on Android's AsyncTask. Subclasses implement the no-argument
 * doInBackground. execute(callback) stores the callback and runs the task on a shared thread pool.
 * onPostExecute then hands the result to that callback on the main thread and logs anything it
 * throws. The pool's queue, BlockingLifoQueue, inserts and removes at the tail of a deque, so
 * among waiting tasks the newest runs first.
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

public abstract class SingleThreadProxyResultTask<Result> extends AsyncTask<Void, Void, Result> {
    /**
     * Five core threads, up to eight, with three-second idle timeout. The unbounded deque accepts
     * every offer, so ThreadPoolExecutor never grows past the five core threads; extra tasks wait
     * in LIFO order.
     */
    public final static Executor THREAD_EXECUTOR = new ThreadPoolExecutor(5, 8, 3, TimeUnit.SECONDS, new BlockingLifoQueue());

    protected abstract Result doInBackground();

    /**
     * Set by execute before the task starts; if it is null, the result is simply not delivered.
     */
    private PostCallback<Result> postCallback;

    @Override
    protected Result doInBackground(final Void... voids) {
        return doInBackground();
    }

    @Override
    protected void onPostExecute(final Result result) {
        super.onPostExecute(result);

        if (postCallback != null) {
            try  {
                postCallback.onPostResult(result);
            } catch (Exception e) {
                // Exceptions from the callback are logged and swallowed, so they do not propagate
                // out of onPostExecute on the main thread.
                Logger.e(e, "");
            }
        }
    }

    public void execute(final PostCallback<Result> postCallback) {
        this.postCallback = postCallback;
        // An AsyncTask instance runs only once, so a second execute on the same object throws
        // IllegalStateException.
        executeOnExecutor(THREAD_EXECUTOR, new Void[]{null});
    }

    public interface PostCallback<T> {
        void onPostResult(T result);
    }

    // Queue that hands out the most recently added task first.
    static final class BlockingLifoQueue<T> implements BlockingQueue<T> {
        /**
         * Unbounded deque; its tail is the top of the stack.
         */
        private final BlockingDeque<T> deque;

        public BlockingLifoQueue() {
            deque = new LinkedBlockingDeque<T>();
        }

        @Override
        public boolean add(final T t) {
            return deque.add(t);
        }

        @Override
        public boolean contains(final Object o) {
            return deque.contains(o);
        }

        @Override
        public int drainTo(final Collection<? super T> all) {
            // Both drainTo overloads take elements from the head, so they return oldest first,
            // unlike poll and take.
            return deque.drainTo(all);
        }

        @Override
        public int drainTo(final Collection<? super T> all, final int max) {
            return deque.drainTo(all, max);
        }

        @Override
        public boolean offer(final T t) {
            // Every insertion path (add, offer, put, addAll) appends at the tail.
            return deque.offerLast(t);
        }

        @Override
        public boolean offer(final T t, final long l, final TimeUnit timeUnit) throws InterruptedException {
            return deque.offerLast(t, l, timeUnit);
        }

        @Override
        public T poll(final long l, final TimeUnit timeUnit) throws InterruptedException {
            // Every removal path takes from the tail, which makes the queue behave as a stack.
            return deque.pollLast(l, timeUnit);
        }

        @Override
        public void put(final T t) throws InterruptedException {
            deque.putLast(t);
        }

        @Override
        public int remainingCapacity() {
            return deque.remainingCapacity();
        }

        @Override
        public boolean remove(final Object o) {
            return deque.remove(o);
        }

        @Override
        public T take() throws InterruptedException {
            return deque.takeLast();
        }

        @Override
        public T element() {
            // element and remove throw on an empty queue as BlockingQueue requires, while peek and
            // poll return null.
            if (deque.isEmpty()) {
                throw new NoSuchElementException ("empty stack");
            }

            return deque.peekLast();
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
            if (deque.isEmpty()) {
                throw new NoSuchElementException ("empty stack");
            }

            return deque.pollLast();
        }

        @Override
        public boolean addAll(Collection<? extends T> c) {
            // Appends one by one at the tail and returns true even for an empty collection.
            for (T t : c) {
                deque.add(t);
            }

            return true;
        }

        @Override
        public void clear() {
            deque.clear();
        }

        @Override
        public boolean containsAll(Collection<?> c) {
            return deque.containsAll(c);
        }

        @Override
        public boolean isEmpty() {
            return deque.isEmpty();
        }

        @Override
        public Iterator<T> iterator() {
            // Iterates newest to oldest, which matches the order take hands elements out.
            return deque.descendingIterator();
        }

        @Override
        public boolean removeAll(Collection<?> c) {
            return deque.removeAll(c);
        }

        @Override
        public boolean retainAll(Collection<?> c) {
            return deque.retainAll(c);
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
        public <T> T[] toArray(T[] a) {
            return deque.toArray(a);
        }
    }
}
