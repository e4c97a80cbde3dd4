// Stand-in for the maker's common module (com.xh.common.base): the ViewModel base of the
// ViewModel-backed dialogs, and getVmClazz, which finds the ViewModel class a dialog names as its
// type argument.
package com.xh.common.base

import androidx.lifecycle.ViewModel
import java.lang.reflect.ParameterizedType

open class BaseVM : ViewModel()

/**
 * The first BaseVM class among the type arguments of owner's generic superclasses, searched from
 * owner's own class upwards. Throws when there is none.
 */
fun getVmClazz(owner: Any): Class<*> {
    var clazz: Class<*>? = owner.javaClass
    while (clazz != null) {
        val type = clazz.genericSuperclass
        if (type is ParameterizedType) {
            type.actualTypeArguments
                .firstOrNull { it is Class<*> && BaseVM::class.java.isAssignableFrom(it) }
                ?.let { return it as Class<*> }
        }
        clazz = clazz.superclass
    }
    throw IllegalArgumentException("${owner.javaClass.name} names no BaseVM type argument")
}
