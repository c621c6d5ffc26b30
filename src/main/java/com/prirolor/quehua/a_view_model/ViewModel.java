/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.prirolor.quehua.a_view_model;

public class ViewModel {
}
