/*
 * Declares an empty public class with only the implicit default constructor.
 */
package com.prirolor.quehua.utils;

public class BGABadgeInit {
}
