package com.mindorks.placeholderview.m;

/**
 * Has one abstract method, so a lambda can implement it.
 */
public interface a {
    void a(int index);
}
