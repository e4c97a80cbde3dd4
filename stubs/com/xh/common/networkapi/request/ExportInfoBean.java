package com.xh.common.networkapi.request;

/**
 * Stand-in for the shared module's request bean "ExportInfoBean". The tree uses it only as a type (no field is
 * read or written), so it declares no fields.
 */
public class ExportInfoBean {
}
