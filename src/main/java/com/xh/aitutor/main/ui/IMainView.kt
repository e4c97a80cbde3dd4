/*
 * Adds an error dialog to BaseView; MainPresenter calls it when the refresh fails.
 */
package com.xh.aitutor.main.ui

import com.xh.android.base.BaseView

interface IMainView : BaseView {

    fun showErrorDialog(msg: String?)
}
