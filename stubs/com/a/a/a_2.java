package com.a.a;

/**
 * Stand-in for the crash-reporting kit handed to a.a.a.a.c (stubs/). It holds nothing.
 */
public class a_2 {
}
