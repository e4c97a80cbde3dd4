/*
 * Stand-in for the data-binding mapper of the maker's wrong-answer module (com.xh.wronganswermodule), which
 * com.xh.aitutor.DataBinderMapperImpl lists as a dependency. None of that module's layouts is
 * bound in this app, so, like the base-adapters mapper, this one knows no layout and only the "_all" variable id 0.
 */
package com.xh.wronganswermodule;

public class DataBinderMapperImpl extends androidx.databinding.library.baseAdapters.DataBinderMapperImpl {
}
