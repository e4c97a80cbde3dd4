/*
 * Declares an empty public class with no fields or methods.
 */
package com.xh.aitutor;

public class DataBindingInfo {
}
