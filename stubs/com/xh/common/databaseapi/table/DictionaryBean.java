// Stand-in for the maker's common module database table row DictionaryBean (com.xh.common.databaseapi.table);
// only its type is used here (a result type of CommonApi).
package com.xh.common.databaseapi.table;

public class DictionaryBean {
}
