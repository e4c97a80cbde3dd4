package com.xh.common.networkapi.response;

/**
 * Stand-in for the shared module's response bean "WorkCatalogResponse". The tree uses it only as a type (no field is
 * read or written), so it declares no fields.
 */
public class WorkCatalogResponse {
}
