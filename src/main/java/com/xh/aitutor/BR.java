/*
 * Holds the single binding variable id constant used by this module's mapper.
 */
package com.xh.aitutor;

public class BR {
    public static final int _all = 0;
}
