package com.valtenor.sdk;

/**
 * A test on one element, used to filter lists and to build
 * event filters (see {@link BCEventFilter#filterByPredicate}).
 *
 * @param <T> the type of the elements tested
 */
public interface BCPredicate<T> {
    /**
     * @param t the element to test
     * @return true to keep the element
     */
    boolean apply(T t);
}
