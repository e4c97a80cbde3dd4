/*
 * Stand-in for the androidx.databinding.DataBinderMapperImpl that the data-binding compiler
 * writes into an app (the runtime is not served by any registry here): the root mapper that
 * DataBindingUtil uses. It holds the app's mapper, com.xh.aitutor.DataBinderMapperImpl, which
 * brings in the mappers it depends on.
 */
package androidx.databinding;

public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.xh.aitutor.DataBinderMapperImpl());
    }
}
