package com.vallenex.android.utils;

import com.vallenex.android.utils.async.Present;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Future;

/**
 * Contains common functional programming idioms.
 */

public final class Functions {

    /**
     * Generic one-argument function wrapper
     *
     * @param <Result>
     * @param <Param>
     */
    public interface F1<Result, Param> {
        Result apply(Param p);
    }

    /**
     * Generic two-argument function wrapper
     *
     * @param <Result>
     * @param <Param1>
     * @param <Param2>
     */
    public interface F2<Result, Param1, Param2> {
        Result apply(Param1 p1, Param2 p2);
    }

    /**
     * Generic N-argument function wrapper
     *
     * @param <Result>
     * @param <Param>
     */
    public interface FN<Result, Param> {
        Result apply(Param... p);
    }

    /**
     * Applies the given predicate to the given collection.
     *
     * @param pred a predicate
     * @param col  a collection to filter with the predicate
     * @param <E>  the collection element's data type
     * @return a collection of elements where the predicate yields <code>true</code>
     */
    public static <E> List<E> filter(F1<Boolean, E> pred, Collection<E> col) {
        ArrayList<E> result = new ArrayList<E>(col.size());
        for (E elem : col) {
            boolean isTrue = pred.apply(elem);
            if (isTrue) {
                result.add(elem);
            }
        }

        return result;
    }

    /**
     * Applies the given function to the given collection, creating a new list with the function's results.
     *
     * @param fun a function
     * @param col a collection
     * @param <O> the function result type
     * @param <I> a collection type
     * @return a list of function outputs
     */
    public static <O, I> List<O> map(F1<O, I> fun, Collection<? extends I> col) {
        List<O> result = new ArrayList<O>(col.size());
        for (I elem : col) {
            result.add(fun.apply(elem));
        }

        return result;
    }

    /**
     * Convenient way to derive trivial "equals" predicates.
     *
     * @param subject the subject to compare other elements with
     * @param <T>     the subject's data type
     * @return the "equals" predicate based on the given subject
     */
    public static <T> F1<Boolean, T> predicate(final T subject) {
        return new F1<Boolean, T>() {
            @Override
            public Boolean apply(T p) {
                if (p == null && subject == null) return true;
                if (subject != null) return subject.equals(p);
                return false;
            }
        };
    }

    public static <T> F1<Boolean, T> predicate(final T subject, final Comparator<T> cmp) {
        return new F1<Boolean, T>() {
            @Override
            public Boolean apply(T p) {
                return cmp.compare(subject, p) == 0;
            }
        };
    }

    /**
     * A pair of two objects.
     *
     * @param <CAR>
     * @param <CDR>
     */
    public final static class Cell<CAR, CDR> {
        private final CAR car;
        private final CDR cdr;

        public Cell(CAR car, CDR cdr) {
            this.car = car;
            this.cdr = cdr;
        }

        public CAR car() {
            return car;
        }

        public CDR cdr() {
            return cdr;
        }
    }

    public static <CAR, CDR> Cell<CAR, CDR> cons(CAR car, CDR cdr) {
        return new Cell<CAR, CDR>(car, cdr);
    }

    /**
     * A function that sleeps and then just returns it's argument.
     *
     * @return
     */
    public static <T> F1<T, T> sleep(final long millis) {
        return new F1<T, T>() {
            @Override
            public T apply(T p) {
                try {
                    Thread.sleep(millis);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return p;
            }
        };
    }

    /**
     * A function that randomly throws an exception.
     *
     * @return
     */
    public static <T> F1<T, T> russianRoulette(final int chambers) {
        if (chambers < 1) {
            throw new IllegalArgumentException("Not enough chambers: " + chambers);
        }

        return new F1<T, T>() {
            @Override
            public T apply(T p) {
                if (chambers == 1 || dice().nextInt(chambers) == 0) {
                    throw new RuntimeException("The Russian roulette backfired!");
                }

                return p;
            }
        };
    }

    private static Random dice;

    private static Random dice() {
        if (dice == null) {
            dice = new Random();
        }

        return dice;
    }

    public static class Filter<O, I> implements F1<List<O>, List<I>> {

        private final Class<O> type;

        public Filter(Class<O> type) {
            this.type = type;
        }

        @Override
        public List<O> apply(List<I> arg) {
            List<O> result = new ArrayList<O>();
            for (I elt : arg) {
                if (type.isAssignableFrom(elt.getClass())) {
                    result.add((O) elt);
                }
            }

            return Collections.unmodifiableList(result);
        }
    }

    public static <T> List<T> collect(List<T>... args) {
        List<T> result = new ArrayList<T>();
        for (List<T> arg : args) {
            result.addAll(arg);
        }

        return result;
    }

    public static class Collector<T> implements FN<Future<List<T>>, Future<List<T>>> {

        @Override
        public Future<List<T>> apply(Future<List<T>>... fs) {
            List<T> res = new ArrayList<T>();
            for (Future<List<T>> f: fs) {
                try {
                    res.addAll(f.get());
                } catch (Exception e) {
                    return f;
                }
            }
            return new Present<List<T>>(res);
        }
    }

}
